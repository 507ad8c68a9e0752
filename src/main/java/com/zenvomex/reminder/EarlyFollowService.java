/*
 * Runs a foreground service that follows the user's location after they pressed "too early" on an
 * arrival notification, and waits until FollowDetector judges they have got off before asking "is
 * this the stop" again. The static helpers send START, CONTINUE or STOP intents to onStartCommand.
 * A START loads the route's station, builds a FollowDetector, takes a wake lock, registers
 * location updates and arms a 45-minute timeout. Each fix goes through onLocationChanged to the
 * detector, and a prompt result goes to askAgain, which saves a candidate drop-off point in
 * SharedPreferences and hands the route to AlarmEngine.startFollow. Stop requests, the timeout and
 * setup failures all end in finishFollow, which the finished flag lets run once per follow; it
 * reads and clears the applied marker that markApplied writes and then posts a closing
 * notification.
 */
package com.zenvomex.reminder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Calendar;

/**
 * 「太早了」追随：点了通知的「太早了」后用定位跟着你，下车停稳后再问你一次「是这一站吗」。
 *
 *   - ACTION_START：开始追随（前台服务），最多跟 45 分钟。
 *   - ACTION_CONTINUE：你选了「还没到」→ 继续跟。
 *   - ACTION_STOP：结束追随；EXTRA_TOO_LATE 表示这次问得太晚。
 */
public class EarlyFollowService extends Service implements LocationListener {

    /**
     * onStartCommand checks only CONTINUE and STOP, so any other action on a non-null intent,
     * including this one, starts a new follow.
     */
    public static final String ACTION_START = "com.zenvomex.reminder.FOLLOW_START";
    public static final String ACTION_CONTINUE = "com.zenvomex.reminder.FOLLOW_CONTINUE";
    public static final String ACTION_STOP = "com.zenvomex.reminder.FOLLOW_STOP";

    public static final String EXTRA_ROUTE_ID = "routeId";
    /** boolean：你说「错过了，早都到了」——这次问晚了，下次更早认出下车 */
    public static final String EXTRA_TOO_LATE = "tooLate";
    /**
     * fireAt falls back to clickAt when it is missing or not positive.
     */
    public static final String EXTRA_FIRE_AT = "fireAt";
    /**
     * clickAt falls back to the current time when it is missing or not positive.
     */
    public static final String EXTRA_CLICK_AT = "clickAt";

    /**
     * The foreground notification, every progress update, the closing notice and the PendingIntent
     * request code all use this id, so each new notification replaces the previous one.
     */
    private static final int NOTIF_ID = 8802;

    // 追随相关的小偏好都存在这个 SharedPreferences 里
    private static final String SP = "zenvomex_follow";
    /** 该线路下次是否更早认出下车（你说过问晚了才记） */
    private static final String K_SOONER = "askSooner_";

    // 最近识别出的下车位置样本
    private static final String K_LAT = "candLat";
    private static final String K_LNG = "candLng";
    private static final String K_AT = "candAt";
    /**
     * markApplied stores a timestamp under this key, but consumeApplied only tests whether the
     * value is above 0.
     */
    private static final String K_APPLIED = "appliedAt";

    /**
     * Minimum intervals for GPS and network updates, in milliseconds; both are registered with a
     * minimum distance of 0.
     */
    private static final long GPS_MS = 5000;
    private static final long NET_MS = 8000;
    /**
     * 45 × 60 × 1000 = 2,700,000 ms.
     */
    private static final long MAX_FOLLOW_MS = 45 * 60 * 1000L;   // 超时自动结束

    /**
     * -1 means no route is loaded; the STOP handler and finishFollow treat any value ≤ 0 as no
     * route.
     */
    private long routeId = -1;
    private long fireAt, clickAt;
    private String stationName = "";
    private double stationLat, stationLng;

