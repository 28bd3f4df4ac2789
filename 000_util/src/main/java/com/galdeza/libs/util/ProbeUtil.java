/*
 * Sends event reports to the probe endpoint as a GET, with the app id, the per-install uid and the
 * event fields as query parameters. It also builds the id-type and error texts those reports
 * carry. The reply's status code is logged, and failures are only logged, so nothing ever reaches
 * the caller.
 */
package com.galdeza.libs.util;

import android.util.Log;

import com.galdeza.libs.util.data.okhttpUtil.callback.Callback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Fire-and-forget log requests to the video platform: the outcome is only logged.
 */
public class ProbeUtil {
    static final String URL_PROBE = "https://api.videoplatform.example/open/api2/probe/probeApp";

    /**
     * @param sdk     the reporting SDK's code
     * @param version the SDK version
     * @param event   the event code, e.g. "1000" for an error or "1001" for a heartbeat
     * @param id      the video id
     * @param idType  the id's parameter name, "vid" or "cid" (see getVideoIdType)
     * @param info    the event's text; null sends none
     */
    public static void probeApp(String sdk, String version, String event, String id, String idType, String info) {
        Map<String, String> params = new HashMap<>();
        // Config.init must have run first: a null app id is just left out, and getUUID needs a
        // non-null context on its first call to create the preferences helper.
        params.put("appId", Config.getAppId());
        params.put("uid", UUIDUtils.getUUID(Config.getContext()));
        params.put("sdk", sdk);
        params.put("version", version);
        params.put("event", event);
        params.put("id", id);
        params.put("idType", idType);
        // Null values, such as a null info, are dropped by the request builder rather than sent as
        // empty fields.
        params.put("info", info);
        HttpUtils.doGetAsyn(URL_PROBE, params, new Callback<Integer>() {
            @Override
            public Integer parseNetworkResponse(Response response, Exception e) {
                // Only the status code is kept; the response is closed by execute after this
                // returns, so the body is never read.
                return response.code();
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("ProbeUtil", "probe error " + e.getMessage());
            }

            @Override
            public void onResponse(Integer code, Exception e) {
                Log.i("ProbeUtil", "probe " + event + " " + code);
            }
        });
    }

    /**
     * Joins tag, message and the exception's own message, e.g. "播放_视频操作错误_timeout".
     */
    public static String getErrorMessage(String tag, String message, Exception e) {
        // With e null the result is just tag_message, and an exception whose message is null adds
        // "_null" at the end.
        return tag + "_" + message + (e == null ? "" : "_" + e.getMessage());
    }

    /**
     * The id's parameter name for a source type: "vid" for "vod", "cid" for "live", "" otherwise.
     */
    public static String getVideoIdType(String type) {
        // Example: "live" gives "cid" and null gives "", because equals is called on the literal.
        return "vod".equals(type) ? "vid" : "live".equals(type) ? "cid" : "";
    }
}
