/*
 * Requests a video's play URL, live info or on-demand info through VideoApi, and reports each
 * outcome to the caller's Callback as a numeric code, a message and an optional data object. Each
 * kind of request keeps its wrapping DataGenericsCallback in its own static field. A new call of
 * the same kind first cancels and drops that wrapper, and cancelAll drops all three. Input is
 * checked before any request is sent, and checks that fail are answered at once with negative
 * codes. Failed results are also sent to ProbeUtil through probeError.
 */
package com.galdeza.libs.video.data.network;

import android.text.TextUtils;
import android.util.Log;

import com.galdeza.libs.util.ProbeUtil;
import com.galdeza.libs.util.auth.AuthUtil;
import com.galdeza.libs.util.data.network.Callback;
import com.galdeza.libs.util.data.network.DataGenericsCallback;
import okhttp3.Call;
import com.galdeza.libs.video.model.LiveInfo;
import com.galdeza.libs.video.model.VodInfo;

/**
 * 数据加载
 */
public class DataLoader {

    /**
     * Set from type in loadVideoUrl ("vod" gives true, "live" gives false) and passed to VideoApi
     * to pick the kind of URL request.
     */
    private static boolean currentIsVod = false;// 当前请求的是直播还是点播
    /**
     * Set to "vid" for on-demand and "cid" for live. URL-failure probes send it as the id type.
     */
    private static String currentIdParam;
    private static String currentVideoId;
    private static String currentType;
    private static String currentRate;
    /**
     * Sent as a string with each URL request. For example, after a call with increase false sends
     * "0", three calls with increase true send "1", "2" and "3".
     */
    private static int requestSeq = 0;// 获取URL,播放请求序列号
    private static DataGenericsCallback<String> urlCallback;
    private static DataGenericsCallback<LiveInfo> liveInfoCallback;
    private static DataGenericsCallback<VodInfo> vodInfoCallback;


