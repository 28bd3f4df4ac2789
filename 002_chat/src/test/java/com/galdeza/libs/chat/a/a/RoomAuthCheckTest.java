/*
 * Tests RoomAuthCheck.checkRoomAuth against a MockWebServer. One test checks the posted path and
 * form body and the ErrorMessage parsed from a canned reply; the other shuts the server down so
 * the request fails into onError. Both callbacks append to results, which the tests read at index
 * 0.
 */
package com.galdeza.libs.chat.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdeza.libs.chat.model.ErrorMessage;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.data.okhttpUtil.callback.GenericsCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RoomAuthCheckTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the parsed ErrorMessage or the exception, whichever callback ran; a new list for every
     * test instance.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Unlike ChatImplTest, this URL ends with a slash, as MockWebServer.url("/") returns it.
        System.setProperty("galdeza.server", server.url("/").toString());
        Config.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("galdeza.server");
        server.shutdown();
    }

    private void check(String roomId) throws Exception {
        RoomAuthCheck.checkRoomAuth(roomId, new GenericsCallback<ErrorMessage>() {
            @Override
            public void onError(Call call, Exception e) {
                results.add(e);
            }

            @Override
            public void onResponse(ErrorMessage reply, Exception e) {
                results.add(reply);
            }
        });
        // Waits up to 500 rounds of 10 ms for the first result, idling the main looper so
        // callbacks posted there run. It returns quietly on timeout, and results.get(0) then
        // throws.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void postsRoomAndAppIdAndParsesTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"404\",\"errorMessage\":\"no room\"}"));
        check("room-1");
        RecordedRequest request = server.takeRequest();
        // The endpoint path is compared letter for letter, spelling included.
        assertEquals("/open/api2/interacitve_chat/ChatM3/chat/roomAuthCheck", request.getPath());
        String body = request.getBody().readUtf8();
        assertEquals(true, body.contains("id=room-1") && body.contains("appId=app-1"));
        ErrorMessage reply = (ErrorMessage) results.get(0);
        assertEquals("404", reply.getErrorCode());
        assertEquals("no room", reply.getErrorMessage());
    }

    @Test
    public void failedRequestReachesOnError() throws Exception {
        server.shutdown();
        check("room-1");
        // The cast also checks that onError ran: a reply reaching onResponse would make it throw
        // ClassCastException.
        assertNotNull((Exception) results.get(0));
    }
}
