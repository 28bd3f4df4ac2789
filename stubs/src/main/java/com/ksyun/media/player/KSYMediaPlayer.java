// Stand-in for the KSY native player, a renderer that is not served: it decodes and shows nothing.
// It keeps the player's state (source, playing, position, looping, volume, rotation, mirror) and
// reports prepared, size, seek complete, completion and errors through its listeners on the main
// thread. A local picture used as the source gives its frame size (read from the file's bounds)
// and plays as a still of no length, so start() completes it unless looping; any other source
// has frame size 0x0 and plays until stopped.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * Buffering-update and info listeners are stored but never called in this stub, whereas the SDK
 * player reports buffering progress and info events through them.
 */
public class KSYMediaPlayer implements IMediaPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String source;
    private FileDescriptor descriptor;
    private boolean prepared, playing, looping, released;
    private long position, startedAt;
    private int width, height, rotateDegree, mute;
    private float leftVolume = 1f, rightVolume = 1f;
    private boolean mirror;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    private KSYMediaPlayer() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer();
        }
    }

    public static String getVersion() {
        return "1.0.0";
    }

    /**
     * The surface is ignored, so nothing is drawn, while the SDK player renders its video frames
     * onto the given surface or holder.
     */
    public void setSurface(Surface surface) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    /**
     * Headers are dropped here; the SDK player sends them with its request when opening a network
     * source.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(context, uri);
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        if (fd == null || !fd.valid()) throw new IOException("invalid descriptor");
        reset();
        descriptor = fd;
        source = "fd:" + fd;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("no source");
        reset();
        source = path;
    }

    public String getDataSource() {
        return source;
    }

    private boolean isLocal() {
        return descriptor != null || !source.contains("://");
    }

    /**
     * A local source that can't be read reports an IO error; otherwise prepared, and the frame
     * size when it is a picture.
     */
    public void prepareAsync() {
        if (source == null || released) throw new IllegalStateException("no source");
        if (descriptor == null && isLocal() && !new File(source).canRead()) {
            post(() -> {
                if (errorListener != null) errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            });
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (descriptor != null) BitmapFactory.decodeFileDescriptor(descriptor, null, bounds);
        else if (isLocal()) BitmapFactory.decodeFile(source, bounds);
        width = Math.max(bounds.outWidth, 0);
        height = Math.max(bounds.outHeight, 0);
        post(() -> {
            prepared = true;
            if (videoSizeChangedListener != null) videoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            if (preparedListener != null) preparedListener.onPrepared(this);
        });
    }

    public void start() {
        if (!prepared) throw new IllegalStateException("not prepared");
        if (playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (isLocal() && !looping) {
            post(() -> {
                playing = false;
                if (completionListener != null) completionListener.onCompletion(this);
            });
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public void stop() {
        pause();
        prepared = false;
    }

    public void reset() {
        stop();
        source = null;
        descriptor = null;
        position = width = height = 0;
    }

    public void release() {
        reset();
        released = true;
    }

    /**
     * Switches to url, from the start, and reports prepared again.
     */
    public void reload(String url, boolean flush) {
        playing = false;
        source = url;
        descriptor = null;
        position = 0;
        prepareAsync();
    }

    public void seekTo(long msec) {
        position = Math.max(msec, 0);
        startedAt = SystemClock.uptimeMillis();
        post(() -> {
            if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this);
        });
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    /**
     * 0: nothing is decoded, so no length is known.
     */
    public long getDuration() {
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void setPlayerMute(int state) {
        mute = state;
    }

    /**
     * Only quarter turns are accepted.
     */
    public boolean setRotateDegree(int degree) {
        if (degree % 90 != 0) return false;
        rotateDegree = degree;
        return true;
    }

    public boolean setMirror(boolean on) {
        mirror = on;
        return true;
    }

    /**
     * The shown frame: the picture itself, or null when there is none.
     */
    public Bitmap getScreenShot() {
        return width > 0 && descriptor == null ? BitmapFactory.decodeFile(source) : null;
    }

    public long getDecodedDataSize() {
        return 0;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public void setScreenOnWhilePlaying(boolean on) {
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * Both timeouts are ignored in this stub, while the SDK player applies them to preparing and
     * reading a stream.
     */
    public void setTimeout(int prepareTimeout, int readTimeout) {
    }

    /**
     * Ignored here; the SDK player uses it to cap how much it buffers ahead.
     */
    public void setBufferTimeMax(float second) {
    }

    public void setVideoScalingMode(int mode) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    private void post(Runnable runnable) {
        main.post(() -> {
            if (!released) runnable.run();
        });
    }
}
