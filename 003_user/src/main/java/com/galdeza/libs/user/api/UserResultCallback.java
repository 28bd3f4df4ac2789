/*
 * Bridges network replies to the library's state Callback. On transport failure, onError reports a
 * network or generic error depending on current connectivity and logs the exception. On a reply,
 * handleResult parses the string error code, runs the subclass's handleSuccess only when the code
 * equals SUCCESS, and then always reports the code and a message to the callback.
 */
package com.galdeza.libs.user.api;

import android.util.Log;

import com.galdeza.libs.user.IUserService;
import com.galdeza.libs.user.model.ErrorMessage;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.NetUtil;
import com.galdeza.libs.util.data.network.Callback;
import com.galdeza.libs.util.data.network.DataGenericsCallback;
import okhttp3.Call;

public abstract class UserResultCallback<T extends ErrorMessage> extends DataGenericsCallback<T>{
    /**
     * Stays null when the single-argument constructor is used, so subclasses must check before
     * reading it.
     */
    protected Object[] extraArgs;

    protected UserResultCallback(Callback callback) {
        super(callback);
    }

    protected UserResultCallback(Callback callback, Object... extraArgs) {
        super(callback);
        this.extraArgs = extraArgs;
    }

    // 1002 signals an unreadable error code in the server response
    private int parseErrorCode(T t) {
        // Any exception, whether a non-numeric code such as "abc" or a null t or code, falls to
        // ERROR_SERVER.
        int errCode = 0;
        try{
            errCode = Integer.parseInt(t.getErrorCode());
        }catch(Exception e){
            errCode = IUserService.ERROR_SERVER;
        }
        return errCode;
    }

    public abstract void handleSuccess(T t);

    @Override
    public void onError(Call call, Exception e) {
        if (callback != null) {
            // Connectivity is checked when the failure is reported, not when the request was sent.
            if (!NetUtil.isConnectInternet(Config.getContext())) {
                callback.onState(IUserService.ERROR_NETWORK, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", null);
            } else {
                callback.onState(IUserService.ERROR_OTHER, "\u5176\u4ed6\u9519\u8bef", null);
            }

        }
        if (e != null) {
            Log.e("UserSDK","", e);
        }
    }

    @Override
    public void onResponse(T t, Exception e) {
        handleResult(t, e);
    }

    /**
     * handleSuccess runs before onState, so the listener sees its effects. When parsing fails, a
     * fixed message is used and t.getErrorMessage is not called, which also avoids dereferencing a
     * null t.
     */
    public void handleResult(T t, Exception e) {
        int errCode = parseErrorCode(t);
        if(errCode == IUserService.SUCCESS) {
            handleSuccess(t);
        }
        if (callback != null) {
            callback.onState(errCode, errCode == IUserService.ERROR_SERVER ? "\u670d\u52a1\u5668\u54cd\u5e94\u7ed3\u679c\u6709\u8bef" : t.getErrorMessage(), t);
        }
    }
}
