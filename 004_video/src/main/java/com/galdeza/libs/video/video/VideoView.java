/*
 * Plays video on a TextureView by creating a MediaPlayer in its constructor and giving it a
 * Surface built on the view's SurfaceTexture. Most IVideoView calls are forwarded to that player
 * and turn into no-ops, or return 0, false or null, once release() has cleared it. Player
 * callbacks reach internal listeners first. These keep the stored video size and the scaling
 * transform current, then hand off to whatever listener the caller set. The transform is
 * recomputed when the player prepares, the video size changes, the surface appears or resizes, or
 * the scaling mode is set.
 */
package com.galdeza.libs.video.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.galdeza.libs.video.video.base.IDataSource;
import com.galdeza.libs.video.video.base.IMediaPlayer;
import com.galdeza.libs.video.video.base.IVideoView;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * Video视频播放视图
 */

public class VideoView extends TextureView implements TextureView.SurfaceTextureListener, IVideoView {

    /**
     * Kept from the constructor and given to the player when it is created.
     */
    protected Context context;
    protected MediaPlayer mediaPlayer;

    /**
     * 1 fits the whole picture inside the view and 2 fills the view and crops; any other value
     * leaves the fit factor at 1 in applyScaling.
     */
    protected int scalingMode = 1;

    /**
     * Size hints for onMeasure; 0 until the player has prepared or reported a size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Held across callbacks; while it is set, onSurfaceTextureDestroyed returns false so the view
     * does not release it.
     */
    protected SurfaceTexture surfaceTexture;
    /**
     * The Surface last handed to the player, released when a newer one replaces it.
     */
    private Surface surface;

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The three-argument constructor does all setup, so both constructors leave the view with a
     * player and its listeners ready.
     */
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public String getVersion() {
        return MediaPlayer.getVersionDigits();
    }

