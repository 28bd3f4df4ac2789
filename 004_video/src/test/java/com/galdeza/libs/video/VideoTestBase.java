/*
 * A shared Robolectric fixture. Before each test it starts the MockWebServer, points the
 * galdeza.server property at its root URL and initialises Config for app-1; after each test it
 * clears the property and shuts the server down. Tests register bodies with reply, sign in with
 * signIn and hand callback to the SDK, which appends to states. They then block in await until the
 * expected entries are there, and read the requests sent with requestsTo.
 */
package com.galdeza.libs.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.auth.AuthUtil;
import com.galdeza.libs.util.data.network.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local platform server that answers each path with the body given for it, and records requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VideoTestBase {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path. The test thread writes it and the server's dispatch thread reads it,
     * so both this map and the request list are concurrent collections.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<HttpUrl> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {state, message, tag}, exactly as the SDK passed them to callback.
     */
    protected final List<Object[]> states = new ArrayList<>();
    protected final Callback callback = (state, message, tag) -> states.add(new Object[]{state, message, tag});

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getRequestUrl());
                // A path with no registered reply gets an empty 200 body, which the SDK must treat
                // as a failed answer.
                return new MockResponse().setBody(replies.getOrDefault(request.getRequestUrl().encodedPath(), ""));
            }
        });
        server.start();
        System.setProperty("galdeza.server", server.url("/").toString());
        Config.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("galdeza.server");
        server.shutdown();
    }

    protected void reply(String endpoint, String body) {
        // Every endpoint lives under /open/api2/; a later reply for the same endpoint replaces the
        // earlier one.
        replies.put("/open/api2/" + endpoint, body);
    }

    protected void signIn(String appId, boolean accepted) {
        Config.init(RuntimeEnvironment.getApplication(), appId);
        // The reply is registered before AuthUtil.auth runs, so its request gets it: errorCode 0
        // accepts and 403 refuses.
        reply("auth/appAuth", accepted ? "{\"errorCode\":\"0\"}" : "{\"errorCode\":\"403\"}");
        List<Integer> signed = new ArrayList<>();
        AuthUtil.auth((state, message, tag) -> signed.add(state));
        // Returns only once the sign-in callback has fired, whatever its state, so the next call
        // starts after sign-in has finished.
        await(() -> !signed.isEmpty());
    }

    protected List<HttpUrl> requestsTo(String endpoint) {
        return requests.stream().filter(url -> url.encodedPath().equals("/open/api2/" + endpoint)).collect(Collectors.toList());
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    protected void await(BooleanSupplier done) {
        // Polls at most 500 times, about 5 s of sleeps, idling the main looper on each round so
        // tasks posted to it can run; the assert below fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