    /**
     * 获取视频实际播放地址
     *
     * @param id       视频ID
     * @param rate     码率，为空时使用 "2"
     * @param type     视频类型，"vod" 或 "live"
     * @param increase 序列号是否自增，否则重置为 0
     * @param callback 结果回调
     */
    public static void loadVideoUrl(String id, String rate, String type, boolean increase, final Callback callback) {
        // Runs before any check, so even a call that is then rejected has already cancelled and
        // dropped the earlier URL request.
        if (urlCallback != null) {
            urlCallback.cancel();
            urlCallback = null;
        }

        // Authentication is checked before id and type, so while it is invalid the caller always
        // gets -60021.
        if (!AuthUtil.isValid()) {
            callback.onState(-60021, "获取视频地址失败_认证失败", null);
            return;
        }

        if (TextUtils.isEmpty(id)) {
            callback.onState(-60022, "获取视频地址失败_视频ID出错", null);
            return;
        }

        if (TextUtils.isEmpty(type)) {
            callback.onState(-60023, "获取视频地址失败_视频TYPE出错", null);
            return;
        }

        // Any type other than "vod" or "live" returns without calling the callback and without
        // sending a request. The sequence and current fields stay as they were.
        switch (type) {
            case "vod":
                currentIdParam = "vid";
                currentIsVod = true;
                break;
            case "live":
                currentIdParam = "cid";
                currentIsVod = false;
                break;
            default:
                return;
        }
        // Updated only after every check passes, so rejected calls never move the sequence.
        requestSeq = increase ? requestSeq + 1 : 0;

        currentVideoId = id;
        currentType = type;
        // A null or empty rate is sent as "2".
        currentRate = TextUtils.isEmpty(rate) ? "2" : rate;
        urlCallback = new DataGenericsCallback<String>(callback) {

            // A non-empty string is the play URL and is returned as the message with code 6002.
            // Null or empty gives -6002 plus a probe. The probe reads the static current fields
            // when the result arrives, so it reports whatever id the latest loadVideoUrl call
            // stored.
            public void onSuccess(String s, Exception e) {
                if (callback == null) {
                    return;
                }
                if (!TextUtils.isEmpty(s)) {
                    callback.onState(6002, s, null);
                } else {
                    callback.onState(-6002, "获取视频地址失败", null);
                    probeError(currentVideoId, currentIdParam, "获取视频地址", e);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                if (callback == null) {
                    return;
                }
                callback.onState(-6002, "获取视频地址失败", null);
                probeError(currentVideoId, currentIdParam, "获取视频地址", e);
            }

            @Override
            public void onResponse(String s, Exception e) {
                // Responses and successes share one path, so both are checked for an empty URL.
                onSuccess(s, e);
            }
        };
        // The rate sent is the defaulted currentRate, not the raw argument.
        VideoApi.loadVideoUrl(id, currentIsVod, currentRate, String.valueOf(requestSeq), currentType, urlCallback);
    }

    /**
     * 获取直播视频信息
     *
     * @param activityId 直播活动ID
     * @param callback   结果回调
     */
    public static void loadLiveInfo(String activityId, final Callback callback) {

        if (liveInfoCallback != null) {
            liveInfoCallback.cancel();
            liveInfoCallback = null;
        }
        if (!AuthUtil.isValid()) {
            callback.onState(-60021, "获取视频信息失败_认证失败", null);
            return;
        }
        if (TextUtils.isEmpty(activityId)) {
            callback.onState(-60041, "获取视频信息失败_视频activityId出错", null);
            return;
        }
        liveInfoCallback = new DataGenericsCallback<LiveInfo>(callback) {

            // An error code of "0" means success: 6004 with the info object. Any other non-empty
            // code gives -6004 with the server message appended and the object still attached. A
            // null object or an empty code falls through to onError(null, e).
            public void onSuccess(LiveInfo liveInfo, Exception e) {
                if (callback == null) {
                    return;
                }
                if (liveInfo != null && "0".equals(liveInfo.getErrorCode())) {
                    callback.onState(6004, "获取视频信息成功", liveInfo);
                } else if (liveInfo != null && !TextUtils.isEmpty(liveInfo.getErrorCode())) {
                    Log.e("DataLoad", "  " + liveInfo.getErrorCode());
                    callback.onState(-6004, "获取视频信息失败" + liveInfo.getErrorMessage(), liveInfo);
                    // The probe gets the literal text "activityId" as its id and an empty id type,
                    // not the actual activity id.
                    probeError("activityId", "", "获取视频信息", e);
                } else {
                    onError(null, e);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                if (callback == null) {
                    return;
                }
                if (e != null) {
                    Log.e("GaldeZaVideo", "video error", e);
                }
                // On this path the data is always null, unlike the server-error branch, which
                // attaches the object.
                callback.onState(-6004, "获取视频信息失败_视频activityId出错", null);
                probeError("activityId", "", "获取视频信息", e);
            }

            @Override
            public void onResponse(LiveInfo liveInfo, Exception e) {
                onSuccess(liveInfo, e);
            }
        };
        // The wrapper is stored before the request starts, so a later loadLiveInfo or cancelAll
        // can cancel it.
        VideoApi.loadLiveInfo(activityId, liveInfoCallback);
    }

    /**
     * 获取点播视频信息
     *
     * @param activityId 点播视频ID
     * @param callback   结果回调
     */
    public static void loadVodInfo(String activityId, final Callback callback) {

        if (vodInfoCallback != null) {
            vodInfoCallback.cancel();
            vodInfoCallback = null;
        }
        if (!AuthUtil.isValid()) {
            callback.onState(-60021, "获取视频信息失败_认证失败", null);
            return;
        }
        if (TextUtils.isEmpty(activityId)) {
            // Same checks as loadLiveInfo, but an empty id gives -60042 where the live loader
            // gives -60041.
            callback.onState(-60042, "获取视频信息失败_视频activityId出错", null);
            return;
        }
        vodInfoCallback = new DataGenericsCallback<VodInfo>(callback) {

            // Same three-way split as the live loader: code "0" succeeds with 6004, another
            // non-empty code gives -6004 with the object, and anything else goes to onError.
            public void onSuccess(VodInfo vodInfo, Exception e) {
                if (callback == null) {
                    return;
                }
                if (vodInfo != null && "0".equals(vodInfo.getErrorCode())) {
                    callback.onState(6004, "获取视频信息成功", vodInfo);
                } else if (vodInfo != null && !TextUtils.isEmpty(vodInfo.getErrorCode())) {
                    Log.e("DataLoad", "  " + vodInfo.getErrorCode());

                    callback.onState(-6004, "获取视频信息失败" + vodInfo.getErrorMessage(), vodInfo);
                    // The probe id here is the literal text "vid".
                    probeError("vid", "", "获取视频信息", e);
                } else {
                    onError(null, e);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                if (callback == null) {
                    return;
                }
                if (e != null) {
                    Log.e("GaldeZaVideo", "video error", e);
                }
                callback.onState(-6004, "获取视频信息失败_视频vid出错", null);
                probeError("vid", "", "获取视频信息", e);
            }

            @Override
            public void onResponse(VodInfo vodInfo, Exception e) {
                onSuccess(vodInfo, e);
            }
        };
        VideoApi.loadVodInfo(activityId, vodInfoCallback);
    }


    /**
     * 取消网络请求
     */
    public static void cancelAll() {
        // Each field is nulled after cancel, so a later load finds no wrapper to cancel again.
        if (urlCallback != null) {
            urlCallback.cancel();
            urlCallback = null;
        }
        if (liveInfoCallback != null) {
            liveInfoCallback.cancel();
            liveInfoCallback = null;
        }
        if (vodInfoCallback != null) {
            vodInfoCallback.cancel();
            vodInfoCallback = null;
        }
    }

    /**
     * id and idType go to the probe unchanged. The info loaders pass a field name and an empty
     * type.
     */
    private static void probeError(String id, String idType, String functionPoint, Exception e) {
        // Only id, idType and the message built from functionPoint and e change between calls. The
        // other probe arguments are fixed.
        ProbeUtil.probeApp("2001", "2.0", "1000", id, idType,
                ProbeUtil.getErrorMessage("播放", functionPoint, e));
    }

}
