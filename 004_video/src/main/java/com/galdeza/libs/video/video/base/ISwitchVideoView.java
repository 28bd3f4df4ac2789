/*
 * Adds a second player to a video view. The switchVideo overloads mirror setDataSource's source
 * kinds but load into that player, getSwitchMediaPlayer exposes it, and releaseSwitchVideo lets it
 * go. Its own prepared and error listener types report events from that player.
 */
package com.galdeza.libs.video.video.base;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * A video view that prepares the next video on a second player, held paused, while the current one
 * plays; switchVideoStart swaps it in.
 */
public interface ISwitchVideoView extends IVideoView {

    void switchVideo(Context context, Uri uri);

    void switchVideo(Context context, Uri uri, Map<String, String> headers);

    void switchVideo(FileDescriptor fileDescriptor);

    void switchVideo(String path);

    void switchVideo(IDataSource dataSource);

    /**
     * Meant to be called after the switch player is prepared, to swap it into view.
     */
    void switchVideoStart();

    IMediaPlayer getSwitchMediaPlayer();

    void releaseSwitchVideo();

    interface OnSwitchVideoPreparedListener {
        void onSwitchVideoPrepared(IMediaPlayer mp);
    }

    interface OnSwitchVideoErrorListener {
        void onSwitchVideoError(IMediaPlayer mp, int what, int extra);
    }
}
