/*
 * Thin wrappers that build a GET with the params as query fields, or a POST with them as form
 * fields, and run it asynchronously through OkHttpUtils.
 */
package com.galdeza.libs.util;

import com.galdeza.libs.util.data.okhttpUtil.OkHttpUtils;
import com.galdeza.libs.util.data.okhttpUtil.callback.Callback;

import java.util.Map;

/**
 * Asynchronous requests: the result reaches the callback on the main thread.
 */
public class HttpUtils {

    public static void doGetAsyn(String url, Map<String, String> params, Callback<?> callback) {
        // Entries with a null value are dropped by the builder, not sent empty.
        OkHttpUtils.get().url(url).params(params).build().execute(callback);
    }

    /**
     * The params go as form fields.
     */
    public static void doPostAsyn(String url, Map<String, String> params, Callback<?> callback) {
        OkHttpUtils.post().url(url).params(params).build().execute(callback);
    }
}
