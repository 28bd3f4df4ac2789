/*
 * Sends a heartbeat report every 30 seconds through message 0 on this Handler's own queue. Each
 * delivery records its time, reports the player's current data source and queues the next beat, so
 * the cycle keeps running until onPause or cancel removes the pending message. scheduleNext
 * restarts the cycle after a pause with a shortened first delay.
 */
package com.galdeza.libs.video.video;

import android.os.Handler;
import android.os.Message;

import com.galdeza.libs.util.ProbeUtil;
import com.galdeza.libs.video.video.base.IDataSource;

import java.lang.ref.WeakReference;

/**
 * 打点心跳计时器
 */
class ProbeHandler extends Handler {
    private WeakReference<MediaPlayer> playerRef;
    /**
     * Beat number, sent with the interval as "1_30", "2_30" and so on; nothing here resets it.
     */
    private int probeCount = 1;
    private long pauseTime, lastProbeTime;

    ProbeHandler(MediaPlayer player) {
        this.playerRef = new WeakReference<>(player);
    }

    @Override
    public void handleMessage(Message msg) {
        MediaPlayer player = playerRef.get();
        // A player that was collected while a beat was queued sends no more beats.
        if (player == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                lastProbeTime = System.currentTimeMillis();
                IDataSource dataSource = player.getCurrentDataSource();
                ProbeUtil.probeApp("2001", "2.0", "1001",
                        dataSource == null ? "" : dataSource.getDataSourceId(),
                        dataSource == null ? "" : ProbeUtil.getVideoIdType(dataSource.getDataSourceType()),
                        (probeCount++) + "_" + 30);
                sendEmptyMessageDelayed(0, 30000L);
                break;
        }
    }


    /**
     * 重新开始心跳计时
     */
    public void scheduleNext() {
        removeMessages(0);
        // 延迟的时间要减去暂停前已经过去的时间, 对暂停之前的时间进行补偿
        long delay = 30000L;
        if (pauseTime != 0 && lastProbeTime != 0) {
            long diff = pauseTime - lastProbeTime;
            // A pause 12000 ms after the last beat gives a delay of 18000. The clamp keeps the
            // delay between 0 and 30000: a negative difference gives 30000, and a pause more than
            // 30 s after the beat gives 0.
            delay -= Math.min(Math.max(diff, 0), 30000L);
        }
        sendEmptyMessageDelayed(0, delay);
    }


    /**
     * 记录暂停时间并取消心跳消息
     */
    public void onPause() {
        pauseTime = System.currentTimeMillis();
        removeMessages(0);
    }


    /**
     * 取消心跳消息
     */
    void cancel() {
        removeMessages(0);
    }

}
