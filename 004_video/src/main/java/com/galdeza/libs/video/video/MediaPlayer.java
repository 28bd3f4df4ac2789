/*
 * Wraps a KSYMediaPlayer behind the IMediaPlayer interface and forwards most calls to it
 * unchanged. It adds a playing flag that is pushed to an optional play-state listener, and a probe
 * monitor that is scheduled on start, paused on pause, and cancelled on stop, reset, release,
 * completion and error. It also adds an IDataSource path: authenticate if needed, ask DataLoader
 * for a URL, then feed that URL to the player. Each library listener is created once and
 * dispatches to whichever wrapper listener field is current, so replacing a listener never
 * re-wraps. The last surface and display are kept so they can be reapplied whenever the player
 * gets a new source.
 */
package com.galdeza.libs.video.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galdeza.libs.util.ProbeUtil;
import com.galdeza.libs.util.auth.AuthUtil;
import com.galdeza.libs.util.data.network.Callback;
import com.galdeza.libs.video.data.network.DataLoader;
import com.galdeza.libs.video.video.base.IDataSource;
import com.galdeza.libs.video.video.base.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class MediaPlayer implements IMediaPlayer {

    /**
     * Created once in the constructor and never replaced; every delegating method forwards to this
     * instance.
     */
    private KSYMediaPlayer player;
    /**
     * The last surface and holder passed in, null included, kept so each data-source path can
     * reapply them after a new source is set.
     */
    private Surface surface;
    private SurfaceHolder surfaceHolder;

    /**
     * Set through notifyPlayState, whether or not a play-state listener is set.
     */
    private boolean playing = false;
    /**
     * The logical source set by updateDataSource. It is null after any raw setDataSource overload,
     * and it is read by probeError and by the repeat check in setDataSource(IDataSource).
     */
    private IDataSource dataSource;
    /**
     * Bound to this wrapper in the constructor and driven only by start, pause, stop, reset,
     * release and the completion and error callbacks.
     */
    private ProbeHandler monitor;

    public MediaPlayer(Context context) {
        this.player = new KSYMediaPlayer.Builder(context).build();
        this.monitor = new ProbeHandler(this);
    }
    public static String getVersion() {
        return KSYMediaPlayer.getVersion();
    }
    public static String getVersionDigits() {
        // Splits on an escaped dot, because a bare "." regex matches every character, and joins
        // the parts without separators; for example "x.y.z" gives "xyz".
        StringBuilder digits = new StringBuilder();
        String[] parts = getVersion().split("\\.");
        for(String part:parts) {
            digits.append(part);
        }
        return digits.toString();
    }

    @Override
    public void setSurface(Surface surface) {
        // Stores and forwards in one step. A null surface is stored too, so the reapply steps
        // after a new source then skip it.
        this.player.setSurface(this.surface = surface);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.player.setDisplay(this.surfaceHolder = surfaceHolder);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Clears the logical source so later probes and repeat checks no longer refer to an
        // earlier IDataSource; the probe sent here carries empty id and type.
        updateDataSource(null);
        this.player.setDataSource(context, uri);
        // Reapplies the saved holder and then the saved surface, so when both exist the surface is
        // the last one handed to the player.
        if (null != this.surfaceHolder) {
            this.setDisplay(this.surfaceHolder);
        }
        if (null != this.surface) {
            this.setSurface(this.surface);
        }
        // A raw source does not start playback, so the flag is cleared and any play-state listener
        // is told.
        notifyPlayState(false);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> map) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Same sequence as the Uri overload, with the headers map passed through to the player.
        updateDataSource(null);
        this.player.setDataSource(context, uri, map);
        if (null != this.surfaceHolder) {
            this.setDisplay(this.surfaceHolder);
        }
        if (null != this.surface) {
            this.setSurface(this.surface);
        }
        notifyPlayState(false);
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) throws IOException, IllegalArgumentException, IllegalStateException {
        updateDataSource(null);
        this.player.setDataSource(fileDescriptor);
        if (null != this.surfaceHolder) {
            this.setDisplay(this.surfaceHolder);
        }
        if (null != this.surface) {
            this.setSurface(this.surface);
        }
        notifyPlayState(false);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        updateDataSource(null);
        this.player.setDataSource(path);
        if (null != this.surfaceHolder) {
            this.setDisplay(this.surfaceHolder);
        }
        if (null != this.surface) {
            this.setSurface(this.surface);
        }
        notifyPlayState(false);
    }

    @Override
    public void auth() {
        // Authenticates without loading anything. A positive state goes to the info listener with
        // extra 0, a negative one goes to the error listener, and 0 is ignored; the listener
        // fields are read when the callback fires.
        AuthUtil.auth(new Callback() {
            @Override
            public void onState(int state, String url, Object tag) {
                if (state > 0) {
                    if (null != infoListener) {
                        infoListener.onInfo(MediaPlayer.this,state, 0);
                    }
                } else if (state < 0) {
                    if (null != errorListener) {
                        errorListener.onError(MediaPlayer.this,state, 0);
                    }
                }
            }
        });
    }

    @Override
    public boolean isAuth() {
        return AuthUtil.isValid();
    }

    /**
     * Records the source and sends a probe event. For a null source the id and type arguments are
     * empty strings, so nothing is dereferenced.
     */
    private void updateDataSource(IDataSource dataSource) {
        this.dataSource = dataSource;
        ProbeUtil.probeApp("2001", "2.0", "1400", null==dataSource?"":dataSource.getDataSourceId(), null==dataSource?"":ProbeUtil.getVideoIdType(dataSource.getDataSourceType()),null);
    }

    /**
     * Package-private so SwitchVideoView can report failures of its background player. It sends
     * the same id and type fields as updateDataSource, a different event code, and an error text
     * built from tag, message and an exception that may be null.
     */
    void probeError(String tag, String message, Exception exception) {
        ProbeUtil.probeApp("2001", "2.0", "1000", null==dataSource?"":dataSource.getDataSourceId(), null==dataSource?"":ProbeUtil.getVideoIdType(dataSource.getDataSourceType()), ProbeUtil.getErrorMessage(tag, message, exception));
    }

    @Override
    public void setDataSource(final IDataSource dataSource) {
        // Both keys are built before updateDataSource overwrites this.dataSource, so oldSource
        // really describes the previous source. Example: id "a", rate "hd", type "v" after the
        // same source gives "ahdv" twice, so samePlay is true.
        final String oldSource = buildSourceKey(this.dataSource);
        final String newSource = buildSourceKey(dataSource);

        updateDataSource(dataSource);
        // With valid auth, loading starts at once. Otherwise it waits for a positive auth
        // callback, which is first reported as info; a negative state only reaches the error
        // listener.
        if (AuthUtil.isValid()) {
            loadAndPlay(dataSource,newSource.equals(oldSource));
        } else {
            AuthUtil.auth(new Callback() {
                @Override
                public void onState(int state, String url, Object tag) {
                    if (state > 0) {
                        if (null != infoListener) {
                            infoListener.onInfo(MediaPlayer.this,state, 0);
                        }
                        loadAndPlay(dataSource,newSource.equals(oldSource));
                    } else if (state < 0) {
                        if (null != errorListener) {
                            errorListener.onError(MediaPlayer.this, state, 0);
                        }
                    }
                }
            });
        }
    }

    // Joins id, rate and type so a repeated source can be detected.
    private String buildSourceKey(IDataSource source) {
        // A null source and null parts add nothing, so a null source gives "". Parts are
        // concatenated with no separator, so only the joined text is compared.
        String key = "";
        for(String part:null==source?(new String[0]):new String[]{source.getDataSourceId(),source.getDataSourceRate(),source.getDataSourceType()}) {
            if (null != part) key += part;
        }
        return key;
    }

    /**
     * samePlay goes to DataLoader unchanged. On a positive state the returned URL replaces the
     * current source and async preparation begins; nothing here calls start. Any exception in that
     * sequence is probed and reported as error -6003. Negative states are forwarded to the error
     * listener, and 0 is ignored.
     */
    private void loadAndPlay(final IDataSource dataSource, boolean samePlay) {
        DataLoader.loadVideoUrl(dataSource.getDataSourceId(), dataSource.getDataSourceRate(),dataSource.getDataSourceType(),samePlay,new Callback() {
            @Override
            public void onState(int state, final String url, Object tag) {
                if (state > 0) {
                    try {
                        // Clears the previous source and cancels the monitor before the new URL is
                        // set.
                        reset();

                        notifyPlayState(false);

                        player.setDataSource(url);
                        prepareAsync();

                        // Here display and surface are reattached after prepareAsync, whereas the
                        // raw overloads reattach them before any prepare.
                        if (null != surfaceHolder) {
                            setDisplay(surfaceHolder);
                        }
                        if (null != surface) {
                            setSurface(surface);
                        }
                        if (null != infoListener) {
                            infoListener.onInfo(MediaPlayer.this,state, 0);
                        }
                    } catch (Exception e) {
                        probeError("播放", "视频操作错误", e);
                        if (null != errorListener) {
                            errorListener.onError(MediaPlayer.this,-6003, 0);
                        }
                    }
                } else if (state < 0) {
                    if (null != errorListener) {
                        errorListener.onError(MediaPlayer.this,state, 0);
                    }
                }
            }
        });
    }

    @Override
    public String getDataSource() {
        // Returns the player's own source string; after loadAndPlay this is the loaded URL, not
        // the IDataSource id.
        return this.player.getDataSource();
    }

    /**
     * The IDataSource last given to setDataSource(IDataSource), or null after a raw overload.
     */
    public IDataSource getCurrentDataSource() {
        return this.dataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        this.player.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        this.player.start();
        // Runs only if the player's start returns, so an IllegalStateException leaves both the
        // flag and the monitor untouched.
        notifyPlayState(true);
        if (null != this.monitor) {
            this.monitor.scheduleNext();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        this.player.stop();
        notifyPlayState(false);
        if (null != this.monitor) {
            this.monitor.cancel();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        this.player.pause();
        notifyPlayState(false);
        if (null != this.monitor) {
            // The monitor is told about the pause rather than cancelled as in stop.
            this.monitor.onPause();
        }
    }

    @Override
    public int getVideoSarNum() {
        return this.player.getVideoSarNum();
    }

    @Override
    public int getVideoSarDen() {
        return this.player.getVideoSarDen();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean on) {
        this.player.setScreenOnWhilePlaying(on);
    }

    @Override
    public int getVideoWidth() {
        return this.player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return this.player.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        // Asks the player directly, so it can differ from getPlayState, whose flag changes only
        // through this wrapper's calls and its completion and error callbacks.
        return this.player.isPlaying();
    }


    @Override
    public boolean getPlayState() {
        return this.playing;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        this.player.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return this.player.getDuration();
    }

    @Override
    public void release() {
        // The static cancelAll takes no reference to this wrapper and runs before the player is
        // released.
        DataLoader.cancelAll();
        this.player.release();
        notifyPlayState(false);
        if (null != this.monitor) {
            this.monitor.cancel();
        }
    }

    @Override
    public void reset() {
        this.player.reset();
        notifyPlayState(false);
        if (null != this.monitor) {
            this.monitor.cancel();
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public int getAudioSessionId() {
        return this.player.getAudioSessionId();
    }

    /**
     * Current targets of the library adapters below. Any may be null, in which case that event is
     * dropped, or reported as unhandled for error and info.
     */
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnPlayStateListener playStateListener;


    /**
     * Adapters installed on the player. Each is built on the first matching set call and reused
     * afterwards, so later set calls only swap the wrapper field it reads.
     */
    private com.ksyun.media.player.IMediaPlayer.OnPreparedListener ksyPreparedListener;
    private com.ksyun.media.player.IMediaPlayer.OnCompletionListener ksyCompletionListener;
    private com.ksyun.media.player.IMediaPlayer.OnBufferingUpdateListener ksyBufferingUpdateListener;
    private com.ksyun.media.player.IMediaPlayer.OnSeekCompleteListener ksySeekCompleteListener;
    private com.ksyun.media.player.IMediaPlayer.OnVideoSizeChangedListener ksyVideoSizeChangedListener;
    private com.ksyun.media.player.IMediaPlayer.OnErrorListener ksyErrorListener;
    private com.ksyun.media.player.IMediaPlayer.OnInfoListener ksyInfoListener;

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
        // Because the adapter is reused, setting a null listener leaves the adapter installed, and
        // it then does nothing.
        this.ksyPreparedListener = (null != this.ksyPreparedListener) ? this.ksyPreparedListener :new com.ksyun.media.player.IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(com.ksyun.media.player.IMediaPlayer mp) {
                if (null != preparedListener) {
                    preparedListener.onPrepared(MediaPlayer.this);
                }
            }
        };
        this.player.setOnPreparedListener(this.ksyPreparedListener);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
        this.ksyCompletionListener = (null != this.ksyCompletionListener) ? this.ksyCompletionListener : new com.ksyun.media.player.IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(com.ksyun.media.player.IMediaPlayer mp) {
                // The flag is cleared before the user's callback runs, so getPlayState already
                // returns false inside it.
                notifyPlayState(false);
                if (null != completionListener) {
                    completionListener.onCompletion(MediaPlayer.this);
                }
                if (null != monitor) {
                    monitor.cancel();
                }
            }
        };
        this.player.setOnCompletionListener(this.ksyCompletionListener);
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
        this.ksyBufferingUpdateListener = (null != this.ksyBufferingUpdateListener) ? this.ksyBufferingUpdateListener : new com.ksyun.media.player.IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(com.ksyun.media.player.IMediaPlayer mp, int percent) {
                if (null != bufferingUpdateListener) {
                    bufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, percent);
                }
            }
        };
        this.player.setOnBufferingUpdateListener(this.ksyBufferingUpdateListener);
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
        this.ksySeekCompleteListener = (null != this.ksySeekCompleteListener) ? this.ksySeekCompleteListener : new com.ksyun.media.player.IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(com.ksyun.media.player.IMediaPlayer mp) {
                if (null != seekCompleteListener) {
                    seekCompleteListener.onSeekComplete(MediaPlayer.this);
                }
            }
        };
        this.player.setOnSeekCompleteListener(this.ksySeekCompleteListener);
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
        this.ksyVideoSizeChangedListener = (null != this.ksyVideoSizeChangedListener) ? this.ksyVideoSizeChangedListener : new com.ksyun.media.player.IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(com.ksyun.media.player.IMediaPlayer mp, int width, int height,int sarNum, int sarDen) {
                if (null != videoSizeChangedListener) {
                    videoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, width, height, sarNum, sarDen);
                }
            }
        };
        this.player.setOnVideoSizeChangedListener(this.ksyVideoSizeChangedListener);
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
        this.ksyErrorListener = (null != this.ksyErrorListener) ? this.ksyErrorListener : new com.ksyun.media.player.IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(com.ksyun.media.player.IMediaPlayer mp, int what, int extra) {
                // Every player error is probed with the message "what_extra", for example what 1
                // and extra 2 give "1_2". The flag is cleared and the monitor cancelled even when
                // no error listener is set, in which case false is returned.
                probeError("播放", what + "_" + extra, null);
                notifyPlayState(false);
                if (null != monitor) {
                    monitor.cancel();
                }
                return null != errorListener && errorListener.onError(MediaPlayer.this, what, extra);
            }
        };
        this.player.setOnErrorListener(this.ksyErrorListener);
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
        this.ksyInfoListener = (null!= this.ksyInfoListener) ? this.ksyInfoListener : new com.ksyun.media.player.IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(com.ksyun.media.player.IMediaPlayer mp, int what, int extra) {
                // Returns false when no info listener is set, reporting the info as unhandled.
                return null != infoListener &&  infoListener.onInfo(MediaPlayer.this,what, extra);
            }
        };
        this.player.setOnInfoListener(this.ksyInfoListener);
    }

    /**
     * The only writer of the playing flag. The listener is called on every call, even if the value
     * did not change.
     */
    private void notifyPlayState(boolean playing) {
        this.playing = playing;
        if (null != this.playStateListener) {
            this.playStateListener.onPlayState(playing);
        }
    }

    @Override
    public void setOnPlayStateListener(IMediaPlayer.OnPlayStateListener listener) {
        this.playStateListener = listener;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        this.player.setAudioStreamType(streamtype);
    }

    @Override
    public void setLooping(boolean looping) {
        this.player.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return this.player.isLooping();
    }


    @Override
    public void setTimeout(int preparetimeout, int readtimeout) {
        // Non-positive timeouts are raised to 1; for example (0, 30) is passed as (1, 30).
        this.player.setTimeout((preparetimeout>0)?preparetimeout:1, (readtimeout>0)?readtimeout:1);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        this.player.setVideoScalingMode(mode);
    }

    @Override
    public void reload(String url, boolean flush) {
        this.player.reload(url, flush);
        // Marks the state as not playing after a reload, while the monitor is left as it was.
        notifyPlayState(false);
    }

    @Override
    public void setBufferTimeMax(float second) {
        this.player.setBufferTimeMax(second);
    }

    @Override
    public Bitmap getScreenShot() {
        return this.player.getScreenShot();
    }

    @Override
    public boolean setRotateDegree(int degree) {
        return this.player.setRotateDegree(degree);
    }

    @Override
    public long getDecodedDataSize() {
        return this.player.getDecodedDataSize();
    }

    @Override
    public void setPlayerMute(int state) {
        this.player.setPlayerMute(state);
    }

    @Override
    public boolean setMirror(boolean on) {
        return this.player.setMirror(on);
    }
}
