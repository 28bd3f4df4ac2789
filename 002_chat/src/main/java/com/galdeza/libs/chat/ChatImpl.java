/*
 * Runs one multi-user chat session. init passes the room id to RoomAuthCheck.checkRoomAuth and
 * sets initDone only when the reply's errorCode is "0". connect then logs in anonymously and joins
 * on a single worker thread, and send and destroy queue their work behind it on the same thread.
 * Every outcome reaches the listeners through info and error, which post to the main thread. A
 * connection listener joins the room again after a reconnect that opened a new session.
 */
package com.galdeza.libs.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galdeza.libs.chat.a.a.RoomAuthCheck;
import com.galdeza.libs.chat.base.IChat;
import com.galdeza.libs.chat.model.ErrorMessage;
import com.galdeza.libs.util.data.okhttpUtil.callback.GenericsCallback;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat room on XMPP multi-user chat. init checks the room with the platform, connect logs in
 * anonymously and joins it. Listeners are called on the main thread.
 */
public class ChatImpl implements IChat {
    static final String DOMAIN = "chat.chatvendor.example";
    static final String MUC_SERVICE = "conference." + DOMAIN;

    private final Handler main = new Handler(Looper.getMainLooper());
    // Connecting, sending and leaving run here in turn, off the main thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String roomId;
    private String nickname;
    /**
     * Set only by an accepted room check; connect refuses to run until then.
     */
    private boolean initDone;
    /**
     * -1 means unset, and then no history limit is requested.
     */
    private int maxStanzas = -1;
    private XMPPTCPConnection connection;
    private MultiUserChat multiUserChat;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnMessageListener messageListener;

    /**
     * Asks the platform about the room: "0" accepts it, "404" doesn't know it, "403" refuses it.
     */
    @Override
    public void init(String roomId, String nickname) {
        // Cleared first, so a new init withdraws the previous acceptance until its own reply
        // arrives.
        initDone = false;
        // An empty or null roomId is reported without asking the platform, and the previous room
        // and nickname are kept.
        if (TextUtils.isEmpty(roomId)) {
            error(ErrorInitRoomId, message_error_init_roomid);
            return;
        }
        this.roomId = roomId;
        this.nickname = nickname;
        // GenericsCallback parses the reply into ErrorMessage, taking the type from its type
        // argument.
        RoomAuthCheck.checkRoomAuth(roomId, new GenericsCallback<ErrorMessage>() {
            @Override
            public void onResponse(ErrorMessage reply, Exception e) {
                String code = reply.getErrorCode();
                // Example: errorCode "404" gives ErrorRoomIdNotFound, and any other code, a
                // missing one included, gives ErrorInitOther.
                if ("0".equals(code)) {
                    initDone = true;
                    info(StateInitDone, message_state_init_done);
                } else if ("404".equals(code)) {
                    error(ErrorRoomIdNotFound, message_error_roomid_notfound);
                } else if ("403".equals(code)) {
                    error(ErrorInitAuth, message_error_init_auth);
                } else {
                    error(ErrorInitOther, message_error_init_other);
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                // IOException, which GenericsCallback also throws for an HTTP error status or an
                // empty reply, counts as a network error. Any other failure, such as bad JSON,
                // counts as other.
                if (e instanceof IOException) {
                    error(ErrorInitNetwork, message_error_init_network);
                } else {
                    error(ErrorInitOther, message_error_init_other);
                }
            }
        });
    }

    /**
     * The number of past messages asked for on joining; unset, the server decides.
     */
    @Override
    public void setMaxStanzas(int maxStanzas) {
        this.maxStanzas = maxStanzas;
    }

    /**
     * Joins the room that init accepted. The chat host is galdeza.server's host when that is set.
     */
    @Override
    public void connect() {
        // initDone is read on the calling thread; without an accepted init the call reports
        // ErrorChat.
        if (!initDone) {
            error(ErrorChat, message_error_chat);
            return;
        }
        worker.execute(() -> {
            try {
                XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain(DOMAIN)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                        .performSaslAnonymousAuthentication();
                String server = System.getProperty("galdeza.server");
                if (!TextUtils.isEmpty(server)) {
                    config.setHost(URI.create(server).getHost());
                }
                connection = new XMPPTCPConnection(config.build());
                // Added before login, so its first authenticated call marks the initial session.
                connection.addConnectionListener(connectionListener);
                // After the server drops the connection, log in again (the listener then joins the room again).
                ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
                // Any failure in this block ends the task with ErrorConnect before anything is
                // joined.
                connection.connect().login();
            } catch (Exception e) {
                error(ErrorConnect, message_error_connect);
                return;
            }
            info(StateConnect, message_state_connect);
            try {
                multiUserChat = MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(JidCreate.entityBareFrom(roomId + "@" + MUC_SERVICE));
                // Messages arrive on a Smack thread and are posted to the main thread. The
                // listener is read at delivery, so one set later still receives them.
                multiUserChat.addMessageListener(message -> main.post(() -> {
                    if (messageListener != null) messageListener.processMessage(message);
                }));
                MucEnterConfiguration.Builder enter = multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(nickname));
                // Negative means unset, and then the join asks for no history limit.
                if (maxStanzas >= 0) {
                    enter.requestMaxStanzasHistory(maxStanzas);
                }
                multiUserChat.join(enter.build());
                info(StateJoin, message_state_join);
            } catch (XMPPException.XMPPErrorException e) {
                // A conflict means the nickname is already taken in the room, reported as
                // ErrorName; any other join error is ErrorChat.
                boolean taken = e.getStanzaError().getCondition() == StanzaError.Condition.conflict;
                error(taken ? ErrorName : ErrorChat, taken ? message_error_name : message_error_chat);
            } catch (Exception e) {
                error(ErrorChat, message_error_chat);
            }
        });
    }

