/*
 * Tests UserUtil against a MockWebServer. Each test enqueues canned JSON replies with reply,
 * starts a call, and reads the posted request with request, which checks the path and decodes the
 * form fields. It then waits with awaitState for the callback's state, message and tag. Replies
 * are served in enqueue order, so every call needs its reply queued first, and uploadFace needs
 * two. states only grows, so each wait names the running total of callbacks expected so far.
 */
package com.galdeza.libs.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galdeza.libs.user.model.TokenEntity;
import com.galdeza.libs.user.model.UserData;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.data.network.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UserUtilTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Each entry is {state, message, tag} from one callback, in arrival order.
     */
    private final List<Object[]> states = new ArrayList<>();
    private final Callback callback = (state, message, tag) -> states.add(new Object[]{state, message, tag});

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

    private void reply(String errorCode, String more) {
        // The message is always "msg " plus the code, and more must start with a comma to add
        // fields; reply("0", "") gives {"errorCode":"0","errorMessage":"msg 0"}.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":\"" + errorCode + "\",\"errorMessage\":\"msg " + errorCode + "\"" + more + "}"));
    }

    /**
     * Waits up to 500 rounds of 10 ms, idling the main looper, for count callbacks in total, then
     * returns the count-th (1-based). On timeout, get throws IndexOutOfBoundsException and fails
     * the test.
     */
    private Object[] awaitState(int count) throws Exception {
        for (int i = 0; i < 500 && states.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return states.get(count - 1);
    }

    // The next request's path and its form fields.
    private Map<String, String> request(String path) throws Exception {
        // Null after 5 seconds without a request, which makes getPath throw.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/open/api2/" + path, request.getPath());
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // Splitting with limit 2 keeps any later "=" inside the value, and a key without "="
            // maps to "". Only values are URL-decoded.
            String[] parts = pair.split("=", 2);
            fields.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        return fields;
    }

    @Test
    public void sendMessageUsesTheEndpointOfEachType() throws Exception {
        String[] paths = {"user/sendVerifyCode", "user/sendVerifyCodeForUnRegistered", "user/sendVerifyCodeForRegistered"};
        for (int type = 0; type < 3; type++) {
            reply("0", "");
            // Type 0, 1 and 2 select the three endpoints in paths, in that order.
            UserUtil.sendMessage(type, "1380000000" + type, callback);
            assertEquals("1380000000" + type, request(paths[type]).get("mobile"));
            assertEquals(0, awaitState(type + 1)[0]);
        }
        // An unknown type must send nothing and call back nothing; after 200 ms both counts must
        // still be 3.
        UserUtil.sendMessage(7, "13800000000", callback);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.getRequestCount());
        assertEquals(3, states.size());
    }

    @Test
    public void loginsStoreTheUserWhoseTokenLaterCallsSend() throws Exception {
        // Each login is answered with uid "u" + i and token "t" + i, so every stored user has its
        // own token.
        Runnable[] logins = {
                () -> UserUtil.quickLogin("13800000000", "123456", "web", callback),
                () -> UserUtil.register("13800000000", "secret1", "13800000000", "123456", "web", callback),
                () -> UserUtil.login("13800000000", "secret1", "client", callback),
                () -> UserUtil.thirdPartyLogin(2, "open-1", "at", "rt", "nick", "face", "m", callback)};
        String[] paths = {"user/loginInQuickly", "user/register", "user/loginIn", "user/loginIn3rd"};
        for (int i = 0; i < logins.length; i++) {
            reply("0", ",\"data\":{\"uid\":\"u" + i + "\",\"token\":\"t" + i + "\"}");
            logins[i].run();
            request(paths[i]);
            Object[] state = awaitState(i + 1);
            assertEquals(0, state[0]);
            assertEquals("msg 0", state[1]);
            // The tag handed to the callback is the parsed UserData reply itself.
            assertEquals("u" + i, ((UserData) state[2]).getData().getUid());
        }
        Runnable[] calls = {
                () -> UserUtil.updateUserExtInfo("u0", "{}", callback),
                () -> UserUtil.updateMobile("u1", "13900000000", "123456", callback),
                () -> UserUtil.queryUserInfo("u2", "u2", callback),
                () -> UserUtil.modifyUserInfo("u3", "nickName", "Bo", callback),
                () -> UserUtil.bindThird("nobody", 2, "open-2", callback)};
        String[] callPaths = {"user/updateUserExtInfo", "user/updateMobileById", "user/readUserById", "user/updateUserById", "user/bind3rd"};
        // The token must follow the uid passed to the call, not the most recent login. For
        // example, "u0" sends "t0" although "u3" logged in last, and the unknown uid "nobody"
        // sends an empty token.
        String[] tokens = {"t0", "t1", "t2", "t3", ""};
        for (int i = 0; i < calls.length; i++) {
            reply("0", "");
            calls[i].run();
            assertEquals(tokens[i], request(callPaths[i]).get("token"));
            // States continue from the four logins, so the i-th call's callback is number 5 + i.
            assertEquals(0, awaitState(logins.length + i + 1)[0]);
        }
    }

    @Test
    public void modifyPasswordAndFeedback() throws Exception {
        reply("0", "");
        UserUtil.modifyPwdWithMob("13800000000", "123456", "newSecret1", callback);
        assertEquals("newSecret1", request("user/updatePwdByMobile").get("newPwd"));
        assertEquals(0, awaitState(1)[0]);
        reply("0", "");
        UserUtil.feedback("u1", "works", callback);
        Map<String, String> fields = request("user/userReport");
        assertEquals("u1", fields.get("id"));
        assertEquals("works", fields.get("msg"));
        assertEquals(0, awaitState(2)[0]);
    }

    @Test
    public void uploadFaceSendsTheCompressedPictureAndCachesItsUrl() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        File notPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.txt");
        Files.write(notPicture.toPath(), "text".getBytes());
        // Without this, Robolectric decodes any bytes into a bitmap; with it, the text file fails
        // to decode as it would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File[] files = {picture, notPicture};
        // The test expects the decodable picture to be uploaded under its own name plus
        // "compressPic.png", and the text file under its own name.
        String[] uploaded = {"face.pngcompressPic.png", "face.txt"};
        for (int i = 0; i < 2; i++) {
            // Two replies per round, consumed in order: the token reply, then the face-upload
            // reply.
            reply("0", ",\"tokenData\":{\"access_token\":\"acc" + i + "\"}");
            reply("0", ",\"data\":{\"faceUrl\":\"http://faces/" + i + "\"}");
            UserUtil.uploadFace("u1", "key-1", files[i], callback);
            assertEquals("key-1", request("token").get("secret"));
            TokenEntity tokenStep = (TokenEntity) awaitState(2 * i + 1)[2];
            // The token-step reply must carry the previously cached face URL: "" in the first
            // round, then the URL uploaded in the first round.
            assertEquals(i == 0 ? "" : "http://faces/0", tokenStep.getData().getFaceUrl());
            RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/open/api2/user/updateUserFaceById", upload.getPath());
            String body = upload.getBody().readUtf8();
            assertTrue(body, body.contains("filename=\"" + uploaded[i] + "\""));
            // The upload must include the access token from this round's token reply.
            assertTrue(body.contains("acc" + i));
            // The second callback of each round carries the new URL from the upload reply.
            assertEquals("http://faces/" + i, ((TokenEntity) awaitState(2 * i + 2)[2]).getData().getFaceUrl());
        }
    }

    @Test
    public void errorCodesAndFailedRequests() throws Exception {
        reply("42002", "");
        UserUtil.login("13800000000", "wrong", "client", callback);
        Object[] state = awaitState(1);
        // A numeric non-zero errorCode is passed on as the state number, with the reply's own
        // message and the parsed UserData as tag.
        assertEquals(42002, state[0]);
        assertEquals("msg 42002", state[1]);
        assertEquals("42002", ((UserData) state[2]).getErrorCode());

        reply("oops", "");
        UserUtil.feedback("u1", "works", callback);
        // A non-numeric errorCode such as "oops" must map to ERROR_SERVER with its fixed message.
        assertEquals(IUserService.ERROR_SERVER, awaitState(2)[0]);
        assertEquals(IUserService.message_error_server, awaitState(2)[1]);

        server.shutdown();
        UserUtil.feedback("u1", "works", callback);
        // A request that cannot connect gives ERROR_OTHER and no tag.
        assertEquals(IUserService.ERROR_OTHER, awaitState(3)[0]);
        assertNull(awaitState(3)[2]);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the call must report ERROR_NETWORK even though the server is also
        // down.
        shadowOf(manager).setActiveNetworkInfo(null);
        UserUtil.feedback("u1", "works", callback);
        assertEquals(IUserService.ERROR_NETWORK, awaitState(4)[0]);
        assertEquals(IUserService.message_error_network, awaitState(4)[1]);
    }
}