    private void init(Context context) {
        this.context = context;
        setSurfaceTextureListener(this);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // The internal listener fields are assigned by their initializers right after super(),
        // before this method runs from the constructor, so none of the registrations below passes
        // null.
        mediaPlayer = new MediaPlayer(this.context);

        mediaPlayer.setOnPreparedListener(internalPreparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
        mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
        mediaPlayer.setOnPlayStateListener(internalPlayStateListener);
        mediaPlayer.setOnCompletionListener(internalCompletionListener);
        mediaPlayer.setOnErrorListener(internalErrorListener);
        mediaPlayer.setOnInfoListener(internalInfoListener);
        mediaPlayer.setOnSeekCompleteListener(internalSeekCompleteListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the parent leaves a dimension UNSPECIFIED;
        // under AT_MOST or EXACTLY the spec size wins, so the video size affects measuring only in
        // that case.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void setVideoScalingMode(int scalingMode) {
        // Stored first so the mode survives to later surface or size callbacks that reapply it.
        this.scalingMode = scalingMode;
        // The SAR arguments are passed as den then num, matching applyScaling's parameter order.
        // After release() only the mode is kept.
        if (null != mediaPlayer) {
            applyScaling(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), mediaPlayer.getVideoSarDen(), mediaPlayer.getVideoSarNum(), this.scalingMode);
        }
    }

    @Override
    public int getVideoScalingMode() {
        return scalingMode;
    }

    private void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * TextureView stretches each frame to the view, so scaleX and scaleY first undo that stretch
     * to the video's own pixel size, and scale then fits or fills. Example: a 1080x1920 view and a
     * 1920x1080 video give scaleX 1.78 and scaleY 0.5625. Mode 1 picks scale 0.5625, so the final
     * factors are 1.0 and 0.316 and the picture spans the full width and 607 px of height. Mode 2
     * picks 1.78, giving 3.16 and 1.0, so the full height is used and the sides are cropped.
     */
    private void applyScaling(int displayWidth, int displayHeight, int sarDen, int sarNum, int scalingMode) {
        // A zero video size, as before preparation, leaves the current transform as it is.
        if (displayWidth != 0 && displayHeight != 0) {
            int videoWidth = displayWidth;
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            // Scaling about the view centre keeps the picture centred whether it is shrunk or
            // enlarged.
            int pivotPointX = (int) (viewWidth / 2.0F);
            int pivotPointY = (int) (viewHeight / 2.0F);
            float scaleX = displayWidth / viewWidth;
            float scaleY = displayHeight / viewHeight;
            // Integer math applies the SAR. A width of 720 with num 4 and den 3 gives 960. The
            // adjusted width only affects the choice of scale, not scaleX.
            if (sarDen > 0 && sarNum > 0) {
                videoWidth = displayWidth * sarNum / sarDen;
            }
            float scale = 1.0F;
            // 1: 完整显示在视图内; 2: 铺满视图
            switch (scalingMode) {
                case 1:
                    scale = Math.min(viewWidth / videoWidth, viewHeight / displayHeight);
                    break;
                case 2:
                    scale = Math.max(viewWidth / videoWidth, viewHeight / displayHeight);
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleX * scale, scaleY * scale, pivotPointX, pivotPointY);
            matrix.postRotate(0, pivotPointX, pivotPointY);
            // Affects only the texture content; the view's own bounds and measurement are
            // unchanged.
            this.setTransform(matrix);
        }
    }

    @Override
    public void auth() {
        if (mediaPlayer != null) {
            mediaPlayer.auth();
        }
    }

    @Override
    public boolean isAuth() {
        return mediaPlayer != null && mediaPlayer.isAuth();
    }

    protected IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(IMediaPlayer mp) {

            // The player is paused before size and scaling are set up. The caller's listener runs
            // last, once the new size, transform and layout request are in place.
            VideoView.this.pause();

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            setVideoSize(videoWidth, videoHeight);
            setVideoScalingMode(scalingMode);
            // Triggers onMeasure again, so layouts that leave a dimension unspecified see the new
            // size.
            VideoView.this.requestLayout();

            if (null != preparedListener) {
                preparedListener.onPrepared(mp);
            }
        }
    };
    protected IMediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // This acts once a size is stored or reported, so a stream that had no size yet at
            // onPrepared gets it here. The caller's listener is called either way.
            if (videoWidth > 0 && videoHeight > 0 || width > 0 && height > 0) {
                if (width != videoWidth || height != videoHeight) {
                    // The stored size is read back from the player, not copied from the callback
                    // arguments.
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();

                    setVideoSize(videoWidth, videoHeight);
                    setVideoScalingMode(scalingMode);

                    VideoView.this.requestLayout();
                }
            }

