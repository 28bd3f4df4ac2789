/*
 * Exercises DataLoader's three loaders against the mock server of VideoTestBase. Each test signs
 * in, registers the body an endpoint should return, makes a call and waits until the callback has
 * recorded {state, message, tag}. It then checks the recorded codes, the model passed as tag and
 * the query of the recorded request.
 */
package com.galdeza.libs.video;

import static org.junit.Assert.assertEquals;

import com.galdeza.libs.video.data.network.DataLoader;
import com.galdeza.libs.video.model.LiveInfo;
import com.galdeza.libs.video.model.VodInfo;

import org.junit.Test;

import java.util.Arrays;

import okhttp3.HttpUrl;

public class DataLoaderTest extends VideoTestBase {

    @Test
    public void checksComeBeforeAnyRequest() {
        // With the app refused, all three loaders are expected to fail on the sign-in check.
        signIn("app-refused", false);
        DataLoader.loadVideoUrl("v1", null, "vod", false, callback);
        DataLoader.loadLiveInfo("a1", callback);
        DataLoader.loadVodInfo("v1", callback);
        signIn("app-1", true);
        // With the app accepted, an empty or null id or type is expected to fail before any
        // request is sent.
        DataLoader.loadVideoUrl("", null, "vod", false, callback);
        DataLoader.loadVideoUrl("v1", null, "", false, callback);
        DataLoader.loadLiveInfo("", callback);
        DataLoader.loadVodInfo(null, callback);
        // The codes come in call order: -60021 once for each loader with the refused app, then one
        // each for the empty vid, empty type, empty activityId and null vid.
        assertEquals(Arrays.asList(-60021, -60021, -60021, -60022, -60023, -60041, -60042),
                Arrays.asList(states.stream().map(state -> state[0]).toArray()));
        // Only the two appAuth requests made by signIn reach the server, so none of the seven
        // loader calls sent anything.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void loadVideoUrlGivesThePlayUrlAndCountsTheSequence() {
        signIn("app-1", true);
        reply("vod_ips/vodPlayUrl", "http://cdn.example/v1.m3u8");
        // The test expects seq 0 on the first call, where the flag is false, then 1 and 2 on the
        // two calls with it true; a null rate argument is sent as rate 2.
        boolean[] increase = {false, true, true};
        for (int i = 0; i < 3; i++) {
            DataLoader.loadVideoUrl("v1", null, "vod", increase[i], callback);
            int count = i + 1;
            await(() -> states.size() == count);
            assertEquals(6002, states.get(i)[0]);
            assertEquals("http://cdn.example/v1.m3u8", states.get(i)[1]);
            HttpUrl request = requestsTo("vod_ips/vodPlayUrl").get(i);
            assertEquals("v1", request.queryParameter("vid"));
            assertEquals("2", request.queryParameter("rate"));
            assertEquals(String.valueOf(i), request.queryParameter("seq"));
        }
        // No reply is registered for live_ips/livePlayUrl, so the dispatcher returns an empty body
        // and the loader reports -6002, though cid c1 still went out.
        DataLoader.loadVideoUrl("c1", "3", "live", false, callback);
        await(() -> states.size() == 4);
        assertEquals(-6002, states.get(3)[0]);
        assertEquals("c1", requestsTo("live_ips/livePlayUrl").get(0).queryParameter("cid"));
    }

    @Test
    public void infoLoadersGiveTheModelOnSuccessAndOnServerError() {
        signIn("app-1", true);
        reply("live_ips/liveInfo", "{\"errorCode\":\"0\",\"data\":{\"activityId\":\"a1\",\"channelId\":\"c1\",\"rates\":\"1,2\"}}");
        DataLoader.loadLiveInfo("a1", callback);
        await(() -> states.size() == 1);
        assertEquals(6004, states.get(0)[0]);
        assertEquals(Arrays.asList("1", "2"), ((LiveInfo) states.get(0)[2]).getData().getRates());
        assertEquals("a1", requestsTo("live_ips/liveInfo").get(0).queryParameter("activityId"));

        // A non-zero errorCode still hands the parsed VodInfo over as tag, and the server's
        // errorMessage is appended to the failure text.
        reply("vod_ips/vodInfo", "{\"errorCode\":\"404\",\"errorMessage\":\"unknown\"}");
        DataLoader.loadVodInfo("v9", callback);
        await(() -> states.size() == 2);
        assertEquals(-6004, states.get(1)[0]);
        assertEquals("获取视频信息失败unknown", states.get(1)[1]);
        assertEquals("404", ((VodInfo) states.get(1)[2]).getErrorCode());
    }
}
