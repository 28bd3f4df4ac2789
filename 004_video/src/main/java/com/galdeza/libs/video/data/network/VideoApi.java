/*
 * Builds the query for each video-platform GET request and hands it to HttpUtils.doGetAsyn, which
 * reports through the caller's DataGenericsCallback. Every request carries the appId from Config,
 * so Config must be set up before any call. A play URL is fetched with an id and a rate, seq and
 * type; the info calls return parsed LiveInfo or VodInfo replies.
 */
package com.galdeza.libs.video.data.network;

import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.HttpUtils;
import com.galdeza.libs.util.data.network.DataGenericsCallback;
import com.galdeza.libs.video.model.LiveInfo;
import com.galdeza.libs.video.model.VodInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The video platform's requests. The play-URL reply's body is the URL itself.
 */
public class VideoApi {
    /**
     * Every endpoint below is this prefix plus a fixed path; changing it moves all four requests.
     */
    protected final static String API_DOMAIN = "https://api.videoplatform.example/open/api2/";
    protected final static String URL_VOD_PLAY_URL = API_DOMAIN + "vod_ips/vodPlayUrl";
    protected final static String URL_LIVE_PLAY_URL = API_DOMAIN + "live_ips/livePlayUrl";
    protected final static String URL_LIVE_INFO = API_DOMAIN + "live_ips/liveInfo";
    protected final static String URL_VOD_INFO = API_DOMAIN + "vod_ips/vodInfo";

    /**
     * The id goes as "vid" for a VOD and "cid" for a live channel.
     */
    public static void loadVideoUrl(String id, boolean isVod, String rate, String seq, String type, DataGenericsCallback<String> callback) {
        // A HashMap, so the order of the query parameters is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("appId", Config.getAppId());
        params.put(isVod ? "vid" : "cid", id);
        params.put("rate", rate);
        params.put("seq", seq);
        params.put("type", type);
        // The endpoint follows isVod just as the id's key does, so a vid always goes to the VOD
        // URL and a cid to the live one.
        HttpUtils.doGetAsyn(isVod ? URL_VOD_PLAY_URL : URL_LIVE_PLAY_URL, params, callback);
    }

    public static void loadLiveInfo(String activityId, DataGenericsCallback<LiveInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", Config.getAppId());
        params.put("activityId", activityId);
        // The live info request is keyed by activity id; the VOD info request keys by vid.
        HttpUtils.doGetAsyn(URL_LIVE_INFO, params, callback);
    }

    public static void loadVodInfo(String vid, DataGenericsCallback<VodInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", Config.getAppId());
        params.put("vid", vid);
        HttpUtils.doGetAsyn(URL_VOD_INFO, params, callback);
    }
}
