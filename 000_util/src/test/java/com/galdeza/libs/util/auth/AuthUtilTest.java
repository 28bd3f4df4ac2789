/*
 * Robolectric tests that point every request at a MockWebServer through the galdeza.server
 * property and then drive AuthUtil.auth. They check the path and form body sent, the state
 * reported for accepted, refused, failed and unreadable replies, and that cancelling suppresses
 * the callback.
 */
package com.galdeza.libs.util.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdeza.libs.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {
    private final MockWebServer server = new MockWebServer();
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The interceptor reads this on each request, so later requests reach the mock server.
        // tearDown clears it so that it can't leak into other tests.
        System.setProperty("galdeza.server", server.url("/").toString());
        Config.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("galdeza.server");
        server.shutdown();
    }

    private void authAndWait() throws Exception {
        // Only the state is recorded; the message and tag are not checked.
        AuthUtil.auth((state, message, tag) -> states.add(state));
        // Polls up to 500 times 10 ms, about five seconds. The reply is delivered through the main
        // looper, which Robolectric runs only when idle is called.
        for (int i = 0; i < 500 && states.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void acceptedAppIdSignsInAndRefusalSignsOut() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"0\",\"errorMessage\":\"ok\"}"));
        authAndWait();
        RecordedRequest request = server.takeRequest();
        assertEquals("/open/api2/auth/appAuth", request.getPath());
        // The form encoding of the single appId field set in setUp.
        assertEquals("appId=app-1", request.getBody().readUtf8());
        // remove empties the list, so the next authAndWait waits for a new state.
        assertEquals(AuthUtil.STATE_AUTH_SUCCESS, (int) states.remove(0));
        assertTrue(AuthUtil.isValid());

        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"403\",\"errorMessage\":\"unknown app\"}"));
        authAndWait();
        // A refusal after a success clears the accepted id.
        assertEquals(AuthUtil.STATE_AUTH_FAILED, (int) states.get(0));
        assertFalse(AuthUtil.isValid());
    }

    @Test
    public void errorStatusAndUnreadableReplyFail() throws Exception {
        // A first success, so the failures that follow have to clear isValid.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"0\"}"));
        authAndWait();
        states.clear();
        // A success body with status 500 still fails, because the status is rejected before the
        // body is read.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"errorCode\":\"0\"}"));
        authAndWait();
        assertEquals(AuthUtil.STATE_AUTH_FAILED, (int) states.remove(0));
        assertFalse(AuthUtil.isValid());

        // Gson can't parse HTML, so onError reports failure.
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        authAndWait();
        assertEquals(AuthUtil.STATE_AUTH_FAILED, (int) states.get(0));
    }

    @Test
    public void cancelledRequestCallsNothing() throws Exception {
        // The body delay keeps the reply in flight long enough for cancel to act.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"0\"}").setBodyDelay(200, TimeUnit.MILLISECONDS));
        AuthUtil.auth((state, message, tag) -> states.add(state));
        // Waiting until the request reaches the server makes sure the Call exists before cancel.
        server.takeRequest();
        AuthUtil.cancel();
        // Longer than the delay, so a delivery would already have been posted if cancel had not
        // stopped it.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.isEmpty());
        assertFalse(AuthUtil.isValid());
    }
}
