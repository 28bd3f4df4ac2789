/*
 * Checks through a MockWebServer that ProbeVideoUtil.probeApp sends a GET to the live or vod
 * endpoint chosen by its type. The request has to carry the app id, the install uid, the id and
 * onlylog=1, and the reply's status has to be logged under the tag ProbeVideoUtil.
 */
package com.galdeza.libs.analytics.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.UUIDUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ProbeVideoUtilTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("galdeza.server", server.url("/").toString());
        Config.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("galdeza.server");
        server.shutdown();
    }

    @Test
    public void probesLiveAndVodEndpointsAndLogsTheStatus() throws Exception {
        // A 204 has no body, so only its status is expected in the log.
        server.enqueue(new MockResponse().setResponseCode(204));
        ProbeVideoUtil.probeApp("channel-7", "live");
        HttpUrl live = server.takeRequest().getRequestUrl();
        assertEquals("/open/api2/live_ips/liveplayByAPP", live.encodedPath());
        assertEquals("app-1", live.queryParameter("appId"));
        assertEquals("channel-7", live.queryParameter("channelId"));
        // getUUID returns the stored id, so it has to match the uid the probe sent.
        assertEquals(UUIDUtils.getUUID(RuntimeEnvironment.getApplication()), live.queryParameter("uid"));
        assertEquals("1", live.queryParameter("onlylog"));
        // The log line is written after delivery on the main looper, so the looper is idled in 10
        // ms steps for up to about five seconds.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("ProbeVideoUtil").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read from Robolectric's ShadowLog: the first entry under the tag must be exactly this
        // text.
        assertEquals("response 204", ShadowLog.getLogsForTag("ProbeVideoUtil").get(0).msg);

        // A default MockResponse is a 200 with an empty body; this part checks only the request.
        server.enqueue(new MockResponse());
        ProbeVideoUtil.probeApp("v-9", "vod");
        HttpUrl vod = server.takeRequest().getRequestUrl();
        assertEquals("/open/api2/vod_ips/vodplayByAPP", vod.encodedPath());
        // For vod the id goes under vId, not channelId.
        assertEquals("v-9", vod.queryParameter("vId"));
    }
}