    private LocationManager lm;
    private Handler handler;
    private FollowDetector detector;
    private Location lastFix;
    /**
     * Set as soon as finishFollow runs and cleared by a new START; it makes later fixes, askAgain
     * and repeated finish calls do nothing.
     */
    private boolean finished;
    private long startedAt;
    /**
     * Local prompt count; the summary uses it only when no detector exists.
     */
    private int prompts;
    private boolean tooLateNoted;   // 你这次亲口说「早都到了」：结束通知据此说明
    private PowerManager.WakeLock wakeLock;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() { finishFollow("跟了 45 分钟，自动结束"); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before buildNotification posts to the "zenvomex_monitor"
        // channel.
        Notif.ensureChannels(this);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Location callbacks and the timeout both run on the main looper, the same thread as the
        // service callbacks, so the fields are not read and written from different threads.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it skips both branches below and is stopped at the null
        // check.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_CONTINUE.equals(action)) {
            // 你说「还没到」：继续跟
            if (detector == null) { stopSelf(); return START_NOT_STICKY; }
            detector.onUserSaidNotYet();
            updateNotification("继续跟着 · 还没到站", "到了（下车停稳）会再问你一次「是这一站吗」");
            return START_STICKY;
        }

        if (ACTION_STOP.equals(action)) {
            boolean tooLate = intent.getBooleanExtra(EXTRA_TOO_LATE, false);
            // The "ask sooner" mark needs a route id, so a STOP that arrives before any START only
            // finishes.
            if (tooLate && routeId > 0) { markAskSooner(this, routeId); tooLateNoted = true; }  // 问晚了：记下该线路下次更早认出下车（走着也算下车）
            finishFollow(tooLate ? "用户说「错过了，早都到了」—— 这次追问太晚" : "用户结束追随");
            return START_NOT_STICKY;
        }

        // A sticky restart delivers a null intent with no route data, so it cannot resume the
        // follow.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        // —— 新一轮追随 —— 立刻转成前台服务
        Notification n = buildNotification("还在跟着你 · 点了「太早了」",
                "到站后我会再问你一次「是这一站吗」；下车确认后就把终点站改到这里。", true);
        // The service goes to the foreground before any early-exit path, because a service
        // launched with startForegroundService must call startForeground promptly.
        startForeground(NOTIF_ID, n);

        routeId = intent.getLongExtra(EXTRA_ROUTE_ID, -1);
        fireAt = intent.getLongExtra(EXTRA_FIRE_AT, 0);
        clickAt = intent.getLongExtra(EXTRA_CLICK_AT, 0);
        if (clickAt <= 0) clickAt = System.currentTimeMillis();
        // Example: clickAt = 0 and fireAt = 0 both become the current time; clickAt = 1000 and
        // fireAt = 0 gives fireAt = 1000.
        if (fireAt <= 0) fireAt = clickAt;

        Route rt = routeId > 0 ? RouteStore.find(this, routeId) : null;
        // A follow needs station coordinates to report distance, so a missing route or a route
        // without a location ends the run at once.
        if (rt == null || !rt.hasLocation) {
            finishFollow("线路已删除或没有站点坐标，无法追问");
            return START_NOT_STICKY;
        }
        stationName = rt.stationName();
        stationLat = rt.lat;
        stationLng = rt.lng;

        // A START while a follow is already running resets it: the old listener is removed so the
        // same listener is not registered twice, and the counters and last fix are cleared.
        stopLocation();
        finished = false;
        prompts = 0;
        lastFix = null;

        boolean sooner = askingSooner(this, routeId);   // 该线路问晚过：这次更早认出下车（走着也算）
        // With sooner set, the detector is created with the flag that the log below describes as
        // "walking also counts as getting off".
        detector = new FollowDetector(clickAt, sooner);
        startedAt = System.currentTimeMillis();
        // The candidate from an earlier run is cleared so a prompt in this run cannot be confused
        // with an old drop-off point.
        clearCandidate(this);
        acquireLock();
        startLocation();

        // A restarted follow gets a fresh 45-minute window instead of keeping the old deadline.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, MAX_FOLLOW_MS);

