/*
 * Runs one app-wide alarm at a time, kept in static fields: a looping alarm sound, a repeating
 * vibration, a spoken announcement and an ongoing full-screen notification, plus a direct activity
 * launch when overlays are allowed. Every start first calls stop, then builds all outputs and
 * schedules a main-thread task that re-speaks and reposts the notification until the alarm stops
 * itself. When MonitorService or AlwaysOnService is running, the alarm posts into Notif.SLOT_ID,
 * and stop restores that service's notification instead of cancelling it. A partial wake lock is
 * held from start until stop.
 */
package com.zenvomex.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

public class AlarmEngine {

    /**
     * Notification id used when no running service lends its slot.
     */
    public static final int NOTIF_ID = 2001;

    /**
     * Cleared first in stop, so a pending repeat run sees false and returns without rescheduling.
     */
    private static volatile boolean active = false;

    /**
     * Set to the slot the alarm notification was last posted under, and reset to NOTIF_ID by stop.
     */
    private static volatile int liveSlotId = NOTIF_ID;

    /**
     * Last built alarm notification; currentForegroundNotification hands it out only while active.
     */
    private static volatile Notification lastAlarmNotification;

    /**
     * Zero means the alarm owns NOTIF_ID; any other value is a service slot that stop must hand
     * back through restoreSlot.
     */
    private static volatile int borrowedSlotId = 0;

    private static volatile boolean followMode = false;

    public static boolean isActive() { return active; }

    public static boolean isFollowMode() { return followMode; }

    private static MediaPlayer player;
    private static TextToSpeech tts;
    private static Vibrator vibrator;
    private static Handler handler;
    private static Runnable repeatTask;
    private static int repeatCount = 0;
    private static PowerManager.WakeLock alarmLock;

    /**
     * Spacing in milliseconds between repeated announcements.
     */
    private static final long REPEAT_MS = 20000; 

    private static final int MAX_REPEATS = 9;

