/*
 * Runs a foreground service that, once a reminder is tapped, collects location fixes for five
 * minutes and then judges when the user actually reached the route's station. It seeds its fix
 * list from the route's buffered track. It adds each new GPS or network fix as a distance to the
 * station and passes the whole list to LateVerifier.analyze when the timer fires. A confident
 * result can add an arrival sample and can roll the guard minutes back to the value given at
 * start; the route is then saved and all reminders are rescheduled. Both exit paths, finishVerify
 * and finishWith, check and set the finished flag, so teardown and the result notification run
 * once per start.
 */
package com.zenvomex.reminder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 点击提醒后持续定位 5 分钟，核对实际到站时间，并把到站样本与提前量写回线路。 */
public class LateVerifyService extends Service implements LocationListener {
    /**
     * Intent extra keys; start writes all four and onStartCommand reads them back with defaults of
     * -1 or 0.
     */
    public static final String EXTRA_ROUTE_ID = "routeId";
    public static final String EXTRA_FIRE_AT = "fireAt";
    public static final String EXTRA_CLICK_AT = "clickAt";
    public static final String EXTRA_GUARD_BEFORE = "guardBefore";

    /**
     * The verification window is 300000 ms. It also sets the wake lock timeout, which adds two
     * minutes to it.
     */
    private static final long DURATION_MS = 5 * 60 * 1000L;
    /**
     * Minimum interval in ms between GPS updates, requested with a minimum distance of 0 so
     * movement is not required.
     */
    private static final long GPS_MS = 2000;
    private static final long NET_MS = 3000;
    /**
     * The same id is used for the foreground notification, the progress updates, the final result
     * and the PendingIntent request code, so each posting replaces the previous one.
     */
    private static final int NOTIF_ID = 8801;

    private LocationManager lm;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Each entry holds a time, a distance to the station and an accuracy. It is cleared on every
     * start and then seeded from TrackBuffer.
     */
    private final List<LateVerifier.Fix> fixes = new ArrayList<>();
    private Route route;
    private long fireAt;
    private long clickAt;
    /**
     * This is the guard value restored when the track shows the reminder was not late; 0 turns
     * restoring off.
     */
    private int guardBefore;
    /**
     * Set by finishVerify or finishWith; after that, both return early and onLocationChanged
     * ignores new fixes.
     */
    private boolean finished;
    /**
     * fixCount and minDist only feed the progress notification; they play no part in the analysis.
     */
    private int fixCount;
    private double minDist = Double.MAX_VALUE;

