/*
 * Drives VideoView and SwitchVideoView against the mock server. The listeners set in newView turn
 * each player event into a string in events, and the tests wait on those strings. Time moves with
 * advance, which runs the main looper's tasks for the given seconds. heartbeats reads back the
 * probe requests the player sent.
 */
package com.galdeza.libs.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import com.galdeza.libs.video.data.network.DataLoader;
import com.galdeza.libs.video.model.LiveInfo;
import com.galdeza.libs.video.video.MediaPlayer;
import com.galdeza.libs.video.video.SwitchVideoView;
import com.galdeza.libs.video.video.VideoView;
import com.galdeza.libs.video.video.base.IMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class VideoViewTest extends VideoTestBase {
    private final List<String> events = new ArrayList<>();
    private VideoView view;
    private String picture;

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png");
        // A black 200×100 frame used as a local source; the scaling, measuring and screenshot
        // checks compute from its 2:1 size.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        picture = file.getPath();
        view = newView(new VideoView(RuntimeEnvironment.getApplication(), null));
    }

    /**
     * Generic, so a SwitchVideoView or an anonymous subclass comes back with its own type; errors
     * are logged with both what and extra, e.g. "error -6001 0".
     */
    private <V extends VideoView> V newView(V view) {
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnCompletionListener(mp -> events.add("completion"));
        view.setOnSeekCompleteListener(mp -> events.add("seek"));
        view.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        return view;
    }

    private void play(String source) {
        // Cleared first, so a prepared event left over from an earlier source cannot end the wait.
        events.clear();
        view.setDataSource(source);
        await(() -> events.contains("prepared"));
    }

    private List<String> heartbeats() {
        // Only probe requests with event 1001 count; their info values come back in send order.
        return requestsTo("probe/probeApp").stream().filter(url -> "1001".equals(url.queryParameter("event")))
                .map(url -> url.queryParameter("info")).collect(Collectors.toList());
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsAUrlWithItsHeartbeat() {
        play("http://media.example/a.m3u8");
        assertFalse(view.getPlayState());
        assertEquals("http://media.example/a.m3u8", view.getDataSource());
        view.start();
        assertTrue(view.getPlayState());
        assertTrue(view.isPlaying());
        advance(30);
        await(() -> heartbeats().equals(Arrays.asList("1_30")));
        sleep(1000); // the heartbeat's pause compensation reads the wall clock
        view.pause();
        assertFalse(view.getPlayState());
        advance(60);
        view.start();
        // Paused time does not count toward the next heartbeat: after 60 s paused, 28 s give none
        // and the 29th gives 2_30, with the wall-clock second slept before the pause making up the
        // 30.
        advance(28);
        assertEquals(1, heartbeats().size());
        advance(1);
        await(() -> heartbeats().equals(Arrays.asList("1_30", "2_30")));
        view.stop();
        assertFalse(view.getPlayState());

        view.setDataSource("/missing/file.mp4");
        // A local path that does not exist is expected to show up as error 1 -1004.
        await(() -> events.contains("error 1 -1004"));
    }

    @Test
    public void playsTheLiveActivityThatLoadLiveInfoReturned() {
        signIn("app-1", true);
        reply("live_ips/liveInfo", "{\"errorCode\":\"0\",\"data\":{\"activityId\":\"a1\",\"channelId\":\"c1\"}}");
        DataLoader.loadLiveInfo("a1", callback);
        await(() -> states.size() == 1);
        LiveInfo info = (LiveInfo) states.get(0)[2];

        // The LiveInfo data is given to the view while the app is refused, and the view reports
        // -6001 instead of fetching a play URL.
        signIn("app-live", false);
        view.setDataSource(info.getData());
        await(() -> events.contains("error -6001 0"));

        // Only the appAuth reply changes between these attempts, with no signIn, so the view signs
        // in by itself; the empty play-URL body then gives -6002.
        reply("auth/appAuth", "{\"errorCode\":\"0\"}");
        view.setDataSource(info.getData());
        await(() -> events.contains("error -6002 0"));

        reply("live_ips/livePlayUrl", "http://cdn.example/a1.m3u8");
        view.setDataSource(info.getData());
        await(() -> events.contains("prepared"));
        assertTrue(events.contains("info 6002"));
        assertEquals("http://cdn.example/a1.m3u8", view.getDataSource());
        // The view sends the activityId a1, not the channel id c1, as cid.
        assertEquals("a1", requestsTo("live_ips/livePlayUrl").get(0).queryParameter("cid"));
    }

    @Test
    public void authOnTheView() {
        // The refused sign-in leaves the view unauthorised: auth() then reports -6001 as an error,
        // and after the reply turns to accepted it reports info 6001.
        signIn("app-view", false);
        assertFalse(view.isAuth());
        view.auth();
        await(() -> events.contains("error -6001 0"));
        reply("auth/appAuth", "{\"errorCode\":\"0\"}");
        view.auth();
        await(() -> events.contains("info 6001"));
        assertTrue(view.isAuth());
    }

    @Test
    public void scalingFitsOrFillsTheView() {
        view.layout(0, 0, 400, 400);
        play(picture);
        float[] values = new float[9];
        // The 200×100 picture fitted into the 400×400 view becomes 400×200, so the transform
        // scales x by 400/400 = 1 and y by 200/400 = 0.5.
        view.getTransform(null).getValues(values);
        assertEquals(1.0f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(0.5f, values[Matrix.MSCALE_Y], 0.001f);
        // Mode 2 fills the view instead: the picture grows to 800×400, which gives x 800/400 = 2
        // and y 400/400 = 1.
        view.setVideoScalingMode(2);
        view.getTransform(null).getValues(values);
        assertEquals(2.0f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(1.0f, values[Matrix.MSCALE_Y], 0.001f);

        // After release, setting the mode and a size change with a null texture must not throw,
        // and the view keeps the mode it was given.
        view.release();
        view.setVideoScalingMode(1);
        view.onSurfaceTextureSizeChanged(null, 400, 200);
        assertEquals(1, view.getVideoScalingMode());
    }

    @Test
    public void aSizeReportedAfterPreparingSizesTheView() {
        var sized = newView(new VideoView(RuntimeEnvironment.getApplication(), null) {
            void sizeChanged(int width, int height) {
                // The proxy answers getVideoWidth with width and any other method with height, so
                // getVideoHeight gives height.
                IMediaPlayer mp = (IMediaPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaPlayer.class},
                        (proxy, method, args) -> method.getName().equals("getVideoWidth") ? width : height);
                internalVideoSizeListener.onVideoSizeChanged(mp, width, height, 1, 1);
            }
        });
        view = sized;
        play("http://media.example/a.m3u8");
        sized.sizeChanged(200, 100);
        // UNSPECIFIED as the whole spec imposes no size, so the measured 200×100 can only come
        // from the reported video size.
        sized.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(200, sized.getMeasuredWidth());
        assertEquals(100, sized.getMeasuredHeight());
    }

    @Test
    public void aCollectedPlayersQueuedHeartbeatIsDropped() throws Exception {
        // A bare MediaPlayer that is started and then left unreferenced. The test passes only if
        // the GC can collect it while it is started, and if the heartbeat then falling due after
        // 30 s runs without throwing.
        MediaPlayer player = new MediaPlayer(RuntimeEnvironment.getApplication());
        WeakReference<MediaPlayer> collected = new WeakReference<>(player);
        player.setDataSource("http://media.example/a.m3u8");
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        player = null;
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
            sleep(10);
        }
        assertNull(collected.get());
        advance(30);
    }

    @Test
    public void switchVideoSwapsInTheSecondPlayer() {
        SwitchVideoView switchView = newView(new SwitchVideoView(RuntimeEnvironment.getApplication(), null));
        view = switchView;
        play("http://media.example/a.m3u8");
        IMediaPlayer first = view.getMediaPlayer();
        view.start();
        switchView.setOnSwitchVideoPreparedListener(mp -> events.add("switch prepared"));
        // The second source prepares on its own player while the first keeps playing.
        switchView.switchVideo("http://media.example/b.m3u8");
        await(() -> events.contains("switch prepared"));
        IMediaPlayer second = switchView.getSwitchMediaPlayer();
        assertFalse(second.getPlayState());
        assertTrue(view.getPlayState());

        // The second player becomes the view's player and is started, the first stops, and seeking
        // now acts on the second.
        switchView.switchVideoStart();
        assertSame(second, view.getMediaPlayer());
        assertTrue(second.getPlayState());
        assertFalse(first.isPlaying());
        assertEquals("http://media.example/b.m3u8", view.getDataSource());
        view.seekTo(5000);
        await(() -> events.contains("seek"));

        // Once swapped in, the second player no longer counts as the switch player: releasing only
        // empties the slot, and playback goes on.
        switchView.releaseSwitchVideo();
        assertNull(switchView.getSwitchMediaPlayer());
        assertTrue(view.isPlaying());

        // A switch released before it prepared has its source cleared, and the current player
        // keeps playing.
        switchView.switchVideo("http://media.example/c.m3u8");
        IMediaPlayer pending = switchView.getSwitchMediaPlayer();
        switchView.releaseSwitchVideo();
        assertNull(pending.getDataSource());
        assertTrue(view.isPlaying());
    }

    @Test
    public void controlsPassThroughToThePlayer() {
        play(picture);
        view.start();
        // The still picture reaches completion, after which the play state is false.
        await(() -> events.contains("completion"));
        assertFalse(view.getPlayState());

        view.setLooping(true);
        assertTrue(view.isLooping());
        view.start();
        // The position reads back 4000 before the seek-complete event arrives.
        view.seekTo(4000);
        assertEquals(4000, view.getCurrentPosition());
        await(() -> events.contains("seek"));
        assertTrue(view.getPlayState());
        assertTrue(view.setRotateDegree(90));
        // 90 degrees is accepted and 45 refused.
        assertFalse(view.setRotateDegree(45));
        assertTrue(view.getMediaPlayer().setMirror(true));
        Bitmap shot = view.getScreenShot();
        assertEquals(200, shot.getWidth());
        assertEquals("100", view.getVersion());
        view.reload("http://media.example/b.m3u8", true);
        assertFalse(view.getPlayState());
        assertEquals("http://media.example/b.m3u8", view.getDataSource());
    }
}