            if (null != videoSizeChangedListener) {
                videoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        }
    };
    /**
     * This listener and those below only pass the callback on to the caller's listener when one is
     * set.
     */
    protected IMediaPlayer.OnBufferingUpdateListener internalBufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (null != bufferingUpdateListener) {
                bufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };
    protected IMediaPlayer.OnSeekCompleteListener internalSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (null != seekCompleteListener) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };
    protected IMediaPlayer.OnCompletionListener internalCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            if (null != completionListener) {
                completionListener.onCompletion(mp);
            }
        }
    };
    protected IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Returns false when the caller has set no error listener.
            return null != errorListener && errorListener.onError(mp, what, extra);
        }
    };
    protected IMediaPlayer.OnPlayStateListener internalPlayStateListener = new IMediaPlayer.OnPlayStateListener() {
        @Override
        public void onPlayState(boolean playing) {
            if (null != playStateListener) {
                playStateListener.onPlayState(playing);
            }
        }
    };
    protected IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns false when the caller has set no info listener.
            return null != infoListener && infoListener.onInfo(mp, what, extra);
        }
    };

    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void setDataSource(final Context context, final Uri uri) {
        setDataSource(context, uri, null);
    }

    /**
     * Resets first so any earlier source is dropped, then starts asynchronous preparation, whose
     * end arrives at internalPreparedListener. A failure in any of the three steps is logged
     * through probeError and passed to the caller's error listener as what -6003, extra 0; it is
     * not rethrown.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (null == mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            mediaPlayer.probeError("播放", "视频操作错误", e);
            if (null != errorListener) {
                errorListener.onError(mediaPlayer, -6003, 0);
            }
        }
    }

    @Override
    public void setDataSource(final FileDescriptor descriptor) {
        if (null == mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(descriptor);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            mediaPlayer.probeError("播放", "视频操作错误", e);
            if (null != errorListener) {
                errorListener.onError(mediaPlayer, -6003, 0);
            }
        }
    }

    @Override
    public void setDataSource(String source) {
        if (null == mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            mediaPlayer.probeError("播放", "视频操作错误", e);
            if (null != errorListener) {
                errorListener.onError(mediaPlayer, -6003, 0);
            }
        }
    }

    @Override
    public void setDataSource(IDataSource source) {
        if (null != mediaPlayer) {
            mediaPlayer.setDataSource(source);
        }
    }

    @Override
    public String getDataSource() {
        return mediaPlayer == null ? null : mediaPlayer.getDataSource();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (null != mediaPlayer) {
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        if (null != mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (null != mediaPlayer) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (null != mediaPlayer) {
            mediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public int getVideoWidth() {
        // Read from the player, not from the size fields onMeasure uses; 0 after release.
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
    }

    @Override
    public void setBufferTimeMax(float bufferTimeMax) {
        if (null != mediaPlayer) {
            mediaPlayer.setBufferTimeMax(bufferTimeMax);
        }
    }

    @Override
    public void setTimeout(int connectTimeout, int readTimeout) {
        if (null != mediaPlayer) {
            mediaPlayer.setTimeout(connectTimeout, readTimeout);
        }
    }

    @Override
    public void reload(String url, boolean flushBuffer) {
        if (null != mediaPlayer) {
            mediaPlayer.reload(url, flushBuffer);
        }
    }

    @Override
    public Bitmap getScreenShot() {
        return mediaPlayer == null ? null : mediaPlayer.getScreenShot();
    }

    @Override
    public boolean setRotateDegree(int degree) {
        // False after release, otherwise whatever the player returns.
        return mediaPlayer != null && mediaPlayer.setRotateDegree(degree);
    }

    @Override
    public void setPlayerMute(int mute) {
        if (null != mediaPlayer) {
            mediaPlayer.setPlayerMute(mute);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public boolean getPlayState() {
        return mediaPlayer != null && mediaPlayer.getPlayState();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (null != mediaPlayer) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            // Nulling the field turns every later call on this view into a no-op or a default
            // value. No new player is made, since init runs only from the constructor.
            mediaPlayer = null;
        }
    }

    @Override
    public void reset() {
        if (null != mediaPlayer) {
            // Keeps the same player object, unlike release().
            mediaPlayer.reset();
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (null != mediaPlayer) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (null != mediaPlayer) {
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer != null && mediaPlayer.isLooping();
    }

    @Override
    public long getDecodedDataSize() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDecodedDataSize();
    }

    /**
     * Caller listeners, one per kind; each setter replaces the previous one, and null turns that
     * forwarding off.
     */
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnPlayStateListener playStateListener;

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnPlayStateListener(IMediaPlayer.OnPlayStateListener listener) {
        playStateListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A texture already held is released and replaced by the new one; on the first arrival
        // nothing is held, and the next check stores it.
        if (null != this.surfaceTexture) {
            this.surfaceTexture.release();
            this.surfaceTexture = surface;
        }

        if (null == this.surfaceTexture) {
            this.surfaceTexture = surface;
        }
        // With no player, as after release(), the texture is still kept but no Surface is built.
        if (null != mediaPlayer) {
            // A new Surface wraps the held texture every time one becomes available; the one
            // made before is released.
            if (null != this.surface) {
                this.surface.release();
            }
            mediaPlayer.setSurface(this.surface = new Surface(this.surfaceTexture));
        }
        // The view now has its size, so the transform is recomputed against it.
        setVideoScalingMode(scalingMode);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The fit factor depends on the view size, so a resize recomputes the transform.
        setVideoScalingMode(scalingMode);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Once onSurfaceTextureAvailable has stored a texture, this returns false, which under the
        // TextureView contract leaves releasing it to this class. The field keeps it, and it is
        // released at the next availability.
        return null == this.surfaceTexture;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
