/*
 * Reports a play of a video or live channel to the platform's open API and only logs the outcome.
 * probeApp picks the VOD or live endpoint and id key from the type, then HttpUtils.doGetAsyn
 * passes the HTTP status code to the callback.
 */
package com.galdeza.libs.analytics.play;

import android.util.Log;

import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.HttpUtils;
import com.galdeza.libs.util.UUIDUtils;
import okhttp3.Call;
import okhttp3.Response;
import com.galdeza.libs.util.data.okhttpUtil.callback.Callback;

import java.util.HashMap;
import java.util.Map;

public class ProbeVideoUtil {
   public static void probeApp(String id,String type){
       // Any type other than exactly "vod", including null, is treated as live.
       boolean useVod = "vod".equals(type);
       Map<String, String> map = new HashMap<>();
       map.put("appId",Config.getAppId());

       // The same id goes under "vId" for VOD and "channelId" for live.
       map.put(useVod?"vId":"channelId", id);
       map.put("uid", UUIDUtils.getUUID(Config.getContext()));
       map.put("onlylog","1");
       String url = "https://api.videoplatform.example/open/api2" + (useVod?"/vod_ips/vodplayByAPP":"/live_ips/liveplayByAPP");
       HttpUtils.doGetAsyn(url, map, new Callback<Integer>() {
           @Override
           public void onError(Call call, Exception e) {
                Log.e("ProbeVideoUtil","response error " + e.getMessage());
           }

           // Only the HTTP status code of the probe is of interest
           @Override
           public Integer parseNetworkResponse(Response response, Exception e) throws Exception {
               return response.code();
           }

           @Override
           public void onResponse(Integer integer, Exception e) {
               // The status code, such as 200, is logged at error level even on success.
               Log.e("ProbeVideoUtil","response " + integer);
           }
       });
   }
}
