package com.galdeza.libs.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdeza.libs.chat.base.IChat;
import com.galdeza.libs.util.Config;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs against the chat server on 127.0.0.1:5222, and starts prosody with stubs/prosody when nothing
 * listens there; the room check is a local HTTP server that accepts rooms named "room-...", refuses
 * "closed" and knows no other.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatImplTest {
    /**
     * Set only when this class launched the server. It stays non-null after stopChatServer, so the
     * restart test can call startProsody again and the class teardown stops whichever process is
     * current.
     */
    private static Process prosody;
    /**
     * JUnit builds a new instance for every test, so each test gets its own mock server and port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * A new random room per test instance keeps members of different tests apart, and the "room-"
     * prefix makes the dispatcher approve it.
     */
    private final String room = "room-" + UUID.randomUUID();

    @BeforeClass
    public static void startChatServer() throws Exception {
        // When some other server already answers, it is used as it is and the restart test is
        // skipped.
        if (!chatServerListens()) {
            startProsody();
        }
    }

    @AfterClass
    public static void stopChatServer() throws Exception {
        if (prosody != null) {
            // waitFor after destroy makes sure the old process has ended before startProsody
            // launches a new one.
            prosody.destroy();
            prosody.waitFor();
        }
    }

    private static boolean chatServerListens() {
        // A successful TCP connect is enough proof; try-with-resources closes the socket at once.
        try (Socket socket = new Socket("127.0.0.1", 5222)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void startProsody() throws Exception {
        // mkdirs changes nothing and returns false when the directory already exists.
        new File("/tmp/galdeza-prosody/data").mkdirs();
        // -F keeps prosody in the foreground, so this Process is the server itself and destroy
        // stops it. The config path is relative to the working directory, and all output goes to
        // prosody.log.
        prosody = new ProcessBuilder("prosody", "-F", "--config", "../stubs/prosody/prosody.cfg.lua")
                .redirectErrorStream(true).redirectOutput(new File("/tmp/galdeza-prosody/prosody.log")).start();
        // Polls at most 100 times, 100 ms apart (about 10 seconds); the assert below fails the
        // class if the port never opens.
        for (int i = 0; i < 100 && !chatServerListens(); i++) {
            Thread.sleep(100);
        }
        assertTrue(chatServerListens());
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody().readUtf8();
                // "id=room-" is tested first, so "id=room-abc" gets "0". "id=closed" gets "403",
                // and "id=garbled" gets an empty code. Anything else, "id=unknown" or an empty id,
                // gets "404".
                String code = body.contains("id=room-") ? "0" : body.contains("id=closed") ? "403"
                        : body.contains("id=garbled") ? "" : "404";
                // An empty code is answered with the JSON array "[]" instead of an object carrying
                // errorCode.
                return new MockResponse().setBody(code.isEmpty() ? "[]" : "{\"errorCode\":\"" + code + "\"}");
            }
        });
        server.start();
        // Set before Config.init is called and cleared in tearDown, so no test sees another test's
        // port.
        System.setProperty("galdeza.server", "http://127.0.0.1:" + server.getPort());
        Config.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("galdeza.server");
        server.shutdown();
    }

    private static class Member {
        final ChatImpl chat = new ChatImpl();
        /**
         * CopyOnWriteArrayList lets the test thread stream over these lists while listeners may be
         * appending to them.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<Message> messages = new CopyOnWriteArrayList<>();

        Member() {
            chat.setOnInfoListener((code, info) -> codes.add(code));
            chat.setOnErrorListener((code, message) -> codes.add(code));
            chat.setOnMessageListener(messages::add);
        }
    }

    /**
     * Each of up to 1000 rounds sleeps 10 ms and idles the main looper, so callbacks posted there
     * get to run. The final assert fails the test if the condition is still false after about 10
     * seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Member join(String roomId, String nickname, int lastCode) throws InterruptedException {
        Member member = new Member();
        member.chat.init(roomId, nickname);
        // connect is called only after StateInitDone, since the room check has to finish first.
        await(() -> member.codes.contains(IChat.StateInitDone));
        member.chat.setMaxStanzas(5);
        member.chat.connect();
        await(() -> member.codes.contains(lastCode));
        return member;
    }

    @Test
    public void membersJoinTalkAndLeave() throws Exception {
        Member alice = join(room, "alice", IChat.StateJoin);
        assertTrue(alice.codes.contains(IChat.StateConnect));
        assertTrue(alice.chat.isJoin());
        Member bob = join(room, "bob", IChat.StateJoin);
        alice.chat.send("hello bob");
        // In a room, the resource of the sender's address is the sender's nickname, which is how
        // the message is tied to alice.
        await(() -> bob.messages.stream().anyMatch(m -> "hello bob".equals(m.getBody())
                && "alice".equals(m.getFrom().getResourceOrEmpty().toString())));

        // A second member asking for a nickname already in use must end with ErrorName and stay
        // outside the room.
        Member impostor = join(room, "alice", IChat.ErrorName);
        assertFalse(impostor.chat.isJoin());

        alice.chat.destroy();
        // isJoin turns false after destroy without blocking, hence the wait.
        await(() -> !alice.chat.isJoin());
        bob.chat.destroy();
        impostor.chat.destroy();
    }

    @Test
    public void initAndSendErrors() throws Exception {
        Member member = new Member();
        String[] rooms = {"", "closed", "unknown", "garbled"};
        // Codes pair with rooms by index. The empty id must give ErrorInitRoomId, not the 404 the
        // dispatcher would send for it.
        int[] codes = {IChat.ErrorInitRoomId, IChat.ErrorInitAuth, IChat.ErrorRoomIdNotFound, IChat.ErrorInitOther};
        for (int i = 0; i < rooms.length; i++) {
            // The same member is initialised again each round; its codes are all different, so
            // each wait can only pass on its own round's code.
            member.chat.init(rooms[i], "carol");
            int code = codes[i];
            await(() -> member.codes.contains(code));
        }
        member.chat.send("");
        await(() -> member.codes.contains(IChat.ErrorSendNull));
        member.chat.send("too early");
        await(() -> member.codes.contains(IChat.ErrorSendNoConnect));
        // With the mock server down the room check cannot connect, which must give
        // ErrorInitNetwork; tearDown shuts the server down a second time.
        server.shutdown();
        member.chat.init(room, "carol");
        await(() -> member.codes.contains(IChat.ErrorInitNetwork));
    }

    private static boolean rejoined(Member member) {
        // Exactly two StateJoin codes: the first join plus the one after the server restart. A
        // third join would make this false.
        return member.codes.stream().filter(code -> code == IChat.StateJoin).count() == 2;
    }

    @Test
    public void roomComesBackAfterTheServerRestarts() throws Exception {
        assumeTrue("only a chat server that the test started can be restarted", prosody != null);
        // Sets Smack's default fixed reconnection delay to 1 second, so rejoining fits inside
        // await's window of about 10 seconds.
        ReconnectionManager.setDefaultFixedDelay(1);
        Member alice = join(room, "alice", IChat.StateJoin);
        Member bob = join(room, "bob", IChat.StateJoin);
        // Stopping the server must surface as ErrorConnectCloseOnError on alice before the server
        // is started again.
        stopChatServer();
        await(() -> alice.codes.contains(IChat.ErrorConnectCloseOnError));
        startProsody();
        // Both members must rejoin on their own; the test never calls connect again.
        await(() -> alice.codes.contains(IChat.StateReconnect) && rejoined(alice) && rejoined(bob));
        assertTrue(alice.chat.isJoin());
        alice.chat.send("back again");
        await(() -> bob.messages.stream().anyMatch(m -> "back again".equals(m.getBody())));
        alice.chat.destroy();
        bob.chat.destroy();
    }
}
