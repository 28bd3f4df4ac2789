/*
 * Player contract the video views build on. A source is set by Uri, descriptor, path or platform
 * IDataSource, then prepared with prepareAsync and controlled with start, pause, stop and seekTo,
 * then reset or released. Several of these declare IllegalStateException, so calls out of that
 * order can throw. Events come back through the nested one-method listener interfaces, one setter
 * for each, and every callback receives the player that raised it.
 */
package com.galdeza.libs.video.video.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * The SDK's player.
 */
public interface IMediaPlayer {

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder surfaceHolder);

    /**
     * The Uri overloads also take a Context; the headers variant adds request headers for that
     * Uri.
     */
    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(FileDescriptor fileDescriptor) throws IOException, IllegalArgumentException, IllegalStateException;

    void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * Resolves the source's play URL with the platform (signing the app in first when needed),
     * then prepares it.
     */
    void setDataSource(IDataSource dataSource);

    void auth();

    boolean isAuth();

    /**
     * Reported as a String whatever kind of source was set.
     */
    String getDataSource();

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    /**
     * Sample aspect ratio numerator; with getVideoSarDen it scales the width, so 720 pixels at 4/3
     * displays as 960.
     */
    int getVideoSarNum();

    int getVideoSarDen();

    void setScreenOnWhilePlaying(boolean on);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    /**
     * True from start until pause, stop, completion, an error, a reset or a new source.
     */
    boolean getPlayState();

    /**
     * Position in milliseconds, the unit getCurrentPosition and getDuration use too.
     */
    void seekTo(long msec) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    void release();

    void reset();

    void setVolume(float leftVolume, float rightVolume);

    int getAudioSessionId();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPlayStateListener(OnPlayStateListener listener);

    void setAudioStreamType(int streamType);

    void setLooping(boolean looping);

    boolean isLooping();

    void setTimeout(int prepareTimeout, int readTimeout);

    void setVideoScalingMode(int mode);

    void reload(String url, boolean flush);

    void setBufferTimeMax(float second);

    Bitmap getScreenShot();

    boolean setRotateDegree(int degree);

    long getDecodedDataSize();

    void setPlayerMute(int state);

    boolean setMirror(boolean on);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        /**
         * Gives the new frame size together with the sample aspect ratio, the same four values the
         * getters return.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        /**
         * Gets the what and extra codes as raw ints and returns a boolean to the player.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnPlayStateListener {
        /**
         * Gets a single flag for play-state changes, unlike the other listeners, which receive the
         * player.
         */
        void onPlayState(boolean playing);
    }
}