    /**
     * Exceptions are swallowed, so the alarm still runs if the lock cannot be taken.
     */
    private static void acquireAlarmLock(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (alarmLock == null) {
                alarmLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvomex:alarm");
                // Not reference-counted, so one release frees the lock however many times it was
                // acquired.
                alarmLock.setReferenceCounted(false);
            }
            if (!alarmLock.isHeld()) alarmLock.acquire();
        } catch (Exception ignored) {}
    }

    private static void releaseAlarmLock() {
        try {
            if (alarmLock != null && alarmLock.isHeld()) alarmLock.release();
        } catch (Exception ignored) {}
        // Nulled so the next start creates a fresh lock.
        alarmLock = null;
    }

    public static Notification currentForegroundNotification(Context ctx) {
        if (!active) return null;
        return lastAlarmNotification;
    }

    /**
     * Arrival alarm; follow mode stays false.
     */
    public static synchronized void start(Context context, Route route) {
        start(context, route, false);
    }

    /**
     * Same alarm, but with the follow-mode prompt, notification text and action label.
     */
    public static synchronized void startFollow(Context context, Route route) {
        start(context, route, true);
    }

    private static synchronized void start(Context context, Route route, boolean follow) {
        // The application context keeps these static fields from holding a shorter-lived context.
        final Context ctx = context.getApplicationContext();
        // Tears down any earlier alarm's player, vibration, speech and slot. Because stop clears
        // followMode, the flag is set after this call.
        stop(ctx);
        followMode = follow;
        Notif.ensureChannels(ctx);
        active = true;
        acquireAlarmLock(ctx);
        // Main-looper handler, so repeat runs happen on the main thread.
        handler = new Handler(Looper.getMainLooper());

        // A running foreground service lends its notification slot to the alarm
        int slot = slotId();
        // Example: with MonitorService running, slotId returns Notif.SLOT_ID, which is recorded
        // here; with no service running it returns 2001, and 0 is recorded.
        borrowedSlotId = (slot == NOTIF_ID) ? 0 : slot;
        liveSlotId = slot;

        try {
            // Falls back from the alarm sound to the ringtone, then to the notification sound. If
            // all are null, the alarm continues without sound.
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null) {
                player = new MediaPlayer();
                try {
                    // Plays on the alarm stream, so the alarm volume applies.
                    player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    player.setDataSource(ctx, sound);
                    player.setLooping(true);
                    player.prepare();
                    player.start();
                } catch (Exception inner) {
                    // A player that failed to prepare is released and dropped, so stop never
                    // touches it.
                    try { player.release(); } catch (Exception ignored) {}
                    player = null;
                }
            }
        } catch (Exception ignored) {
            player = null;
        }

        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waveform starts off then on: 0 off, 600 on, 400 off, 600 on, 400 off, 1200 on.
                // Repeat index 0 loops the 3200 ms cycle until cancelled.
                long[] pattern = {0, 600, 400, 600, 400, 1200};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            }
        } catch (Exception ignored) { vibrator = null; }

        showNotification(ctx, route);

        maybePopupFullScreen(ctx, route);

        speak(ctx, route);

        // The first announcement happens above; this repeats every 20 s. The ninth repeat (180 s
        // after start, ten announcements in all) is let finish; 20 s later the alarm stops itself.
        repeatTask = new Runnable() {
            @Override
            public void run() {
                if (!active) return;
                // repeatCount counts completed repeats. On the run after the ninth repeat it is 9,
                // so the alarm stops.
                if (repeatCount >= MAX_REPEATS) { stop(context); return; }
                speak(ctx, route);
                showNotification(ctx, route);
                // Rechecked because stop may have run on another thread during speak or
                // showNotification. Without this check, a stopped alarm could reschedule itself or
                // dereference a null handler.
                if (active && handler != null) {
                    repeatCount++;
                    handler.postDelayed(this, REPEAT_MS);
                }
            }
        };
        // Reset here because stop leaves the static counter unchanged.
        repeatCount = 0;
        handler.postDelayed(repeatTask, REPEAT_MS);
    }

    /**
     * Safe to call when nothing is running: each resource is released only if present, and each
     * release failure is ignored.
     */
    public static synchronized void stop(Context context) {
        active = false;
        releaseAlarmLock();
        if (handler != null && repeatTask != null) {
            handler.removeCallbacks(repeatTask);
        }
        repeatTask = null;
        handler = null;

        if (player != null) {
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
            try { tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            int borrowed = borrowedSlotId;
            // A borrowed slot is given back by refreshing its owner's notification; an owned slot
            // is simply cancelled.
            if (borrowed != 0) {
                restoreSlot(context, borrowed);
            } else if (nm != null) {
                nm.cancel(NOTIF_ID);
            }
            // Also clears any alarm notification under NOTIF_ID when a service slot was borrowed.
            if (nm != null && borrowed != NOTIF_ID && borrowed != 0) {
                nm.cancel(NOTIF_ID);
            }
        } catch (Exception ignored) {
        } finally {
            // In finally, so slot state resets even if a notification call throws.
            borrowedSlotId = 0;
            liveSlotId = NOTIF_ID;
            lastAlarmNotification = null;
            followMode = false;
        }
    }

    /**
     * A running MonitorService or AlwaysOnService lends its slot, so the alarm replaces that
     * notification instead of adding a second one.
     */
    private static int slotId() {
        if (MonitorService.RUNNING || AlwaysOnService.isRunning()) {
            return Notif.SLOT_ID;
        }
        return NOTIF_ID;
    }

    /**
     * If neither service is running any more, AlwaysOnService is started and refreshed only if it
     * came up.
     */
    private static void restoreSlot(Context context, int id) {
        try {
            if (MonitorService.RUNNING) {
                MonitorService.refreshNotification(context);
            } else if (AlwaysOnService.isRunning()) {
                AlwaysOnService.refreshNotification(context);
                AlwaysOnService.reassertForeground(context);
            } else {
                AlwaysOnService.start(context);
                if (AlwaysOnService.isRunning()) {
                    AlwaysOnService.refreshNotification(context);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Launches the alarm screen directly only when overlay permission is granted. Otherwise only
     * the notification's full-screen intent can open it.
     */
    private static void maybePopupFullScreen(Context ctx, Route route) {
        boolean opened = false;
        String failInfo = null;
        try {
            if (Settings.canDrawOverlays(ctx)) {
                Intent i = new Intent(ctx, AlarmActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // A route id of -1 marks a missing route, matching the notification's intent
                // extras.
                i.putExtra("routeId", route == null ? -1L : route.id);
                i.putExtra("dest", route == null ? "提醒站" : route.stationName());
                i.putExtra("announce", announceOf(route));
                i.putExtra("mode", followMode ? "follow" : "arrive");
                ctx.startActivity(i);
                opened = true;
            }
        } catch (Exception e) {
            failInfo = e.getClass().getSimpleName();
        }
        noteUiState(ctx, opened, failInfo);
    }

    /**
     * Records screen state, the notification master switch, the alarm channel importance, the
     * overlay permission and the launch outcome as one "alarm_ui" event for Diag.event.
     */
    private static void noteUiState(Context ctx, boolean opened, String failInfo) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            boolean interactive = pm != null && pm.isInteractive();

            boolean notifEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();

            // Stays -1 when the channel cannot be read or does not exist.
            int chanImp = -1;
            try {
                NotificationManager nm = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotificationChannel ch = nm.getNotificationChannel("zenvomex_alarm");
                    if (ch != null) chanImp = ch.getImportance();
                }
            } catch (Exception ignored) {}

            boolean overlay = Settings.canDrawOverlays(ctx);

            String s = "屏幕=" + (interactive ? "亮着" : "锁屏/息屏")
                    + "，通知总开关=" + (notifEnabled ? "已开启" : "已关闭")
                    + "，提醒渠道重要性=" + chanImp + "（3=默认 4=高）"
                    + "，悬浮窗=" + (overlay ? "已允许" : "未允许")
                    + "，直接弹全屏=" + (opened ? "成功"
                        : "未尝试/失败" + (failInfo == null ? "" : "：" + failInfo));
            Diag.event(ctx, "alarm_ui", s);
        } catch (Exception ignored) {}
    }

    private static String announceOf(Route route) {
        // Follow mode overrides the route's own announcement; a null route gets fixed text.
        if (followMode) return "看起来你到站了，是这一站吗";
        if (route == null) return "到站了，请下车";
        return route.announce();
    }

    /**
     * The first call creates the engine, which initialises asynchronously, so that call speaks the
     * captured text in onInit. Later calls speak directly, and QUEUE_FLUSH replaces any speech
     * still queued.
     */
    private static void speak(final Context ctx, Route route) {
        final String text = announceOf(route);
        try {
            if (tts == null) {
                tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                    @Override public void onInit(int status) {
                        // The tts null check skips speaking if stop shut the engine down before
                        // initialisation finished.
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            try { tts.setLanguage(Locale.CHINA); } catch (Exception ignored) {}
                            try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "zenvomex"); }
                            catch (Exception ignored) {}
                        }
                    }
                });
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "zenvomex");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Public and unsynchronized; called on start and on each repeat, always replacing the
     * notification under the same slot.
     */
    public static void showNotification(Context context, Route route) {
        String dest = route == null ? "提醒站" : route.stationName();
        String say = announceOf(route);

        Intent ai = new Intent(context, AlarmActivity.class);
        ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ai.putExtra("routeId", route == null ? -1L : route.id);
        ai.putExtra("dest", dest);
        ai.putExtra("announce", say);
        ai.putExtra("mode", followMode ? "follow" : "arrive");
        // Fixed request codes with FLAG_UPDATE_CURRENT mean each repost updates one pending
        // intent's extras rather than adding new ones.
        PendingIntent full = PendingIntent.getActivity(context, 3001, ai, piFlags());

        Intent ri = new Intent(context, StopAlarmReceiver.class);
        ri.setAction("com.zenvomex.reminder.STOP_ALARM");
        ri.putExtra("routeId", route != null ? route.id : -1L);
        // The action broadcasts STOP_ALARM with the route id, or -1 when there is no route.
        PendingIntent stopPi = PendingIntent.getBroadcast(context, 3002, ri, piFlags());

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "zenvomex_alarm")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(say)
                .setContentText(followMode
                        ? "点开选：就在这提醒 / 还没到 / 结束"
                        : (route == null ? "请准备下车" : "即将到达 " + route.stationName()))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .addAction(0, followMode ? "是这一站" : "我已下车", stopPi);
        Notification n = b.build();
        // Together with setOngoing, this keeps the alarm from being swiped away or removed by
        // clear-all.
        n.flags |= Notification.FLAG_NO_CLEAR;
        lastAlarmNotification = n;
        // Reposts into the borrowed service slot if there is one, so the alarm keeps replacing
        // that service's notification.
        int slot = (borrowedSlotId != 0) ? borrowedSlotId : NOTIF_ID;
        liveSlotId = slot;
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(slot, n);
        } catch (Exception ignored) {}
    }

    private static int piFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
