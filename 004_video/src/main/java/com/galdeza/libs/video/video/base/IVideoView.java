/*
 * Contract for a view that owns one IMediaPlayer and passes most calls through to it. The source
 * setters, playback controls, queries and listener setters mirror the player's own methods, and
 * getMediaPlayer exposes the player itself. The listener setters take IMediaPlayer's listener
 * types, so callbacks receive the player, not the view. A normal sequence is setting a source,
 * waiting for onPrepared, then calling start, because the view does not start playback on its own.
 */
package com.galdeza.libs.video.video.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * A view that shows one player. Setting a path, URI or descriptor source resets the player and
 * prepares it; the view pauses once prepared, so the caller starts playback.
 */
public interface IVideoView {

    /**
     * 1 fits the frame in the view, 2 fills the view.
     */
    void setVideoScalingMode(int scalingMode);

    /**
     * Returns the mode last set, 1 or 2.
     */
    int getVideoScalingMode();

    void auth();

    boolean isAuth();

    IMediaPlayer getMediaPlayer();

    void setDataSource(Context context, Uri uri);

    void setDataSource(Context context, Uri uri, Map<String, String> headers);

    void setDataSource(FileDescriptor descriptor);

    void setDataSource(String source);

    /**
     * Takes a platform id to resolve rather than a playable address.
     */
    void setDataSource(IDataSource source);

    String getDataSource();

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    void setBufferTimeMax(float bufferTimeMax);

    /**
     * Takes a connect timeout here where the player's method names a prepare timeout.
     */
    void setTimeout(int connectTimeout, int readTimeout);

    void reload(String url, boolean flushBuffer);

    Bitmap getScreenShot();

    boolean setRotateDegree(int degree);

    void setPlayerMute(int mute);

    boolean isPlaying();

    /**
     * Differs from isPlaying: it follows the start-to-stop span that IMediaPlayer.getPlayState
     * describes.
     */
    boolean getPlayState();

    void seekTo(long msec) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    void release();

    /**
     * After reset a new source must be set before the view can play again.
     */
    void reset();

    void setVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    boolean isLooping();

    long getDecodedDataSize();

    void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener);

    void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener);

    void setOnErrorListener(IMediaPlayer.OnErrorListener listener);

    void setOnInfoListener(IMediaPlayer.OnInfoListener listener);

    void setOnPlayStateListener(IMediaPlayer.OnPlayStateListener listener);
}
