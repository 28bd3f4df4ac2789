/*
 * get or post creates a RequestBuilder, build turns it into a RequestCall, and execute runs it on
 * a shared client whose interceptor may redirect it. The callback gets the Call in onBefore, and
 * parseNetworkResponse runs on OkHttp's thread. onResponse or onError is then posted to the main
 * looper and runs only if the call has not been cancelled by then.
 */
package com.galdeza.libs.util.data.okhttpUtil;

import android.os.Handler;
import android.os.Looper;

import com.galdeza.libs.util.data.okhttpUtil.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds GET and POST requests (form fields, or multipart when a file is added) and runs them
 * asynchronously. When the system property galdeza.server is set (for example
 * http://127.0.0.1:8089), every request goes to its scheme, host and port, with the path unchanged.
 */
public class OkHttpUtils {
    /**
     * One client for every request, so connections and threads are shared. The interceptor reads
     * the property on each request, so setting or clearing it takes effect at once.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(chain -> {
        Request request = chain.request();
        String server = System.getProperty("galdeza.server");
        if (server == null || server.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl target = HttpUrl.get(server);
        return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build()).build());
    }).build();

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    public static class RequestBuilder {
        private final boolean post;
        private String url;
        /**
         * The caller's map is held by reference, so changes made to it before build are seen.
         */
        private Map<String, String> params;
        /**
         * Parts added by addFile; a single part makes a POST multipart.
         */
        private final List<MultipartBody.Part> files = new ArrayList<>();

        RequestBuilder(boolean post) {
            this.post = post;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Fields with a null value are left out.
         */
        public RequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Each file goes as a form-data part of type application/octet-stream. On a GET builder
         * files are never read by build.
         */
        public RequestBuilder addFile(String name, String fileName, File file) {
            files.add(MultipartBody.Part.createFormData(name, fileName,
                    RequestBody.create(MediaType.get("application/octet-stream"), file)));
            return this;
        }

        public RequestCall build() {
            Request.Builder request = new Request.Builder();
            if (!post) {
                // HttpUrl.get throws IllegalArgumentException for a null or non-http URL, so build
                // fails before any request exists.
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                forEachParam((name, value) -> query.addQueryParameter(name, value));
                return new RequestCall(request.url(query.build()).build());
            }
            // Without files the body is URL-encoded form data, for example appId=app-1, as the
            // auth test expects.
            if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                forEachParam(form::add);
                return new RequestCall(request.url(url).post(form.build()).build());
            }
            // With files, the params come first as form-data parts, then the files in the order
            // they were added.
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            forEachParam(multipart::addFormDataPart);
            files.forEach(multipart::addPart);
            return new RequestCall(request.url(url).post(multipart.build()).build());
        }

        /**
         * Field order follows the map's iteration order, and null values are skipped for every
         * body type.
         */
        private void forEachParam(java.util.function.BiConsumer<String, String> field) {
            if (params != null) {
                params.forEach((name, value) -> {
                    if (value != null) field.accept(name, value);
                });
            }
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /**
         * Runs the request; onResponse or onError then runs on the main thread, unless the call
         * was cancelled first.
         */
        public <T> void execute(final Callback<T> callback) {
            // A new Call each time, so one RequestCall can be executed again.
            Call call = CLIENT.newCall(request);
            // onBefore runs before enqueue, so a cancel issued right after execute already finds
            // the Call.
            callback.onBefore(call);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(call, () -> callback.onError(call, e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response after parsing, whether or not parsing
                    // throws.
                    try (Response closing = response) {
                        T result = callback.parseNetworkResponse(closing, null);
                        deliver(call, () -> callback.onResponse(result, null));
                    } catch (Exception e) {
                        deliver(call, () -> callback.onError(call, e));
                    }
                }
            });
        }

        private static void deliver(Call call, Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The check runs on the main thread at delivery time. A cancel that comes after
                // the reply arrived but before delivery still suppresses the callback.
                if (!call.isCanceled()) runnable.run();
            });
        }
    }
}
