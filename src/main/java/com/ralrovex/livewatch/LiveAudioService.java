/*
 * Keeps live playback running in the background: onCreate registers a low-importance notification
 * channel on API 26+ and takes a partial wake lock, onStartCommand promotes the service to
 * foreground with the ongoing notification from buildNoti, and onDestroy releases the lock. The
 * channel is created in onCreate so it exists before startForeground posts on that channel id.
 */
package com.ralrovex.livewatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 前台服务：发出一个“直播保活中”的常驻通知，
 * 并持有部分唤醒锁，让 App 最小化/锁屏后直播仍继续。
 */
public class LiveAudioService extends Service {

    private static final String CH_ID = "ralrovex_live_audio";
    private static final int NOTI_ID = 101;

    private PowerManager.WakeLock wake = null;   // 部分唤醒锁：保音频跑得动、屏锁也不掉

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "直播声音", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("伊浩直播助手的直播保活");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        try {    // 初始化顺手拿一把锁，屏幕熄灭后 CPU 也不休眠、播放控制/网络不断
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralrovex:keep");
            // Not reference-counted, so the single release in onDestroy frees the lock however
            // often acquire ran.
            wake.setReferenceCounted(false);
            wake.acquire();
        } catch (Throwable ignore) { wake = null; }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start reposts under the same NOTI_ID, so repeated starts update one notification
        // instead of stacking new ones.
        try { startForeground(NOTI_ID, buildNoti()); } catch (Throwable ignore) {}
        return START_STICKY;   // 被系统回收后尽量自动拉起，保直播不断
    }

    private Notification buildNoti() {
        // The channel-id builder exists only on API 26+, matching the channel created in onCreate.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CH_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle("伊浩直播")
         .setContentText("直播保活中（最小化、锁屏都不断）")
         .setOngoing(true);
        return b.build();
    }

    @Override
    public void onDestroy() {
        // wake is null if setup in onCreate threw, and isHeld skips releasing a lock that is no
        // longer held.
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
