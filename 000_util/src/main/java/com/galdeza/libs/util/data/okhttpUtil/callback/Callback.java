/*
 * Base of every request callback: execute calls onBefore, then parseNetworkResponse, then one of
 * onResponse or onError unless the call was cancelled.
 */
package com.galdeza.libs.util.data.okhttpUtil.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A request's callback. parseNetworkResponse runs on the network thread; onResponse and onError
 * run on the main thread.
 */
public abstract class Callback<T> {

    /**
     * Called with the request's Call as soon as it is made.
     */
    public void onBefore(Call call) {
    }

    /**
     * execute always passes a null Exception, and anything thrown here becomes onError.
     */
    public abstract T parseNetworkResponse(Response response, Exception e) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response, Exception e);
}