        TrackLog.log(this, "跟随", "点了「太早了」，开始追随：" + stationName + "（点击 " + hhmm(clickAt)
                + "），最多跟 45 分钟；判据=" + (sooner ? "步行也算下车（上次说问晚了）" : "停稳 45 秒")
                + "；下车后会再问一次「是这一站吗」");
        Diag.event(this, "early_follow_start", stationName + " 点了「太早了」，开始追随（点击 "
                + hhmm(clickAt) + "，最多 45 分钟）");
        return START_STICKY;
    }

    // ---------------- 定位 ----------------

    private void startLocation() {
        boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough; the providers that are not allowed fail in
        // the try blocks below.
        if (!hasFine && !hasCoarse) { finishFollow("没有定位权限，无法判断你什么时候下车"); return; }
        if (lm == null) { finishFollow("定位服务不可用，无法判断你什么时候下车"); return; }

        boolean any = false;
        // Each provider is registered separately and its failure is ignored, so the run continues
        // with whichever one succeeds; for example, GPS failing while network succeeds still
        // leaves any true.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MS, 0f, this, Looper.getMainLooper()); any = true; } catch (Exception ignored) { }
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NET_MS, 0f, this, Looper.getMainLooper()); any = true; } catch (Exception ignored) { }
        if (!any) finishFollow("定位注册失败，无法判断你什么时候下车");
    }

    private void stopLocation() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) { }
    }

    private void acquireLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // Any lock from the previous follow is released first so only one lock is held.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvomex:follow");
            wakeLock.setReferenceCounted(false);
            // The lock is not reference-counted and times out after 50 minutes, longer than the
            // 45-minute follow, so it covers the whole run even if release is never reached.
            wakeLock.acquire(50 * 60 * 1000L);
        } catch (Exception ignored) { }
    }

    private void releaseLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) { }
        wakeLock = null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // A fix can still arrive after finishFollow has run, and it is dropped here.
        if (finished || loc == null || detector == null) return;
        lastFix = loc;
        try {
            // -1 tells the detector that the fix carries no speed.
            float speed = loc.hasSpeed() ? loc.getSpeed() : -1f;
            // Fixes without a timestamp fall back to the wall clock, so the detector always
            // receives a positive time.
            long fixTime = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
            FollowDetector.Result r = detector.onFix(fixTime, loc.getLatitude(), loc.getLongitude(), speed);
            // A prompt skips the progress update because askAgain replaces the notification text
            // itself.
            if (r.prompt) {
                askAgain(loc, r);
                return;
            }
            double distToStation = Geo.distanceTo(loc.getLatitude(), loc.getLongitude(), stationLat, stationLng);
            updateNotification("跟着你 · 已走 " + FollowDetector.meters(r.movedM),
                    "现在离「" + stationName + "」" + Geo.human(distToStation) + "；下车停稳后会再问你一次");
        } catch (Exception ignored) { }
    }

    /** 判定可能到站 → 记下候选位置，让 AlarmEngine 把通知改成「是这一站吗」 */
    private void askAgain(Location loc, FollowDetector.Result r) {
        // askAgain can be reached through AlarmEngine after the follow has finished, so it checks
        // the flag first.
        if (finished) return;
        long now = System.currentTimeMillis();
        long fixTime = loc.getTime() > 0 ? loc.getTime() : now;
        double distToStation = Geo.distanceTo(loc.getLatitude(), loc.getLongitude(), stationLat, stationLng);

        // The candidate is saved before AlarmEngine.startFollow is called below, so the sample is
        // already in preferences when that call runs.
        saveCandidate(this, loc.getLatitude(), loc.getLongitude(), fixTime);
        // The detector is told the prompt time in wall-clock time, while the saved candidate uses
        // the fix time.
        if (detector != null) detector.onPrompted(now);
        prompts++;

        TrackLog.log(this, "跟随", "判定可能到站：" + r.reason + "，位置离「" + stationName + "」" + Geo.human(distToStation) + "；弹「是这一站吗」");
        Diag.event(this, "follow_prompt", stationName + " 跟随中判定可能到站：" + r.reason + "，离原终点站 "
                + Math.round(distToStation) + " 米，已再问一次");

        updateNotification("到站确认 · 是这一站吗？", "点开选择：就在这提醒 / 还没到 / 结束");

        Route rt = RouteStore.find(this, routeId);
        // If the route was deleted during the follow, the run ends instead of raising a prompt for
        // a missing route.
        if (rt == null) { finishFollow("线路已被删除"); return; }
        try { AlarmEngine.startFollow(this, rt); } catch (Exception ignored) { }
    }

    private void finishFollow(String reason) {
        if (finished) return;
        finished = true;
        // When no route and no detector were ever set up, there is no timer, listener or lock to
        // release and nothing to summarize.
        if (routeId <= 0 && detector == null) { stopSelf(); return; }

        handler.removeCallbacks(timeoutRunnable);
        stopLocation();
        releaseLock();

        // consumeApplied removes the marker as it reads it, so one confirmation is reported by
        // only one finish.
        boolean applied = routeId > 0 && consumeApplied(this);
        long followedMs = startedAt > 0 ? System.currentTimeMillis() - startedAt : 0;
        double movedM = detector == null ? 0 : detector.movedM();
        int promptCount = detector == null ? prompts : detector.prompts();
        double finalDist = -1;
        // -1 marks "no fix received", and the summary then leaves out the final distance.
        if (lastFix != null) finalDist = Geo.distanceTo(lastFix.getLatitude(), lastFix.getLongitude(), stationLat, stationLng);

        String summary = "追随结束（" + reason + "）："
                + "跟了 " + (followedMs / 60000) + " 分钟，移动 " + FollowDetector.meters(movedM) + "，问了 " + promptCount + " 次「是这一站吗」"
                + (finalDist >= 0 ? "，最后离原终点站 " + FollowDetector.meters(finalDist) : "")
                + "；站点坐标" + (applied ? "已按确认的位置更新" : "未改动");
        TrackLog.log(this, "跟随", summary);
        Diag.event(this, "early_follow_end", summary);

        // The ongoing notification is removed first, and then a dismissible notice is posted under
        // the same id.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) { }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                String title = applied ? "终点站已改到这一站" : "追随已结束";
                // Text priority: applied first, then the user's "already arrived" answer, then
                // whether any prompt was shown.
                String text = applied
                        ? "以后就在这站提醒你；到站时间也按这次停稳的时刻补了样本。"
                        : tooLateNoted
                        // 说「早都到了」时即便一次都没问成，也说明下次会更早认出下车
                        ? "你说早就到了 —— 这次问得太晚，站点没改。下次这条线我会更早认出你下车（走着也算下车）。"
                        : promptCount > 0
                        ? "刚才问过 " + promptCount + " 次，站点坐标没改。下次点「太早了」我会再跟一次。"
                        : "这次没有认出下车点，站点坐标没改。下次点「太早了」我会再跟一次。";
                nm.notify(NOTIF_ID, buildNotification(title, text, false));
            }
        } catch (Exception ignored) { }
        stopSelf();
    }

    private void updateNotification(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(title, text, true));
        } catch (Exception ignored) { }
    }

    private Notification buildNotification(String title, String text, boolean ongoing) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT with the same request code lets every notification share one
        // PendingIntent that opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "zenvomex_monitor")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(pi)
                .build();
    }

    private static String hhmm(long ts) {
        // Formats the time in the device's local time zone as hour:minute.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }

    // ---------------- LocationListener ----------------

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    @Override
    public void onDestroy() {
        // This cleanup also runs when the service is destroyed without going through finishFollow.
        try { if (handler != null) handler.removeCallbacks(timeoutRunnable); } catch (Exception ignored) { }
        stopLocation();
        releaseLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ---------------- 静态辅助 ----------------

    public static boolean start(Context context, long routeId, long fireAt, long clickAt) {
        // Returns false and logs the exception class if the platform refuses to start the service.
        try {
            Intent i = new Intent(context, EarlyFollowService.class);
            i.setAction(ACTION_START);
            i.putExtra(EXTRA_ROUTE_ID, routeId);
            i.putExtra(EXTRA_FIRE_AT, fireAt);
            i.putExtra(EXTRA_CLICK_AT, clickAt);
            ContextCompat.startForegroundService(context, i);
            return true;
        } catch (Exception e) {
            TrackLog.log(context, "跟随", "启动「太早了」追随失败：" + e.getClass().getSimpleName());
            return false;
        }
    }

    /** 继续追随（你说「还没到」） */
    public static void continueFollow(Context context) {
        try {
            Intent i = new Intent(context, EarlyFollowService.class);
            i.setAction(ACTION_CONTINUE);
            // A plain startService is enough here because CONTINUE only reaches an instance that
            // is already running in the foreground.
            context.startService(i);
        } catch (Exception ignored) { }
    }

    /**
     * Ends a follow without marking that the question was asked too late.
     */
    public static void stopFollow(Context context) { stopFollow(context, false); }

    /** 结束追随。{@code tooLate}=true 表示「错过了，早都到了」——顺手记下下次更早认出下车 */
    public static void stopFollow(Context context, boolean tooLate) {
        try {
            Intent i = new Intent(context, EarlyFollowService.class);
            i.setAction(ACTION_STOP);
            // The flag is read only in the STOP branch, and only when a route is loaded.
            i.putExtra(EXTRA_TOO_LATE, tooLate);
            context.startService(i);
        } catch (Exception ignored) { }
    }

    static void saveCandidate(Context c, double lat, double lng, long timeMs) {
        try {
            // The coordinates are stored as floats, so the precision is lower than the double
            // coordinates they came from.
            c.getSharedPreferences(SP, MODE_PRIVATE).edit()
                    .putFloat(K_LAT, (float) lat)
                    .putFloat(K_LNG, (float) lng)
                    .putLong(K_AT, timeMs).apply();
        } catch (Exception ignored) { }
    }

    /** 最近识别出的下车样本（lat,lng,timeMs），没有则为 null */
    public static double[] candidate(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences(SP, MODE_PRIVATE);
            long at = sp.getLong(K_AT, 0);
            // A time of 0 means no sample, which is the state clearCandidate leaves.
            if (at <= 0) return null;
            double lat = sp.getFloat(K_LAT, 0);
            double lng = sp.getFloat(K_LNG, 0);
            // Coordinates of exactly 0,0 are also treated as no sample; otherwise the result is
            // {lat, lng, time}.
            if (lat == 0 && lng == 0) return null;
            return new double[]{lat, lng, at};
        } catch (Exception e) {
            return null;
        }
    }

    static boolean askingSooner(Context c, long routeId) {
        try {
            // The flag is kept per route; for example, route 12 uses key "askSooner_12" and
            // defaults to false.
            return c.getSharedPreferences(SP, MODE_PRIVATE).getBoolean(K_SOONER + routeId, false);
        } catch (Exception e) {
            return false;
        }
    }

    private static void markAskSooner(Context c, long routeId) {
        try {
            // Set only by a STOP with tooLate; clearAskSooner removes it.
            c.getSharedPreferences(SP, MODE_PRIVATE).edit().putBoolean(K_SOONER + routeId, true).apply();
        } catch (Exception ignored) { }
    }

    /** 记下站点已按确认的位置更新；跟随服务收尾时读到并说结果 */
    static void markApplied(Context c) {
        try {
            // finishFollow reads this marker through consumeApplied and reports the station as
            // updated.
            c.getSharedPreferences(SP, MODE_PRIVATE).edit().putLong(K_APPLIED, System.currentTimeMillis()).apply();
        } catch (Exception ignored) { }
    }

    /** 清除该线路「更早认出下车」的标记 */
    static void clearAskSooner(Context c, long routeId) {
        try {
            c.getSharedPreferences(SP, MODE_PRIVATE).edit().remove(K_SOONER + routeId).apply();
        } catch (Exception ignored) { }
    }

    private static boolean consumeApplied(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences(SP, MODE_PRIVATE);
            // Checking for a value above 0 and then removing the key makes this a read-once
            // marker.
            boolean applied = sp.getLong(K_APPLIED, 0) > 0;
            sp.edit().remove(K_APPLIED).apply();
            return applied;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearCandidate(Context c) {
        try {
            // Removes only the three candidate keys; the per-route sooner flags and the applied
            // marker stay in place.
            c.getSharedPreferences(SP, MODE_PRIVATE).edit().remove(K_LAT).remove(K_LNG).remove(K_AT).apply();
        } catch (Exception ignored) { }
    }
}