    private final ConnectionListener connectionListener = new ConnectionListener() {
        // False until the first login, so only later authentications count as reconnects.
        private boolean authenticatedBefore;

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (authenticatedBefore) {
                info(StateReconnect, message_state_reconnect);
                // A resumed stream keeps its room membership. A fresh session has to join again,
                // queued on the worker behind any pending work.
                if (!resumed) {
                    worker.execute(ChatImpl.this::joinAgain);
                }
            }
            authenticatedBefore = true;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            error(ErrorConnectCloseOnError, message_error_close_on_error);
        }
    };

    // A new session is no longer in the room: join it again under the same nickname.
    private void joinAgain() {
        try {
            // Rejoins without the history limit that connect applied.
            multiUserChat.join(Resourcepart.from(nickname));
            info(StateJoin, message_state_join);
        } catch (Exception e) {
            error(ErrorChat, message_error_chat);
        }
    }

    @Override
    public boolean isJoin() {
        // False until connect has created the room object.
        return multiUserChat != null && multiUserChat.isJoined();
    }

    @Override
    public void send(final String message) {
        // Empty messages and the joined state are checked on the calling thread, before anything
        // is queued.
        if (TextUtils.isEmpty(message)) {
            error(ErrorSendNull, message_error_send_null);
            return;
        }
        if (!isJoin()) {
            error(ErrorSendNoConnect, message_error_send_no_connect);
            return;
        }
        worker.execute(() -> {
            try {
                // isJoin was checked when the send was queued; a failure at this point, such as a
                // lost connection, is reported as ErrorSendOther.
                multiUserChat.sendMessage(message);
            } catch (Exception e) {
                error(ErrorSendOther, message_error_send_other);
            }
        });
    }

    /**
     * Leaves the room and disconnects.
     */
    @Override
    public void destroy() {
        // Leave and disconnect are queued behind any pending connect or send.
        worker.execute(() -> {
            try {
                if (isJoin()) {
                    multiUserChat.leave();
                }
            } catch (Exception e) {
                error(ErrorLeave, message_error_leave);
            }
            if (connection != null) {
                connection.disconnect();
            }
        });
        // Queued tasks, this one included, still run. After this, the executor rejects any further
        // connect, send or destroy work on this instance.
        worker.shutdown();
    }

    @Override
    public void setOnInfoListener(OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
    }

    @Override
    public void setOnMessageListener(OnMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Posting keeps every listener call on the main thread, whatever thread reports. The listener
     * is read when the post runs.
     */
    private void info(int state, String message) {
        main.post(() -> {
            if (infoListener != null) infoListener.onInfo(state, message);
        });
    }

    /**
     * Same as info but for errors; with no error listener set, the error is dropped.
     */
    private void error(int code, String message) {
        main.post(() -> {
            if (errorListener != null) errorListener.onError(code, message);
        });
    }
}
