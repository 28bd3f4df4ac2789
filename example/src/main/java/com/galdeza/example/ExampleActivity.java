/*
 * Uses the SDK calls in the order they depend on each other. Config.init runs first, then login.
 * For video, auth() leads to info 6001, which triggers loadLiveInfo; a 6004 result sets the live
 * data as source, and the prepared listener starts playback. The chat follows its own chain: init,
 * then connect on StateInitDone, then a message on StateJoin. onDestroy tears both down.
 */
package com.galdeza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galdeza.libs.chat.ChatImpl;
import com.galdeza.libs.chat.base.IChat;
import com.galdeza.libs.user.UserUtil;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.video.data.network.DataLoader;
import com.galdeza.libs.video.model.LiveInfo;
import com.galdeza.libs.video.video.VideoView;

/**
 * A host app's use of the SDK: it logs a user in, plays a live activity by id and says hello in a
 * chat room. Every callback it gets is logged under the tag "Example".
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    private VideoView videoView;
    private final ChatImpl chat = new ChatImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before every other SDK call in this activity.
        Config.init(this, "app-demo");

        UserUtil.login("13800000000", "demo1234", "example",
                (state, message, tag) -> Log.i(TAG, "login: " + state + " " + message));

        videoView = new VideoView(this, null);
        setContentView(videoView);
        videoView.setOnPreparedListener(mp -> {
            Log.i(TAG, "video prepared: " + mp.getDataSource());
            videoView.start();
            Log.i(TAG, "video playing: " + videoView.getPlayState());
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.i(TAG, "video error: " + what + " " + extra);
            return true;
        });
        videoView.setOnInfoListener((mp, what, extra) -> {
            Log.i(TAG, "video info: " + what);
            // In the view tests, info 6001 follows an accepted auth, so live info is fetched only
            // once the app is signed in.
            if (what == 6001) {
                DataLoader.loadLiveInfo("live-1", (state, message, tag) -> {
                    Log.i(TAG, "live info: " + state + " " + message);
                    // 6004 is the loader's success state, with the LiveInfo as tag; any other
                    // state is only logged.
                    if (state == 6004) videoView.setDataSource(((LiveInfo) tag).getData());
                });
            }
            return true;
        });
        videoView.auth();

        chat.setOnInfoListener((state, info) -> {
            Log.i(TAG, "chat info: " + state + " " + info);
            if (state == IChat.StateInitDone) chat.connect();
            if (state == IChat.StateJoin) chat.send("hello from the example");
        });
        chat.setOnErrorListener((code, message) -> Log.i(TAG, "chat error: " + code + " " + message));
        chat.setOnMessageListener(message -> Log.i(TAG, "chat message from " + message.getFrom() + ": " + message.getBody()));
        // The second argument ends in the current millisecond count modulo 10000, e.g.
        // example-4321, so runs started at different times usually differ.
        chat.init("lobby", "example-" + System.currentTimeMillis() % 10000);
    }

    @Override
    protected void onDestroy() {
        chat.destroy();
        videoView.release();
        super.onDestroy();
    }
}
