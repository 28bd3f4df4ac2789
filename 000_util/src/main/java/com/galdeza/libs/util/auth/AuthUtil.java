/*
 * Signs the app in by POSTing Config's app id to the auth endpoint, and remembers which app id was
 * accepted, so isValid turns false as soon as Config holds a different one. Only one sign-in is in
 * flight at a time: auth cancels the previous one through pending. Both outcomes clear pending
 * before they report.
 */
package com.galdeza.libs.util.auth;

import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.HttpUtils;
import com.galdeza.libs.util.data.network.Callback;
import com.galdeza.libs.util.data.network.DataGenericsCallback;
import com.galdeza.libs.util.model.BaseData;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Signs the app (Config's app id) in with the video platform. The outcome reaches the callback as
 * STATE_AUTH_SUCCESS or STATE_AUTH_FAILED.
 */
public class AuthUtil {
    public static final int STATE_AUTH_SUCCESS = 6001;
    public static final int STATE_AUTH_FAILED = -6001;
    static final String URL_AUTH = "https://api.videoplatform.example/open/api2/auth/appAuth";

    // The app id the platform last accepted.
    private static String validAppId;
    /**
     * The in-flight sign-in's callback, null when none is pending; cancel reaches the Call through
     * it.
     */
    private static DataGenericsCallback<BaseData> pending;

    /**
     * True only once the platform has accepted the current app id.
     */
    public static boolean isValid() {
        return validAppId != null && validAppId.equals(Config.getAppId());
    }

    /**
     * Replaces any sign-in still pending.
     */
    public static void auth(Callback callback) {
        cancel();
        // Captured now, so a reply is recorded against the id that was sent even if Config changes
        // meanwhile.
        final String appId = Config.getAppId();
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        pending = new DataGenericsCallback<BaseData>(callback) {
            @Override
            public void onResponse(BaseData reply, Exception e) {
                pending = null;
                // Any errorCode other than "0", a missing one included, clears the accepted id.
                // For example, "403" gives STATE_AUTH_FAILED and isValid false.
                validAppId = "0".equals(reply.getErrorCode()) ? appId : null;
                if (validAppId != null) {
                    callback.onState(STATE_AUTH_SUCCESS, "认证成功", null);
                } else {
                    callback.onState(STATE_AUTH_FAILED, "认证失败", null);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                pending = null;
                // A network failure, an HTTP error status or an unreadable body also forgets an
                // earlier success.
                validAppId = null;
                callback.onState(STATE_AUTH_FAILED, "认证失败", null);
            }
        };
        HttpUtils.doPostAsyn(URL_AUTH, params, pending);
    }

    /**
     * Drops a pending sign-in: its callback is not called.
     */
    public static void cancel() {
        if (pending != null) {
            // A cancelled Call makes delivery skip both onResponse and onError, so the callback
            // stays silent.
            pending.cancel();
            pending = null;
        }
    }
}