    /**
     * Returns true once the start request is handed to the system; any thrown exception is logged
     * and reported as false.
     */
    public static boolean start(Context c, long routeId, long fireAt, long clickAt, int guardBefore) {
        try {
            Intent i = new Intent(c, LateVerifyService.class);
            i.putExtra(EXTRA_ROUTE_ID, routeId);
            i.putExtra(EXTRA_FIRE_AT, fireAt);
            i.putExtra(EXTRA_CLICK_AT, clickAt);
            i.putExtra(EXTRA_GUARD_BEFORE, guardBefore);
            ContextCompat.startForegroundService(c, i);
            return true;
        } catch (Exception e) {
            TrackLog.log(c, "核对", "启动 5 分钟定位核对失败：" + e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notif.ensureChannels(this);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The timer posts to the main looper, the same one the location listeners are registered
        // on, so fixes and the flags are only touched from the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The service must enter the foreground before any early exit, because it was started with
        // startForegroundService; finishWith later removes this notification.
        startForeground(NOTIF_ID, buildNotification("正在核对到站时间", "持续定位 5 分钟，判断刚才是不是真的到站…", true));
        long routeId = intent.getLongExtra(EXTRA_ROUTE_ID, -1L);
        fireAt = intent.getLongExtra(EXTRA_FIRE_AT, 0L);
        clickAt = intent.getLongExtra(EXTRA_CLICK_AT, 0L);
        guardBefore = intent.getIntExtra(EXTRA_GUARD_BEFORE, 0);
        // Missing timestamps get defaults: clickAt becomes now, and fireAt then equals clickAt.
        // For example, fireAt 0 with clickAt 0 makes both the current time.
        if (clickAt <= 0L) clickAt = System.currentTimeMillis();
        if (fireAt <= 0L) fireAt = clickAt;
        if (routeId <= 0L) { finishWith("没有线路信息，无法核对"); return START_NOT_STICKY; }
        route = RouteStore.find(this, routeId);
        if (route == null || !route.hasLocation) { finishWith("线路已删除或没有站点坐标，无法核对"); return START_NOT_STICKY; }
        // A second start reaches the same running instance, so old listeners are removed and all
        // per-run state is reset before new fixes arrive.
        stopLocation();
        finished = false;
        fixCount = 0; minDist = Double.MAX_VALUE; fixes.clear();
        // Buffered track points let the analysis see fixes from before the tap; if reading them
        // throws, the list keeps whatever was already added.
        try {
            for (TrackBuffer.Point p : TrackBuffer.snapshot(routeId)) fixes.add(new LateVerifier.Fix(p.time, p.dist, p.acc));
        } catch (Exception ignored) {}
        acquireLock();
        startLocation();
        // startLocation may already have called finishWith because of missing permission or failed
        // registration; that run is over, so no timer is posted.
        if (finished) return START_NOT_STICKY;
        // Clears a pending timer from an earlier start so the five-minute window restarts from
        // now.
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, DURATION_MS);
        TrackLog.log(this, "核对", "开始 5 分钟定位核对：" + route.stationName() + "，响铃 " + hhmm(fireAt) +
                "，点击 " + hhmm(clickAt) + "，已有轨迹 " + fixes.size() + " 个点");
        Diag.event(this, "late_verify_start", route.stationName() + " 开始 5 分钟定位核对，响铃 " + hhmm(fireAt) +
                "，点击 " + hhmm(clickAt) + "，已有轨迹 " + fixes.size() + " 个点");
        return START_NOT_STICKY;
    }

    /**
     * ok becomes true if at least one provider registers. Only when both registrations throw does
     * the run end with no sample.
     */
    private void startLocation() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) { finishWith("没有定位权限，无法核对到站时间；本次不记到站样本"); return; }
        if (lm == null) { finishWith("定位服务不可用，无法核对；本次不记到站样本"); return; }
        boolean ok = false;
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MS, 0, this, Looper.getMainLooper()); ok = true; }
        catch (Exception ignored) {}
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NET_MS, 0, this, Looper.getMainLooper()); ok = true; }
        catch (Exception ignored) {}
        if (!ok) finishWith("定位注册失败，无法核对；本次不记到站样本");
    }

    private void stopLocation() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
    }

    private void acquireLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            releaseLock();   // 重新开始核对时先放掉上一把锁
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvomex:lateverify");
            // Without reference counting, a single release frees the lock. The timeout of 300000 +
            // 120000 = 420000 ms frees it even if no finish path runs.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(DURATION_MS + 120_000L);
        } catch (Exception ignored) {}
    }

    private void releaseLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
    }

    /**
     * A single instance is kept so that removeCallbacks can cancel exactly this posted timer.
     */
    private final Runnable finishRunnable = new Runnable() { @Override public void run() { finishVerify(); } };

    @Override public void onLocationChanged(Location loc) {
        if (route == null || finished || loc == null) return;
        // Each fix is stored as a distance to the station rather than as coordinates; a fix that
        // throws is dropped and later fixes still count.
        try {
            double dist = Geo.distanceTo(loc.getLatitude(), loc.getLongitude(), route.lat, route.lng);
            // An accuracy of -1 marks a fix without an accuracy value, and a missing fix time
            // falls back to the wall clock.
            float acc = loc.hasAccuracy() ? loc.getAccuracy() : -1f;
            long t = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
            fixes.add(new LateVerifier.Fix(t, dist, acc));
            /* 定位点同时写入该线路的轨迹缓冲。 */
            TrackBuffer.add(route.id, t, loc.getLatitude(), loc.getLongitude(), dist, acc, loc.getProvider());
            fixCount++;
            if (dist < minDist) minDist = dist;
            // The notification is refreshed on every tenth fix (10, 20, …) and shows the nearest
            // distance so far rounded to whole meters.
            if (fixCount % 10 == 0) {
                updateNotification("已定位 " + fixCount + " 次，最近 " +
                        (minDist == Double.MAX_VALUE ? "未知" : Math.round(minDist) + " 米"));
            }
        } catch (Exception ignored) {}
    }

    private void finishVerify() {
        // Teardown comes before the analysis so that no late fix or second timer can change the
        // list while it is being read.
        if (finished) return;
        finished = true;
        handler.removeCallbacks(finishRunnable);
        stopLocation();
        releaseLock();
        if (route == null) { showResult("到站核对未完成", "线路信息丢失，本次不记到站样本"); return; }

        LateVerifier.Result r = LateVerifier.analyze(fixes, fireAt, clickAt, route.radiusMeters);
        // The before values come from the route loaded at start, so if the reload below fails, the
        // detail text reports no change.
        int before = route.guardMinutes;
        int beforeHist = route.arrivalHistory.size();
        boolean added = false;
        int afterGuard = before;
        int afterHist = beforeHist;
        boolean revertedFalseLate = false;
        // The route is reloaded so that edits saved during the five minutes are not overwritten by
        // the copy loaded at start. A failure here leaves afterGuard and afterHist equal to the
        // before values.
        try {
            Route fresh = RouteStore.find(this, route.id);
            if (fresh != null) {
                // The arrival time is reduced to minutes of the day, so 08:07:45 becomes 487. A
                // false return from addSampleAt is reported below as a near-duplicate sample.
                if (r.confident && r.arrivalMs > 0L) {
                    added = Feedback.addSampleAt(this, fresh, minutesOfDay(r.arrivalMs), "按轨迹核对");
                }
                /* 核对发现其实没晚：把提前量退回到本次提醒前的值。 */
                if (r.confident && r.lateMs <= 0L && guardBefore > 0 && fresh.guardMinutes > guardBefore) {
                    // For example, with guardBefore 5 and a stored guard of 8 on a not-late
                    // result, the guard goes back to 5.
                    fresh.guardMinutes = guardBefore;
                    revertedFalseLate = true;
                }
                // The route is saved and every reminder rescheduled even when no sample or guard
                // change was made.
                RouteStore.upsert(this, fresh);
                Scheduler.rescheduleAll(this, false);
                afterGuard = fresh.guardMinutes;
                afterHist = fresh.arrivalHistory.size();
            }
        } catch (Exception ignored) {}

        String lateText = lateText(r.lateMs);
        String detail = "5 分钟核对：" + (r.confident ?
                "实际到站约 " + hhmmss(r.arrivalMs) + "，提醒晚 " + lateText : "无法确认到站") +
                "；" + r.reason + "；样本 " + beforeHist + "→" + afterHist +
                "，提前量 " + afterGuard + " 分钟" +
                (revertedFalseLate ? "（轨迹显示不晚，已恢复）" : "") +
                ((r.confident && !added) ? "（与已有样本接近，未重复记）" : "");
        TrackLog.log(this, "学习", detail);
        Diag.event(this, "late_verify", detail);

        String title;
        String body;
        if (r.confident && added) {
            title = "到站时间已核对";
            body = "实际到站约 " + hhmmss(r.arrivalMs) +
                    (r.lateMs > 0 ? "，提醒晚了 " + lateText : "，提醒不晚") +
                    "；已按轨迹记入样本。" +
                    (revertedFalseLate ? "提前量已恢复为 " + afterGuard + " 分钟" : "提前量 " + afterGuard + " 分钟");
        } else if (r.confident) {
            title = "到站时间已核对";
            body = "实际到站约 " + hhmmss(r.arrivalMs) +
                    (r.lateMs > 0 ? "，提醒晚了 " + lateText : "，提醒不晚") +
                    "；与已有样本接近，未重复记。" +
                    (revertedFalseLate ? "提前量已恢复为 " + afterGuard + " 分钟" : "提前量 " + afterGuard + " 分钟");
        } else {
            // Without a confident result, no sample is added or guard reverted; the body only
            // reports the current guard minutes.
            title = "到站核对：定位不足";
            body = "无法确认实际到站，本次不记到站样本；提前量已提到 " + afterGuard + " 分钟。" + r.reason;
        }
        showResult(title, body);
    }

    /**
     * Does the same one-time teardown as finishVerify but skips the analysis, so the route is
     * never written.
     */
    private void finishWith(String reason) {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(finishRunnable);
        stopLocation();
        releaseLock();
        TrackLog.log(this, "核对", reason);
        Diag.event(this, "late_verify", reason);
        showResult("到站核对未完成", reason);
    }

    private void showResult(String title, String body) {
        // The foreground notification is removed first, then the result is posted under the same
        // id as a dismissible notification, and the service stops itself.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(title, body, false));
        } catch (Exception ignored) {}
        stopSelf();
    }

    private void updateNotification(String body) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification("正在核对到站时间", body, true));
        } catch (Exception ignored) {}
    }

    /**
     * The ongoing flag controls both stickiness and auto-cancel: progress cannot be swiped away,
     * and the result clears when tapped.
     */
    private Notification buildNotification(String title, String body, boolean ongoing) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "zenvomex_monitor")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Uses the default time zone and drops seconds, so 08:07:45 gives 8 × 60 + 7 = 487.
     */
    private static int minutesOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String hhmm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }

    private static String hhmmss(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE)) +
                ":" + Route.two(c.get(Calendar.SECOND));
    }

    /**
     * For example, 125400 ms gives 125 s, which shows as "2 分 5 秒"; 45000 ms shows as "45 秒"; zero
     * or negative shows as "不晚".
     */
    private static String lateText(long ms) {
        if (ms <= 0L) return "不晚";
        long sec = ms / 1000L;
        long m = sec / 60L;
        long s = sec % 60L;
        return (m > 0 ? m + " 分 " : "") + s + " 秒";
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Covers a stop by the system before either finish path runs; it cleans up without posting a
     * result.
     */
    @Override
    public void onDestroy() {
        try { if (handler != null) handler.removeCallbacks(finishRunnable); } catch (Exception ignored) {}
        stopLocation();
        releaseLock();
        super.onDestroy();
    }
}
