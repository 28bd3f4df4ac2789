/*
 * Adds to VideoView a second player that prepares the next video while the current one keeps
 * playing. Each switchVideo call cancels pending auth and loads, releases an earlier background
 * player unless it is the active one, and builds a fresh MediaPlayer that has only prepared and
 * error listeners. Once prepared, that player is paused and announced through the switch-prepared
 * listener. switchVideoStart then gives it the surface, detaches and releases the old active
 * player, installs the view's internal listeners on the new one and starts it.
 */
package com.galdeza.libs.video.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;

import com.galdeza.libs.util.auth.AuthUtil;
import com.galdeza.libs.video.data.network.DataLoader;
import com.galdeza.libs.video.video.base.IDataSource;
import com.galdeza.libs.video.video.base.IMediaPlayer;
import com.galdeza.libs.video.video.base.ISwitchVideoView;

import java.io.FileDescriptor;
import java.util.Map;

public class SwitchVideoView extends VideoView implements ISwitchVideoView {
    public SwitchVideoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SwitchVideoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Null until the first switchVideo with a non-null argument; after switchVideoStart it refers
     * to the same object as mediaPlayer.
     */
    private MediaPlayer mediaPlayer2;
    private OnSwitchVideoPreparedListener switchPreparedListener;
    private OnSwitchVideoErrorListener switchErrorListener;

    @Override
    public void switchVideo(Context context, Uri uri) {
        try {
            // A null argument does nothing and keeps any earlier background player. Failures in
            // setDataSource or prepareAsync are probed and reported as -6003 through the
            // switch-error path only.
            if (null != uri) {
                resetPlayer();
                mediaPlayer2.setDataSource(context, uri);
                mediaPlayer2.prepareAsync();
            }
        } catch (Exception ex) {
            mediaPlayer2.probeError("播放", "视频操作错误", ex);
            if (null != internalErrorListener2) {
                internalErrorListener2.onError(mediaPlayer2, -6003, 0);
            }
        }
    }

    @Override
    public void switchVideo(Context context, Uri uri, Map<String, String> headers) {
        try {
            // Both uri and headers must be non-null; otherwise the call is ignored.
            if (null != uri && null != headers) {
                resetPlayer();
                mediaPlayer2.setDataSource(context, uri, headers);
                mediaPlayer2.prepareAsync();
            }
        } catch (Exception ex) {
            mediaPlayer2.probeError("播放", "视频操作错误", ex);
            if (null != internalErrorListener2) {
                internalErrorListener2.onError(mediaPlayer2, -6003, 0);
            }
        }
    }

    @Override
    public void switchVideo(FileDescriptor fileDescriptor) {
        try {
            if (null != fileDescriptor) {
                resetPlayer();
                mediaPlayer2.setDataSource(fileDescriptor);
                mediaPlayer2.prepareAsync();
            }
        } catch (Exception ex) {
            mediaPlayer2.probeError("播放", "视频操作错误", ex);
            if (null != internalErrorListener2) {
                internalErrorListener2.onError(mediaPlayer2, -6003, 0);
            }
        }
    }

    @Override
    public void switchVideo(String path) {
        try {
            if (null != path) {
                resetPlayer();
                mediaPlayer2.setDataSource(path);
                mediaPlayer2.prepareAsync();
            }
        } catch (Exception ex) {
            mediaPlayer2.probeError("播放", "视频操作错误", ex);
            if (null != internalErrorListener2) {
                internalErrorListener2.onError(mediaPlayer2, -6003, 0);
            }
        }
    }

    @Override
    public void switchVideo(final IDataSource dataSource) {
        // No prepareAsync here: this MediaPlayer overload authenticates and loads asynchronously,
        // calls prepareAsync once a URL arrives, and reports its failures to the error listener
        // set in resetPlayer.
        if (null != dataSource) {
            resetPlayer();
            mediaPlayer2.setDataSource(dataSource);
        }
    }

    private void resetPlayer() {
        AuthUtil.cancel();
        DataLoader.cancelAll();
        // MediaPlayer does not override equals, so this is an identity check; it keeps the active
        // player from being released when the last switch made both fields the same object.
        if (null != mediaPlayer2 && !mediaPlayer2.equals(mediaPlayer)) {
            mediaPlayer2.release();
        }
        // Uses the inherited context. Only prepared and error listeners are attached, so the
        // background player's other events are not seen until it is switched in.
        mediaPlayer2 = new MediaPlayer(context);
        mediaPlayer2.setOnPreparedListener(internalPreparedListener2);
        mediaPlayer2.setOnErrorListener(internalErrorListener2);
    }



    private IMediaPlayer.OnPreparedListener internalPreparedListener2 = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            // Pauses the player as soon as it is prepared; playback begins only with the start
            // call in switchVideoStart.
            mediaPlayer.pause();
            if (null != switchPreparedListener) {
                switchPreparedListener.onSwitchVideoPrepared(mediaPlayer);
            }
        }
    };

    private IMediaPlayer.OnErrorListener internalErrorListener2 = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
            if (null != switchErrorListener) {
                switchErrorListener.onSwitchVideoError(mediaPlayer, what, extra);
            }
            // Always returns false, reporting the error to the player as unhandled.
            return false;
        }
    };


    public void setOnSwitchVideoPreparedListener(OnSwitchVideoPreparedListener listener) {
        this.switchPreparedListener = listener;
    }

    public void setOnSwitchVideoErrorListener(OnSwitchVideoErrorListener listener) {
        this.switchErrorListener = listener;
    }

    @Override
    public void switchVideoStart() {
        // Does nothing without a background player or when it is already active. The surface from
        // the inherited surfaceTexture is attached before the old player is released.
        if (null != mediaPlayer2 && !mediaPlayer2.equals(mediaPlayer)) {
            if (null != surfaceTexture) {
                mediaPlayer2.setSurface(new Surface(surfaceTexture));
            }

            // Every view listener is cleared from the old player before its release, so none stays
            // attached to it.
            mediaPlayer.setDisplay(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnPlayStateListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.release();

            mediaPlayer = mediaPlayer2;

            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            mediaPlayer.setOnPlayStateListener(internalPlayStateListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);

            mediaPlayer.start();

            // The view's stored scaling mode is applied only after the new player has started.
            setVideoScalingMode(scalingMode);
        }
    }


    @Override
    public IMediaPlayer getSwitchMediaPlayer() {
        return mediaPlayer2;
    }

    @Override
    public void releaseSwitchVideo() {
        // After a switch this field still refers to the active player, which is not released.
        if (null != mediaPlayer2) {
            // The field is cleared either way, so a later switchVideoStart does nothing until
            // switchVideo runs again.
            if (!mediaPlayer2.equals(mediaPlayer)) mediaPlayer2.release();
            mediaPlayer2 = null;
        }
    }
}
