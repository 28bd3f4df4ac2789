/*
 * Keeps the Call that execute hands to onBefore so that cancel can stop it; subclasses report
 * through the stored SDK callback.
 */
package com.galdeza.libs.util.data.network;

import com.galdeza.libs.util.data.okhttpUtil.callback.GenericsCallback;

import okhttp3.Call;

/**
 * A parsed-reply callback that hands its result on to an SDK Callback, and whose request can be
 * cancelled: a cancelled request's reply is dropped and neither onResponse nor onError runs.
 */
public abstract class DataGenericsCallback<T> extends GenericsCallback<T> {
    protected Callback callback;
    private Call call;

    public DataGenericsCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onBefore(Call call) {
        this.call = call;
    }

    /**
     * Before onBefore has run there is no Call, and cancel does nothing.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
