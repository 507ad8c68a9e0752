/*
 * Runs a foreground, location-tracking session while one or more saved routes are inside their
 * time windows, and rings an arrival alarm when a fix or a prediction puts the user inside a
 * route's radius. onStartCommand either hands a backstop intent to handleBackstop/finishBackstop,
 * which take one fix and decide by position or travel-time plan, or resets session state, picks
 * the active routes, computes stopAt, takes a wake lock, registers GPS and network listeners and
 * posts the ticker and noFixWatch. Every fix goes through onLocationChanged, which updates
 * per-route distance history, speed, minimum distance, predictor and ETA samples, then applies the
 * firing rules and may retune the listener rate. The ticker drives the session's end, extension,
 * predicted firing and the ETA backstop alarm. The route-keyed maps, alerted, and the
 * lastDist/lastAcc/lastProvider trio are shared by these paths, and fire() reads that trio for its
 * diagnostic event.
 */
package com.zenvomex.reminder;

import android.Manifest;
import android.app.AlarmManager;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends Service implements LocationListener {

    /**
     * Intent action that makes onStartCommand stop the service right after it has gone foreground,
     * without starting a session.
     */
    public static final String ACTION_STOP = "com.zenvomex.reminder.STOP_MONITOR";
    /**
     * A positive value starts test mode: every enabled route that has a location is watched for
     * that many minutes, ignoring time windows.
     */
    public static final String EXTRA_FORCE_MINUTES = "forceMinutes";
    /**
     * Route whose window alarm started the service; used to drop duplicate alarms, to admit a
     * route whose window ended under 10 minutes ago, and to measure lateness.
     */
    public static final String EXTRA_ROUTE_ID = "routeId";
    /**
     * Free text used only in logs and diagnostics; a missing or empty value becomes "unknown".
     */
    public static final String EXTRA_START_SOURCE = "startSource";
    /**
     * Set at the top of every onStartCommand and cleared at the end of onDestroy; volatile so
     * other classes read the current value.
     */
    public static volatile boolean RUNNING = false;
    /**
     * A positive route id here sends the start to handleBackstop instead of a window session, and
     * the current session state is not reset.
     */
    public static final String EXTRA_BACKSTOP = "backstopRouteId";

    /**
     * A gap between fixes longer than this counts as sparse, which lets the near-arrival rule fire
     * without the user standing still.
     */
    private static final long SPARSE_FIX_MS = 90000;

    /**
     * A gap longer than this is logged once per session as throttled positioning, and shouldExtend
     * refuses to extend when the last fix is older than this.
     */
    private static final long SLOW_FIX_MS = 180000;

    /**
     * Distances kept per route in distHist; the approach test reads the last three and
     * shouldExtend the last two.
     */
    private static final int HIST = 4;
    /**
     * Fixes with a known accuracy worse than this many meters are treated as inaccurate; an
     * unknown accuracy (-1) counts as accurate.
     */
    private static final float MAX_ACCURACY = 300;
    /**
     * A speed above 40 m/s is taken as noise and stored as -1 (unknown).
     */
    private static final float MAX_EST_SPEED = 40;
    /**
     * Speed at which a route counts as moving; it sets sessionMoving and is required by
     * shouldExtend.
     */
    private static final float MOVING_SPEED = 3;
    /**
     * A known speed below this counts as standing still for the near-arrival rule.
     */
    private static final float STILL_SPEED = 1.2f;
    /**
     * The ticker adds this to stopAt at most MAX_EXTENSIONS times; finishBackstop uses the same
     * counter but allows MAX_EXTENSIONS + 4.
     */
    private static final long EXTEND_MS = 15 * 60 * 1000;
    private static final int MAX_EXTENSIONS = 3;
    private static final long TICK_MS = 30_000;

    /**
     * Hard limit: once stopAt is this far behind, the ticker stops the service even while an alarm
     * is still active.
     */
    private static final long MAX_OVERRUN_MS = 45 * 60 * 1000;

    /**
     * Nearest route under 8 km, or any route moving at MOVE_TIER_SPEED or faster, selects the fast
     * tier; over FAR_TIER_M selects the slow tier; between the two the tier stays as it is.
     */
    private static final double NEAR_TIER_M = 8000;

    private static final double FAR_TIER_M = 12000;

    private static final float MOVE_TIER_SPEED = 3;
    /**
     * Shares Notif.SLOT_ID, so notify calls here and elsewhere with that id address the same
     * notification.
     */
    private static final int NOTIF_ID = Notif.SLOT_ID;

    /**
     * In the backstop, a fix with accuracy at or below this and no older than
     * BACKSTOP_MAX_FIX_AGE_MS is trusted as a real position.
     */
    private static final float BACKSTOP_TRUST_ACCURACY = 150f;
    private static final float BACKSTOP_MAX_ACCURACY = 500f;

    private static final long BACKSTOP_MAX_FIX_AGE_MS = 3L * 60 * 1000;

    /**
     * finishBackstop treats a trusted position beyond 3 km as not on this route today, and any
     * position beyond 10 km without approach evidence as too far.
     */
    private static final double BACKSTOP_FAR_METERS = 3000;
    private static final double BACKSTOP_ROUGH_FAR_METERS = 10000;
    private static final double BACKSTOP_CONFIDENT_FAR_M = 15000;

    /**
     * Fetched once in onCreate; maybeAdjustTier looks the manager up again locally.
     */
    private LocationManager lm;
    private PowerManager.WakeLock wakeLock;

    /**
     * 1 is the fast listener rate (GPS 2 s, network 3 s) and 0 the slow one (8 s / 20 s); each new
     * session starts at 1, matching startLocationUpdates.
     */
    private int locTier = 1;

    /**
     * Wall time of the last tier switch; switches are kept at least 30 s apart.
     */
    private long lastTierAt = 0;

    /**
     * Routes watched this session; the per-route maps below are keyed by route id.
     */
    private final List<Route> active = new ArrayList<>();
    /**
     * Routes that fired, or were found already rung in the last hour, in this session; they are
     * skipped by every firing check and by the backstop planner.
     */
    private final Set<Long> alerted = new HashSet<>();
    private final Map<Long, Double> lastDistance = new HashMap<>();
    private final Map<Long, List<Double>> distHist = new HashMap<>();
    private final Map<Long, Float> lastSpeed = new HashMap<>();
    private final Map<Long, Long> lastFixTime = new HashMap<>();
    /**
     * Main-looper handler; location listeners are also registered on the main looper, so ticker,
     * noFixWatch and fix callbacks run one at a time on the main thread and share fields without
     * locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock end of the session; may move later through lateness, extensions or the backstop.
     */
    private long stopAt = 0;
    /**
     * Receipt time (System.currentTimeMillis) of the last fix, 0 before any; distinct from
     * lastFixStamp, which is the fix's own time.
     */
    private long lastFixAt = 0;

    /**
     * Accuracy, provider and distance of the latest evaluated fix or prediction, -1 or empty when
     * unknown; fire() reports them in its alarm_fired event.
     */
    private float lastAcc = -1;
    private String lastProvider = "";
    private double lastDist = -1;
    private int extensions = 0;
    private boolean testMode = false;
    /**
     * Counts every fix, including cached ones.
     */
    private int fixCount = 0;

    /**
     * Counts fixes delivered while lastFixWasCached is false, so only the last-known location
     * replayed at startup is left out; cached points fed by the ticker are counted.
     */
    private int liveFixCount = 0;
    private static final double BACKSTOP_TIME_MAX_FAR_M = 3000;
    private static final float BACKSTOP_TIME_ACC_LIMIT = 1000f;
    /**
     * True only while startLocationUpdates replays the startup cached location.
     */
    private boolean lastFixWasCached = false;
    private boolean slowFixReported = false;
    /**
     * Milliseconds since the previous fix's receipt, or -1 for the first fix.
     */
    private long lastFixGap = -1;
    /**
     * Time stamp of the last fix itself; the ticker feeds a cached location only when its time is
     * newer than this.
     */
    private long lastFixStamp = 0;
    /**
     * True from the moment a session starts; onStartCommand reads it before its reset to tell a
     * fresh start from a restart of a running session.
     */
    private boolean monitoring = false;

    /**
     * Set by whichever path reports the session end first, so ticker and onDestroy don't both
     * report it.
     */
    private boolean endReported = false;
    private long sessionStartedAt = 0;

    private int gpsFixes = 0;
    private int netFixes = 0;
    private boolean sessionMoving = false;

    /**
     * The live instance, read by the static refreshNotification; null after onDestroy.
     */
    private volatile static MonitorService INSTANCE = null;
    /**
     * Routes whose first radius entry has already been recorded as an arrival this session.
     */
    private final Set<Long> learnedRoutes = new HashSet<>();

    /**
     * Set by stopByDesign so onDestroy labels the end as planned, with selfStopWhy as the reason.
     */
    private boolean selfStop = false;
    private String selfStopWhy = "";

    private final Predictor predictor = new Predictor();

    private final EtaPlanner eta = new EtaPlanner();

    /**
     * Route and fire time of the last armed ETA backstop, and the wall time it was armed;
     * scheduleEtaBackstop uses them to avoid re-arming for small changes.
     */
    private long etaArmedRoute = -1;
    private long etaArmedWhen = 0;

    private long etaArmedWall = 0;
    /**
     * When the ticker last refreshed the backstop; reset to 0 each session, so the first tick
     * refreshes.
     */
    private long etaRefreshAt = 0;

    /**
     * Last requested notification text, kept even when drawing is suppressed so
     * refreshNotification can redraw it later.
     */
    private String lastTitle = "到站提醒待命";
    private String lastText = "正在准备定位监控…";

    /**
     * Closest distance ever seen per route this session, used in end reports and for the listener
     * tier.
     */
    private final Map<Long, Double> minDist = new HashMap<>();

    /**
     * Runs every TICK_MS. In order: restore the wake lock, try predicted firing, refresh the
     * backstop at most once a minute, sample power, then end or extend the session, and finally
     * poll cached locations. Both end branches return without reposting, which stops the loop; the
     * extension branch reposts by itself.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {

            long now = System.currentTimeMillis();

            // The lock is not reference-counted, so one acquire restores it after the system has
            // released it.
            if (wakeLock != null && !wakeLock.isHeld()) {
                try { wakeLock.acquire(); TrackLog.log(MonitorService.this, "定位", "唤醒锁被回收，已重新获取"); }
                catch (Exception ignored) {}
            }

            try { checkPredictedApproach(); } catch (Exception ignored) {}

            if (now - etaRefreshAt >= 60_000) {
                etaRefreshAt = now;
                try { scheduleEtaBackstop(false); } catch (Exception ignored) {}
            }

            try { PowerAudit.sample(MonitorService.this); } catch (Exception ignored) {}

            // Example: a window ending at 08:30 is stopped after 09:15 even if the alarm is still
            // ringing; stopAt > 0 keeps this rule off before a stop time exists.
            if (stopAt > 0 && now > stopAt + MAX_OVERRUN_MS) {
                TrackLog.log(MonitorService.this, "结束",
                        "超过窗口结束 45 分钟仍未结束（提醒可能一直没被处理），强制停止；本次定位 "
                                + fixCount + " 次");
                endReported = true;
                PowerAudit.sessionEnd(MonitorService.this, "超时强制停止", windowMinutes(), fixCount, alerted.size());
                Diag.event(MonitorService.this, "monitor_end",
                        "超时强制停止，窗口 " + hhmm(stopAt) + "，定位 " + fixCount
                                + " 次（GPS " + gpsFixes + " / 网络 " + netFixes
                                + "），实际提醒 " + alerted.size() + " 条线路；最近距离 "
                                + minDistText());
                stopSelf();
                return;
            }
            // A normal end waits while AlarmEngine reports active, so an unhandled alarm holds the
            // session until the 45-minute cap above.
            if (now > stopAt && !AlarmEngine.isActive()) {

                // Extends only when shouldExtend sees a recent fix with an unalerted route still
                // moving and getting closer; example: a third extension at 08:45 gives 09:00, and
                // a fourth is refused.
                if (extensions < MAX_EXTENSIONS && shouldExtend(now)) {
                    extensions++;
                    stopAt = now + EXTEND_MS;
                    TrackLog.log(MonitorService.this, "延长",
                            "窗口到点但仍在移动且在接近，延长 15 分钟（第 " + extensions + " 次）");
                    updateNotification("已延长监控至 " + hhmm(stopAt), "检测到仍在路上，继续盯着");
                    handler.postDelayed(this, TICK_MS);
                    return;
                }
                TrackLog.log(MonitorService.this, "结束",
                        "监控结束（窗口 " + hhmm(stopAt) + "，定位 " + fixCount + " 次）");
                endReported = true;
                PowerAudit.sessionEnd(MonitorService.this, "正常结束", windowMinutes(), fixCount, alerted.size());

                Diag.event(MonitorService.this, "monitor_end",
                        "正常结束，窗口 " + hhmm(stopAt) + "，定位 " + fixCount + " 次（GPS " + gpsFixes + " / 网络 " + netFixes
                                + "），实际提醒 " + alerted.size() + " 条线路；最近距离 " + minDistText());

                TrackLog.maybeUpload(MonitorService.this, "monitor_end", 600000L);
                stopSelf();
                return;
            }

            // Takes the newest last-known location from GPS and network and feeds it only if it is
            // newer than the last processed fix, so the same point is never evaluated twice; these
            // points count as live.
            try {
                Location bestCache = null;
                for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location loc = lm.getLastKnownLocation(p);
                    if (loc != null && (bestCache == null || loc.getTime() > bestCache.getTime()))
                        bestCache = loc;
                }
                if (bestCache != null && bestCache.getTime() > lastFixStamp) onLocationChanged(bestCache);
            } catch (Exception ignored) {}

            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Posted once, 60 s after start; it only warns and logs a no_live_fix event when no live fix
     * arrived, and never stops the session.
     */
    private final Runnable noFixWatch = new Runnable() {
        @Override public void run() {
            if (liveFixCount == 0) {
                TrackLog.log(MonitorService.this, "警告",
                        "监控已开始 60 秒，但没有收到任何【实时】定位（缓存点 " + fixCount
                                + " 个）—— 多半是权限或系统限制（检查：精确位置 / 始终允许 / 关闭电池优化）");
                updateNotification("没有收到实时定位", "请检查定位权限与电池优化设置");

                Diag.event(MonitorService.this, "no_live_fix",
                        "监控 60 秒内无实时定位回调，缓存点 " + fixCount + " 个；最近一次定位精度="
                                + (lastAcc < 0 ? "未知" : Math.round(lastAcc) + "m") + "，来源=" + lastProvider);
            }
        }
    };

    /**
     * Formats a wall-clock time as local HH:MM using Route.two for zero padding.
     */
    private static String hhmm(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }

    /**
     * Sets INSTANCE so the static refreshNotification can reach this service.
     */
    @Override public void onCreate() {
        super.onCreate();
        Notif.ensureChannels(this);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        INSTANCE = this;
    }

    /**
     * startForeground runs before any return, so every path, including immediate stops, has gone
     * foreground first.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIF_ID, buildNotification("到站提醒待命", "正在准备定位监控…", null));
        RUNNING = true;
        AlarmAudit.audit(this, "monitor_start");
        AlarmAudit.reportBoot(this, "monitor_start");

        if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }

        // A backstop start leaves active, alerted and the other session fields as they are;
        // handleBackstop may run alongside a session or with no session at all.
        long backstopId = intent == null ? -1 : intent.getLongExtra(EXTRA_BACKSTOP, -1);
        if (backstopId > 0) {
            handleBackstop(backstopId);
            return START_NOT_STICKY;
        }

        long alarmRouteId = intent == null ? -1 : intent.getLongExtra(EXTRA_ROUTE_ID, -1);
        int forceMinutes = intent == null ? 0 : intent.getIntExtra(EXTRA_FORCE_MINUTES, 0);
        String startSource = intent == null ? "unknown" : intent.getStringExtra(EXTRA_START_SOURCE);
        if (startSource == null || startSource.length() == 0) startSource = "unknown";

        Calendar now = Calendar.getInstance();
        boolean wasMonitoring = monitoring;

        // A repeat alarm for a route already being watched, within 10 minutes of the session's
        // start and outside test mode, leaves the session untouched; example: session began 07:50,
        // the repeat at 07:55 is ignored, at 08:01 the session restarts.
        if (forceMinutes <= 0 && RUNNING && sessionStartedAt > 0 && alarmRouteId > 0 && System.currentTimeMillis() - sessionStartedAt < 10 * 60 * 1000) {
            boolean alreadyMonitoring = false;
            for (Route r : active) if (r.id == alarmRouteId) { alreadyMonitoring = true; break; }
            if (alreadyMonitoring) {
                for (Route r : active) {
                    if (r.id == alarmRouteId) {
                        TrackLog.log(this, "闹钟", "重复的窗口闹钟（该线路已在监控中），忽略本次启动：" + r.stationName() + "，来源=" + startSource);
                        Diag.event(this, "alarm_dup", "重复的窗口闹钟已忽略：" + r.stationName() + "（服务已在监控该线路），来源=" + startSource);
                        break;
                    }
                }
                Scheduler.rescheduleAll(this, false);
                return START_STICKY;
            }
        }
        // Everything below rebuilds the session from scratch, so a second start replaces the
        // running session rather than adding to it.
        active.clear(); alerted.clear(); lastDistance.clear(); distHist.clear(); lastSpeed.clear();
        minDist.clear();
        extensions = 0; fixCount = 0; liveFixCount = 0; gpsFixes = 0; netFixes = 0; endReported = false; monitoring = false;
        sessionMoving = false; selfStop = false; selfStopWhy = ""; learnedRoutes.clear();
        eta.reset(); etaArmedRoute = -1; etaArmedWhen = 0; etaArmedWall = 0; etaRefreshAt = 0;
        TrackBuffer.clearAll();
        locTier = 1; lastTierAt = 0;
        PowerAudit.sessionStart(this);
        // Stays 0 until a session actually starts, so windowMinutes measures from "now" on the
        // no-route path.
        sessionStartedAt = 0;

        lastFixWasCached = false;
        slowFixReported = false;

        testMode = forceMinutes > 0;
        List<Route> all = RouteStore.load(this);

        String lateNote = "";

        if (testMode) {
            for (Route r : all) if (r.enabled && r.hasLocation) active.add(r);
            // The long literal keeps the minutes-to-milliseconds product out of int overflow.
            stopAt = System.currentTimeMillis() + forceMinutes * 60_000L;
            TrackLog.log(this, "测试", "手动开启监控 " + forceMinutes + " 分钟，线路 " + active.size() + " 条");
        } else {
            for (Route r : all) {
                if (!(r.enabled && r.hasLocation)) continue;
                // A route is admitted if it is in its window, or if it is the alarm's route and
                // its window ended under 10 minutes ago; example: window end 08:30, alarm at 08:36
                // is admitted, at 08:41 it is not.
                if (Scheduler.inWindow(r, now)) active.add(r);
                else if (r.id == alarmRouteId) {
                    long endMs = Scheduler.windowEndTodayMillis(r, now);
                    if (now.getTimeInMillis() >= endMs && now.getTimeInMillis() - endMs < 10 * 60_000L) active.add(r);
                }
            }

            Scheduler.rescheduleAll(this, false);
            // Nothing to watch: lateness in rounded minutes is only added to the log when the
            // alarm's route exists and its window end has passed.
            if (active.isEmpty()) {
                Route late = null;
                for (Route r : all) if (r.id == alarmRouteId) { late = r; break; }
                if (late != null) {
                    long endMs = Scheduler.windowEndTodayMillis(late, now);
                    long lateBy = Math.round((now.getTimeInMillis() - endMs) / 60000.0);
                    if (lateBy > 0) lateNote = "；闹钟来晚了，" + late.stationName() + " 窗口 " + late.windowText() + " 已过 " + lateBy + " 分钟";
                }
                TrackLog.log(this, "跳过", "没有线路处于监控窗口内，不启动定位" + lateNote);
                Diag.event(this, "alarm_late", "闹钟触发时已不在监控窗口内，未启动监控（线路 id=" + alarmRouteId + "，来源=" + startSource + "）" + lateNote);
                stopSelf();
                return START_NOT_STICKY;
            }
            stopAt = 0;
            // The session lasts until the latest window end among the active routes.
            for (Route r : active) stopAt = Math.max(stopAt, Scheduler.windowEndTodayMillis(r, now));
            StringBuilder names = new StringBuilder();
            for (Route r : active) {
                if (names.length() > 0) names.append("；");
                names.append(r.stationName()).append(" ").append(r.windowText()).append(" 半径").append(r.radiusMeters).append("m");
            }
            TrackLog.log(this, "开始", "监控 " + active.size() + " 条线路 → " + names.toString());
        }
        // Reached in test mode when no route is enabled with a location.
        if (active.isEmpty()) { stopSelf(); return START_NOT_STICKY; }


        monitoring = true; endReported = false;

        sessionStartedAt = System.currentTimeMillis();

        boolean hasFine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        TrackLog.log(this, "权限", hasFine ? "已授予【精确位置】"
                : "只授予了【大致位置】—— 定位精度可能差到数百米，会漏提醒！请在系统设置里改为精确位置");

        if (!testMode) Scheduler.rescheduleAll(this, false);

        if (!testMode) {
            // A real start intent clears any pending backstop and arms a new one at once; a null
            // intent, which Android passes on a sticky restart, uses the non-immediate path, which
            // may keep the existing alarm.
            if (intent != null) { Scheduler.cancelBackstop(this, 0); scheduleEtaBackstop(true); }
            else scheduleEtaBackstop(false);
        }

        // Lateness is measured only for a fresh session: from the alarm route's window start, else
        // the earliest window that has already begun; a result over 120 minutes is treated as 0.
        long alarmWindowStart = 0;
        if (!testMode && !wasMonitoring) {
            for (Route r : active) {
                if (r.id == alarmRouteId) {
                    alarmWindowStart = Scheduler.windowStartTodayMillis(r, java.util.Calendar.getInstance());
                    break;
                }
            }
            if (alarmWindowStart <= 0) alarmWindowStart = earliestWindowStart();
        }
        long lateMin = alarmWindowStart > 0
                ? Math.max(0, Math.round((System.currentTimeMillis() - alarmWindowStart) / 60000.0))
                : 0;
        if (lateMin > 120) lateMin = 0;

        // Collects device settings for diagnostics only: exact-alarm permission (API 31+),
        // battery-optimization exemption and whether the GPS provider is on.
        String devInfo;
        {
            boolean exactOn = true;
            if (Build.VERSION.SDK_INT >= 31) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null && !am.canScheduleExactAlarms()) exactOn = false;
            }
            boolean batteryOk = false;
            {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) batteryOk = pm.isIgnoringBatteryOptimizations(getPackageName());
            }
            boolean gpsProvider = false;
            try { gpsProvider = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
            catch (Exception ignored) {}
            devInfo = "，精确定时=" + (exactOn ? "已允许" : "未允许")
                    + "，省电白名单=" + (batteryOk ? "已加" : "未加")
                    + "，卫星定位=" + (gpsProvider ? "已开启" : "未开启(仅网络,精度差)");
        }

        // A start more than 1 minute late pushes the end back by the lateness, capped at 15
        // minutes; example: 7 minutes late adds 7, 40 minutes late adds 15.
        if (!testMode && stopAt > 0 && lateMin > 1) {
            long extend = Math.min(lateMin, 15) * 60_000L;
            stopAt += extend;
            TrackLog.log(this, "启动", "闹钟迟到 " + lateMin + " 分钟，窗口结束顺延 "
                    + (extend / 60_000) + " 分钟");
        }

        TrackLog.log(this, "启动", "启动方式=" + startSource + "，晚 " + lateMin + " 分钟" + devInfo);

        Diag.event(this, "monitor_start", "启动方式=" + startSource + "，晚 " + lateMin + " 分钟" + devInfo + "；" + summaryWithRadius());

        // Any held lock is released before a new partial lock is created; being
        // non-reference-counted, one release in onDestroy frees it no matter how often the ticker
        // re-acquired it.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenvomex:monitor");
                wakeLock.setReferenceCounted(false); wakeLock.acquire();
            }
        } catch (Exception ignored) {}

        // Pending runnables are removed before posting, so a restart never leaves two tickers or
        // two watches running.
        startLocationUpdates();
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(noFixWatch);
        handler.postDelayed(ticker, TICK_MS);
        handler.postDelayed(noFixWatch, 60_000);
        updateNotification("正在监控 " + active.size() + " 条线路" + (testMode ? "（测试）" : lateNote), windowSummary());
        return START_STICKY;
    }

    private String windowSummary() {
        StringBuilder sb = new StringBuilder();
        for (Route r : active) { if (sb.length() > 0) sb.append("；"); sb.append(r.stationName()).append(" ").append(r.windowText()); }
        return sb.toString();
    }

    private String summaryWithRadius() {
        StringBuilder sb = new StringBuilder();
        for (Route r : active) {
            if (sb.length() > 0) sb.append("；");
            sb.append(r.stationName()).append(" ").append(r.windowText()).append(" 半径").append(r.radiusMeters).append("m");
        }
        return sb.toString();
    }

    /**
     * Builds each route's start as today's midnight plus windowStartMinutes and keeps only starts
     * not in the future, returning the earliest or 0; example: at 08:10 with starts 07:50 and
     * 08:20 it returns 07:50.
     */
    private long earliestWindowStart() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        long earliest = Long.MAX_VALUE;
        for (Route r : active) {
            Calendar s = (Calendar) c.clone();
            s.set(Calendar.HOUR_OF_DAY, 0); s.set(Calendar.MINUTE, 0);
            s.set(Calendar.SECOND, 0); s.set(Calendar.MILLISECOND, 0);
            s.add(Calendar.MINUTE, r.windowStartMinutes());
            long t = s.getTimeInMillis();
            if (t <= now) earliest = Math.min(earliest, t);
        }
        return earliest == Long.MAX_VALUE ? 0 : earliest;
    }

    /**
     * Arms one backstop alarm for the eligible route whose ETA plan fires first, skipping routes
     * already alerted in this session or rung within the hour. With no session the pool is all
     * stored routes and only those in their window count; with a session the active routes are
     * used as they are.
     */
    private void scheduleEtaBackstop(boolean immediate) {
        if (testMode) return;
        long nowMs = System.currentTimeMillis();
        Route target = null;
        EtaPlanner.Plan chosen = null;
        List<Route> pool = active.isEmpty() ? RouteStore.load(this) : active;
        for (Route r : pool) {
            if (!(r.enabled && r.hasLocation)) continue;
            if (alerted.contains(r.id) || recentlyAlerted(r)) continue;
            if (!active.isEmpty() ? false : !Scheduler.isNowInWindow(r)) continue;
            EtaPlanner.Plan pl = eta.plan(r, nowMs);
            if (pl == null) continue;
            if (chosen == null || pl.atMs < chosen.atMs) { chosen = pl; target = r; }
        }
        if (target == null) {
            if (immediate) { Scheduler.cancelBackstop(this, 0); etaArmedRoute = -1; etaArmedWhen = 0; }
            return;
        }
        // Never arms less than a minute ahead.
        long fireAt = Math.max(chosen.atMs, nowMs + 60_000);

        // Without immediate, the alarm is kept when it is for the same route and the new time
        // differs by under 60 s or the last arm was under 30 s ago; example: armed for 08:20:00, a
        // plan of 08:20:40 keeps it.
        if (!immediate && target.id == etaArmedRoute
                && (Math.abs(fireAt - etaArmedWhen) < 60_000 || nowMs - etaArmedWall < 30_000)) {
            return;
        }
        boolean newTarget = (target.id != etaArmedRoute);
        long prevWhen = etaArmedWhen;
        Scheduler.armBackstop(this, target.id, fireAt);
        etaArmedRoute = target.id; etaArmedWhen = fireAt; etaArmedWall = nowMs;
        TrackLog.log(this, "兜底", "按行程时间排兜底：" + target.stationName() + " "
                + hhmm(fireAt) + "（" + chosen.basis + "）");
        // The diagnostic event is logged only for immediate arms, a new route or a shift of 2
        // minutes or more; the first arm compares against 0 and always qualifies.
        long delta = Math.abs(fireAt - prevWhen);
        if (immediate || newTarget || delta >= 120_000)
            Diag.event(this, "backstop_eta", target.stationName() + " 兜底 " + hhmm(fireAt) + "：" + chosen.shortText());
    }

    /**
     * Today's midnight plus the route's effective arrival minutes, in local time.
     */
    private static long arrivalTodayMillis(Route r) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, r.effectiveArrivalMinutes());
        return c.getTimeInMillis();
    }

    /**
     * Elapsed session length in whole minutes, at least 1.
     */
    private int windowMinutes() {
        long s = sessionStartedAt > 0 ? sessionStartedAt : System.currentTimeMillis();
        return Math.max(1, (int) ((System.currentTimeMillis() - s) / 60_000));
    }

    /**
     * Marks the stop as planned so onDestroy reports its reason instead of a system kill. A running
     * session is left alone; it ends with its own window.
     */
    private void stopByDesign(String why) {
        if (!active.isEmpty()) return;

        selfStop = true; selfStopWhy = why;
        stopSelf();
    }

    /**
     * Loads the route fresh from storage, drops the alarm if the route is gone, has no location,
     * rang within the hour, or lies outside its window more than 60 minutes past arrival, and
     * otherwise requests one fix and decides in finishBackstop; example: arrival 08:30, a backstop
     * at 09:15 outside the window still proceeds, at 09:45 it is ignored.
     */
    private void handleBackstop(final long routeId) {
        Route route = null;
        for (Route r : RouteStore.load(this)) if (r.id == routeId) { route = r; break; }
        long now = System.currentTimeMillis();
        if (route == null || !route.hasLocation) {
            stopByDesign("兜底线路已不存在或没有位置");
            return;
        }
        if (!Scheduler.isNowInWindow(route)
                && now - arrivalTodayMillis(route) > 60L * 60 * 1000) {
            TrackLog.log(this, "兜底", route.stationName() + " 已过早不在窗口内，兜底闹钟忽略");
            stopByDesign("兜底时间已过窗口，忽略");
            return;
        }

        if (recentlyAlerted(route)) {
            TrackLog.log(this, "兜底", route.stationName() + " 今天已经响过，兜底闹钟跳过");
            stopByDesign("今天已经提醒过，兜底跳过");
            return;
        }
        updateNotification("行程时间兜底判定", route.stationName() + " 按位置核对是否该到站…");
        final Route target = route;
        Loc.requestOnce(this, new Loc.Callback() {
            @Override public void onLocation(Location fix) { finishBackstop(target, fix); }
        });
    }

    /**
     * Decides whether the backstop rings: inside the radius by predicted or raw distance it fires;
     * otherwise it fires by time only when nothing has fired yet, no far or later-ETA evidence
     * blocks it, and some movement is plausible. It then re-arms the next backstop, may extend a
     * running session and stops or keeps running.
     */
    private void finishBackstop(final Route route, Location fix) {
        long now = System.currentTimeMillis();
        if (recentlyAlerted(route)) {
            scheduleEtaBackstop(true);
            stopByDesign("该线路刚提醒过，兜底跳过");
            return;
        }
        double dist = fix == null ? -1
                : Geo.distanceTo(fix.getLatitude(), fix.getLongitude(), route.lat, route.lng);
        float acc = fix != null && fix.hasAccuracy() ? fix.getAccuracy() : -1;
        // A fix without a time stamp is taken as taken now, so its age is 0.
        long at = fix == null ? 0 : fix.getTime() > 0 ? fix.getTime() : now;
        long fixAge = fix == null ? -1 : Math.max(0, now - at);
        if (fix != null) {
            // The fix is fed to the ETA planner before planning, so the plan below already
            // reflects it.
            try { eta.observe(route.id, at, dist, acc,
                    fix.hasSpeed() ? fix.getSpeed() : -1f,
                    fix.hasBearing() ? fix.getBearing() : -1f,
                    fix.getLatitude(), fix.getLongitude(),
                    route.lat, route.lng, fix.getProvider()); } catch (Exception ignored) {}
        }
        // An unknown accuracy counts as trusted here, but farAway below requires a positive known
        // accuracy.
        boolean rawTrusted = fix != null
                && (acc < 0 || acc <= BACKSTOP_TRUST_ACCURACY)
                && fixAge <= BACKSTOP_MAX_FIX_AGE_MS;

        String tag = "行程时间兜底（到站 " + Route.minsToText(route.effectiveArrivalMinutes()) + "）：";
        // The predictor's distance wins when it has one; otherwise the raw distance, or -1 when
        // there was no fix.
        double pdist = predictor.predictedDistance(route.lat, route.lng, now);
        boolean havePred = pdist >= 0;
        if (!havePred) pdist = dist;
        String predTag = havePred ? "；推算 " + predictor.describe(now) : "";
        EtaPlanner.Plan plan = eta.plan(route, now);
        String basis = plan == null ? "没有可用的行程时间样本" : plan.basis;

        boolean priorSilent = alerted.isEmpty();
        boolean etaLater = plan != null && plan.atMs > now + 90_000;
        // 只有推算距离或带精度的新鲜准点才算可信的“远离”
        boolean farAway = (havePred || (fix != null && acc > 0 && acc <= BACKSTOP_TRUST_ACCURACY
                && fixAge <= BACKSTOP_MAX_FIX_AGE_MS))
                && pdist > BACKSTOP_FAR_METERS;

        boolean roughFar = pdist > BACKSTOP_ROUGH_FAR_METERS && !(plan != null && plan.approaching);
        boolean conclusionBlocked = farAway || etaLater || roughFar;

        // Having no live fix at all counts as possible movement, so a session or device that never
        // got a live fix does not block a time-based fire.
        boolean liveMoved = liveFixCount == 0 || sessionMoving || (plan != null && plan.approaching);

        // Example: no fix and no prediction gives pdist -1, so farAway and roughFar are false;
        // with no plan and nothing fired yet, this is true and the backstop rings by time.
        boolean fireByTime = priorSilent && !conclusionBlocked && liveMoved;
        String silentWhy = !priorSilent ? "本次监控已提醒过其它线路，不再按时间兜底"
                : farAway ? "定位可信但距离 " + Math.round(pdist) + "m（>3 公里），今天没走这条线，不按时间兜底"
                : etaLater ? "按当前定位重算，预计 " + hhmm(plan.etaMs) + " 才到站（兜底 "
                        + hhmm(plan.atMs) + "），还没到，不响"
                : roughFar ? "粗定位也报 " + Math.round(pdist) + "m（>10 公里）且没有靠近证据，不按时间兜底"
                : liveFixCount == 0 ? ""
                : "本次监控没有检测到移动，不按时间兜底";

        boolean fired;
        // A 5% slack on the radius: with radius 500 m, a distance up to 525 m fires.
        if (pdist >= 0 && pdist <= route.radiusMeters * 1.05) {

            lastDist = pdist; lastAcc = havePred ? predictor.anchorAccuracy() : acc;
            lastProvider = havePred ? ("predict/" + predictor.anchorProvider())
                    : (fix == null || fix.getProvider() == null ? "" : fix.getProvider());
            TrackLog.log(this, "触发", tag + route.stationName() + " 距离 " + Math.round(pdist)
                    + "m，精度 ±" + Math.round(acc) + "m（" + lastProvider + "），按兜底闹钟触发" + predTag);
            fire(route, "，行程时间兜底（位置已进圈）"
                    + (havePred ? "（推算距离 " + Math.round(pdist) + "m）" : ""));
            fired = true;
        } else if (!fireByTime) {
            TrackLog.log(this, "兜底", tag + route.stationName() + " 距离 "
                    + (pdist < 0 ? "未知" : Math.round(pdist) + "m") + "，判定为还没到，不响（"
                    + basis + "）" + predTag + (silentWhy.length() > 0 ? "，且" + silentWhy : ""));
            Diag.event(this, "backstop_skip", tag + route.stationName()
                    + " 距离 " + (pdist < 0 ? "未知" : Math.round(pdist) + "m")
                    + "，精度 ±" + Math.round(acc) + "m，本轮实时定位 " + liveFixCount
                    + " 次；" + basis + predTag
                    + (silentWhy.length() > 0 ? "，且" + silentWhy : "") + "，未触发");
            fired = false;
        } else {
            lastDist = pdist; lastAcc = acc;
            lastProvider = fix == null ? "none" : fix.getProvider() == null ? "" : fix.getProvider();
            String accDesc = fix == null ? "完全没有定位点"
                    : "定位不可信（精度 ±" + Math.round(acc) + "m，" + (fixAge / 1000)
                        + " 秒前，距离 " + Math.round(pdist) + "m）";
            TrackLog.log(this, "触发", tag + route.stationName() + " " + accDesc
                    + "，按行程时间兜底触发（" + basis + "）" + predTag);
            fire(route, "，按行程时间兜底（"
                    + (plan == null ? "无新定位，沿用上次 ETA" : plan.shortText()) + "）");
            fired = true;
        }
        // Re-plans immediately, so the route just handled is skipped if it rang and the next
        // backstop is armed.
        scheduleEtaBackstop(true);

        // Predicted or raw-trusted positions decide below whether the service may stop after a
        // fire.
        boolean positionTrusted = havePred || rawTrusted;
        // A silent decision inside a session pushes the end to the ETA plus 10 minutes, or 15
        // minutes from now when far, sharing the extension counter with the ticker but allowing up
        // to seven.
        if (!fired && !active.isEmpty()) {
            long target = 0;
            if (plan != null && plan.etaMs > now) target = plan.etaMs + 10L * 60 * 1000;
            else if (farAway) target = now + EXTEND_MS;
            if (target > stopAt && extensions < MAX_EXTENSIONS + 4) {
                extensions++; stopAt = target;
                TrackLog.log(this, "延长", "「" + route.stationName() + "」按行程时间预计 "
                        + (plan != null ? hhmm(plan.etaMs) + " 到站" : "还要更久") + "，窗口延到 "
                        + hhmm(stopAt) + "，等今天真正到站");
            }
        }
        // The service keeps running when time remains and the outcome was silent or was a
        // time-only fire. Outside a session it stops once a position has confirmed the result; a
        // running session goes on for its other routes.
        if (System.currentTimeMillis() < stopAt && (!fired || !positionTrusted)) {
            TrackLog.log(this, "兜底",
                    (fired ? "已按行程时间提醒（定位不可信），" : "本次不响，")
                    + "继续监控到窗口 " + hhmm(stopAt) + "，等更准的定位再确认");
        } else {
            stopByDesign(fired ? "兜底判定完成" : "兜底判定完成且窗口已结束");
        }
    }

    /**
     * Fires from the predictor when the predicted distance is within 85% of the radius, at least
     * 60 m closer than at the anchor fix, and the time is near arrival; example: radius 600,
     * predicted 450 passes 510, anchor 700 passes, anchor 480 fails (450 > 420). Any exception
     * means no fire.
     */
    private boolean predictedFires(Route r, long now) {
        try {
            double pd = predictor.predictedDistance(r.lat, r.lng, now);
            if (pd < 0 || pd > r.radiusMeters * 0.85) return false;

            double ad = predictor.anchorDistance(r.lat, r.lng);
            if (ad >= 0 && pd > ad - 60) return false;

            if (!nearArrival(r)) return false;

            lastDist = pd; lastAcc = predictor.anchorAccuracy();
            lastProvider = "predict/" + predictor.anchorProvider();
            String desc = predictor.describe(now);
            TrackLog.log(this, "推算", r.stationName() + " 当前点不可信，推算距离 "
                    + Math.round(pd) + "m（" + desc + "），判定已接近 → 触发");
            fire(r, "，按上次准点+移动速度推算（" + desc + "，推算距离 " + Math.round(pd) + "m）");
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Tries predicted firing from the ticker when the last fix is missing, over 60 s old, or worse
     * than 120 m accuracy; example: a fix 40 s ago at ±200 m still lets prediction run. Each
     * qualifying unalerted route near its arrival time fires.
     */
    private void checkPredictedApproach() {
        if (active.isEmpty() || !predictor.valid(System.currentTimeMillis())) return;
        long now = System.currentTimeMillis();

        if (lastFixAt != 0 && now - lastFixAt <= 60_000 && !(lastAcc >= 0 && lastAcc > 120)) return;
        for (Route r : active) {
            if (alerted.contains(r.id)) continue;
            if (!nearArrival(r)) continue;
            double pd = predictor.predictedDistance(r.lat, r.lng, now);
            if (pd < 0 || pd > r.radiusMeters * 0.85) continue;
            double ad = predictor.anchorDistance(r.lat, r.lng);

            if (ad >= 0 && pd > ad - 60) continue;
            lastDist = pd; lastAcc = predictor.anchorAccuracy();
            lastProvider = "predict/" + predictor.anchorProvider();
            lastFixGap = lastFixAt == 0 ? -1 : now - lastFixAt;
            String desc = predictor.describe(now);
            TrackLog.log(this, "推算", r.stationName() + " 没有新的可用定位点，按推算触发：推算距离 "
                    + Math.round(pd) + "m（" + desc + "）");
            fire(r, "，按上次准点+移动速度推算（" + desc + "，推算距离 " + Math.round(pd) + "m）");
        }
    }

    /**
     * Closest distance per active route for end reports, or a fixed placeholder when no route is
     * active.
     */
    private String minDistText() {
        StringBuilder sb = new StringBuilder();
        for (Route r : active) {
            Double m = minDist.get(r.id);
            if (sb.length() > 0) sb.append("；");
            sb.append(r.stationName()).append(" ").append(m == null
                    ? "没收到过定位" : Math.round(m) + "m");
        }
        return sb.length() == 0 ? "无" : sb.toString();
    }

    /**
     * Minutes from the effective arrival time, wrapped into (-720, 720], must be within -5 to +15;
     * example: arrival 23:58, now 00:05 gives 5 - 1438 = -1433, wrapped to 7, so true.
     */
    private static boolean nearArrival(Route r) {
        Calendar c = Calendar.getInstance();
        int diff = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) - r.effectiveArrivalMinutes();
        if (diff > 720) diff -= 1440; if (diff < -720) diff += 1440;
        return diff >= -5 && diff <= 15;
    }

    /**
     * True when the last fix is at most SLOW_FIX_MS old and some unalerted route has speed at
     * least MOVING_SPEED and its latest distance is below the one before.
     */
    private boolean shouldExtend(long now) {
        if (lastFixAt == 0 || now - lastFixAt > SLOW_FIX_MS) return false;
        for (Route r : active) {
            if (alerted.contains(r.id)) continue;
            Float v = lastSpeed.get(r.id); List<Double> h = distHist.get(r.id);
            if (v == null || v < MOVING_SPEED || h == null || h.size() < 2) continue;
            if (h.get(h.size() - 1) < h.get(h.size() - 2)) return true;
        }
        return false;
    }

    /**
     * Needs fine location or returns; then replays the newest cached location flagged as cached,
     * and registers GPS every 2 s and network every 3 s with no minimum distance, which matches
     * tier 1.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            TrackLog.log(this, "错误", "没有定位权限，无法监控");
            updateNotification("缺少定位权限", "请在 App 内授予定位权限（含『始终允许』）"); return;
        }

        boolean hasGps = false;
        try { hasGps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (Exception ignored) {}
        TrackLog.log(this, "定位", hasGps ? "卫星定位(GPS)已开启，优先采用"
                : "⚠️ 卫星定位(GPS)未开启 —— 只能用网络定位，误差可能数百米，请把系统定位模式改为「高精度」");
        if (!hasGps) updateNotification("卫星定位未开启", "请到系统设置把定位模式改成「高精度」，否则到站判断会不准");

        try {
            Location bestCache = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location loc = lm.getLastKnownLocation(p);
                if (loc != null && (bestCache == null || loc.getTime() > bestCache.getTime())) bestCache = loc;
            }
            // The flag is cleared right after the replay, and also if the lookup throws, so later
            // fixes count as live.
            if (bestCache != null) { lastFixWasCached = true; onLocationChanged(bestCache); lastFixWasCached = false; }
        } catch (Exception ignored) { lastFixWasCached = false; }

        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            TrackLog.log(this, "错误", "没有定位权限，无法注册定位监听");
            updateNotification("缺少定位权限", "请在 App 内授予定位权限（含『始终允许』）"); return;
        }
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this, Looper.getMainLooper()); }
        catch (Exception e) { TrackLog.log(this, "定位", "注册 GPS 监听失败：" + e.getClass().getSimpleName()); }
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this, Looper.getMainLooper()); }
        catch (Exception e) { TrackLog.log(this, "定位", "注册网络定位监听失败：" + e.getClass().getSimpleName()); }
    }

    /**
     * Every fix, live or cached, goes through here. Session-wide counters and the predictor are
     * updated once, then each active route gets its distance, history, speed estimate, learning
     * and firing rules, and finally the tier, backstop and notification are refreshed. Fixes
     * arriving with no active routes are dropped.
     */
    @Override public void onLocationChanged(Location loc) {
        if (loc == null || active.isEmpty()) return;
        long now = System.currentTimeMillis();

        // The gap uses receipt times, so it measures how often fixes arrive, not how old they are.
        lastFixGap = lastFixAt == 0 ? -1 : now - lastFixAt;
        long gap = lastFixGap;
        if (lastFixGap > SLOW_FIX_MS && !slowFixReported) {
            slowFixReported = true;
            TrackLog.log(this, "定位", "上一个定位点到现在隔了 " + (lastFixGap / 1000)
                    + " 秒 —— 定位被系统掐了，本轮判定自动放宽（进圈即响）");

            Diag.event(this, "slow_fix", "相邻定位点间隔 " + (lastFixGap / 1000)
                    + " 秒，来源 " + (loc.getProvider() == null ? "?" : loc.getProvider())
                    + "，精度 ±" + Math.round(loc.hasAccuracy() ? loc.getAccuracy() : -1) + "m");
        }
        lastFixAt = now;
        lastFixStamp = loc.getTime();
        fixCount++;
        try {
            String p = loc.getProvider();
            if (LocationManager.GPS_PROVIDER.equals(p)) gpsFixes++;
            else if (LocationManager.NETWORK_PROVIDER.equals(p)) netFixes++;
        } catch (Exception ignored) {}
        if (!lastFixWasCached) liveFixCount++;
        float accHere = loc.hasAccuracy() ? loc.getAccuracy() : -1;
        // The predictor sees every fix before the per-route rules, so predictedFires below can
        // already use this point.
        predictor.add(loc.getLatitude(), loc.getLongitude(), loc.getTime(), accHere,
                loc.hasSpeed() ? loc.getSpeed() : -1f, loc.hasBearing() ? loc.getBearing() : -1f,
                loc.getProvider());

        for (Route r : active) {
            double d = Geo.distanceTo(loc.getLatitude(), loc.getLongitude(), r.lat, r.lng);

            try { TrackBuffer.add(r.id, loc.getTime(), loc.getLatitude(), loc.getLongitude(),
                    d, accHere, loc.getProvider()); } catch (Exception ignored) {}

            // ETA samples stop once a route has fired.
            if (!alerted.contains(r.id)) {
                try { eta.observe(r.id, loc.getTime(), d, accHere,
                        loc.hasSpeed() ? loc.getSpeed() : -1f, loc.hasBearing() ? loc.getBearing() : -1f,
                        loc.getLatitude(), loc.getLongitude(),
                        r.lat, r.lng, loc.getProvider()); } catch (Exception ignored) {}
            }
            // Speed estimate from the change in distance to the station over receipt time, needing
            // more than 500 ms between fixes; example: 1200 m then 1050 m ten seconds later gives
            // 15 m/s.
            Double pd = lastDistance.get(r.id); Long pt = lastFixTime.get(r.id);
            float est = -1;
            if (pd != null && pt != null) {
                long dt = now - pt; if (dt > 500) est = (float) (Math.abs(pd - d) / (dt / 1000.0));
            }
            lastDistance.put(r.id, d); lastFixTime.put(r.id, now);

            Double existing = minDist.get(r.id);
            if (existing == null || d < existing) minDist.put(r.id, d);
            List<Double> h = distHist.get(r.id); if (h == null) { h = new ArrayList<>(); distHist.put(r.id, h); }
            h.add(d); while (h.size() > HIST) h.remove(0);
            // The larger of the reported and estimated speed is kept; an unknown speed (-1) loses
            // to any estimate.
            float speed = loc.hasSpeed() ? loc.getSpeed() : -1; if (est > speed) speed = est;
            if (speed > MAX_EST_SPEED) speed = -1; lastSpeed.put(r.id, speed);
            if (speed >= MOVING_SPEED) sessionMoving = true;
            lastAcc = accHere; lastProvider = loc.getProvider() == null ? "" : loc.getProvider(); lastDist = d;
            // The first entry into the radius each session is learned as an arrival, whether or
            // not the fix fires and even after the route rang; a test session learns nothing.
            if (!testMode && d <= r.radiusMeters && !learnedRoutes.contains(r.id)) {
                learnedRoutes.add(r.id);
                Feedback.resolveEarly(this, r);
                recordArrival(r);
                TrackLog.log(this, "学习", r.stationName() + " 首次进入半径（" + Math.round(d) + "m），按真实到站时间学习");
            }
            if (alerted.contains(r.id)) continue;

            // Example with radius 800 m: an accurate fix at 350 m fires as within half; at 600 m
            // after 900 and 700 it fires as approaching; at 500 m while still near arrival time it
            // fires through nearEnter (500 ≤ 560). An inaccurate fix at 300 m fires as rough (≤
            // 320).
            boolean accurate = (accHere < 0 || accHere <= MAX_ACCURACY);
            // 当前点精度太差时先按推算距离判断
            if (!accurate && predictedFires(r, now)) continue;
            // Every firing rule below applies only inside the radius.
            if (d > r.radiusMeters) continue;
            boolean approaching = false;
            // Approaching needs the last three distances to be strictly decreasing, so a fresh
            // route with fewer samples never counts as approaching.
            if (h.size() >= 3) { double a = h.get(h.size() - 3), b = h.get(h.size() - 2), c = h.get(h.size() - 1); approaching = (c < b && b < a); }
            boolean halfCircle = d <= r.radiusMeters * 0.5;
            boolean stationary = speed >= 0 && speed < STILL_SPEED;

            // The first fix (gap -1) counts as sparse.
            boolean sparseGap = (gap < 0 || gap > SPARSE_FIX_MS);
            boolean nearEnter = nearArrival(r) && (stationary || sparseGap) && d <= r.radiusMeters * 0.7;

            boolean roughFire = !accurate && (d <= r.radiusMeters * 0.4
                    || (nearEnter && d <= r.radiusMeters * 0.6));
            // The reason text checks the conditions in the same order they are tested.
            if (accurate && (approaching || halfCircle || nearEnter)) {
                String why = approaching ? "距离持续缩小（接近中）" : halfCircle ? "已在半径一半以内"
                        : stationary ? "已停稳在圈内" : "定位稀疏但在圈内";
                TrackLog.log(this, "触发", r.stationName() + " 距离 " + Math.round(d) + "m（精度 ±" + Math.round(accHere)
                        + "m，" + loc.getProvider() + "），" + why + (gap >= 0 ? "，距上个点 " + (gap / 1000) + " 秒" : ""));
                fire(r);
            } else if (roughFire) {

                TrackLog.log(this, "触发", r.stationName() + " 距离 " + Math.round(d) + "m，定位精度仅 ±"
                        + Math.round(accHere) + "m（" + loc.getProvider() + "）但已很近，粗定位兜底触发");
                fire(r);
            } else if (!accurate) {

                TrackLog.log(this, "跳过", r.stationName() + " 距离 " + Math.round(d)
                        + "m，精度 ±" + Math.round(accHere) + "m 太差（" + loc.getProvider() + "），等下一个点");
            } else {
                TrackLog.log(this, "观察", r.stationName() + " 距离 " + Math.round(d)
                        + "m 在半径内，但距离未持续缩小（可能是路过），暂不触发");
            }
        }
        // Uses the closest distance ever seen, so once any route has been within 8 km this session
        // the tier never drops to slow.
        double nearestM = Double.MAX_VALUE;
        for (Route r : active) { Double m = minDist.get(r.id); if (m != null && m < nearestM) nearestM = m; }
        float topSpeed = 0;
        for (Float v : lastSpeed.values()) if (v != null && v > topSpeed) topSpeed = v;
        maybeAdjustTier(nearestM == Double.MAX_VALUE ? -1 : nearestM, topSpeed);

        // Errors here are swallowed so a backstop problem never interrupts fix handling.
        try { scheduleEtaBackstop(false); } catch (Exception ignored) {}

        // Refreshes the status text on fixes 1, 4, 7 and so on.
        if (fixCount % 3 == 1) updateNotification("正在监控 " + active.size() + " 条线路" + (testMode ? "（测试）" : ""), statusText());
    }

    /**
     * Applies the tier rules with hysteresis: between 8 and 12 km with slow movement the wanted
     * tier stays the current one. A switch needs 30 s since the last, then removes every listener
     * and re-registers both providers at the new intervals.
     */
    private void maybeAdjustTier(double nearestM, float topSpeed) {
        long now = System.currentTimeMillis();
        int want = locTier;
        if (topSpeed >= MOVE_TIER_SPEED || (nearestM >= 0 && nearestM < NEAR_TIER_M)) want = 1;
        else if (nearestM > FAR_TIER_M) want = 0;
        if (want == locTier) return;
        if (now - lastTierAt < 30_000) return;
        locTier = want; lastTierAt = now;
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return;
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
            long gpsIv = (want == 1) ? 2000 : 8000;
            long netIv = (want == 1) ? 3000 : 20000;
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIv, 0, this, Looper.getMainLooper()); } catch (Exception ignored) {}
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netIv, 0, this, Looper.getMainLooper()); } catch (Exception ignored) {}
            TrackLog.log(this, "定位", (want == 1 ? "定位恢复高频（GPS 2s / 网络 3s）" : "定位降频省电（GPS 8s / 网络 20s）")
                    + "：最近线路 " + (nearestM < 0 ? "未知" : Math.round(nearestM) + "m") + "，速度 " + Math.round(topSpeed) + " m/s");
        } catch (Exception ignored) {}
    }

    /**
     * Reads the per-route time of the last ring from private preferences; under 60 minutes ago
     * counts as recent. Any error reads as not recent.
     */
    private boolean recentlyAlerted(Route r) {
        try {
            SharedPreferences p = getSharedPreferences("zenvomex_alert", MODE_PRIVATE);
            long last = p.getLong("r" + r.id, 0);
            return last > 0 && System.currentTimeMillis() - last < 60L * 60 * 1000;
        } catch (Exception e) { return false; }
    }
    /**
     * Written with apply, so the store happens in the background.
     */
    private void markAlerted(Route r) {
        try {
            getSharedPreferences("zenvomex_alert", MODE_PRIVATE)
                    .edit().putLong("r" + r.id, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    private void fire(Route r) { fire(r, ""); }
    /**
     * The preferences check spans sessions; a route found rung within the hour is still added to
     * alerted so this session stops evaluating it. Otherwise the route is marked, logged with the
     * last fix data, handed to AlarmEngine, and the backstop is re-planned without it.
     */
    private void fire(Route r, String why) {
        if (recentlyAlerted(r)) {
            alerted.add(r.id);
            TrackLog.log(this, "跳过", r.stationName() + " 最近已提醒过（60 分钟内），不再重复提醒");
            return;
        }
        markAlerted(r);
        alerted.add(r.id);

        Diag.event(this, "alarm_fired", r.stationName() + " 距离 " + Math.round(lastDist) + "m，精度 ±"
                + Math.round(lastAcc) + "m，来源 " + lastProvider
                + (lastFixGap < 0 ? "，本轮第一个点" : "，距上个点 " + (lastFixGap / 1000) + " 秒") + (why == null ? "" : why));
        AlarmEngine.start(this, r); updateNotification("已提醒：" + r.stationName(), r.announce());
        try { scheduleEtaBackstop(true); } catch (Exception ignored) {}
    }

    /**
     * Stores the minute of day of this arrival on the route as stored now; a sample within 5
     * minutes, on a 24-hour circle, of the last one is skipped, and only the newest 20 are kept;
     * example: last 23:58 (1438), now 00:02 (2), diff 1436 wraps to 4, so skipped.
     */
    private void recordArrival(Route r) {
        // The sample goes onto the route as stored now, so edits made during the session stay.
        r = RouteStore.find(this, r.id);
        if (r == null) return;
        Calendar c = Calendar.getInstance();
        int slot = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

        if (!r.arrivalHistory.isEmpty()) {
            int last = r.arrivalHistory.get(r.arrivalHistory.size() - 1);
            int diff = Math.abs(slot - last);
            if (diff > 720) diff = 1440 - diff;
            if (diff <= 5) {
                TrackLog.log(this, "学习", r.stationName() + " 与上一次样本（" + Route.minsToText(last)
                        + "）过近，本次不重复记录");
                return;
            }
        }
        r.arrivalHistory.add(slot);
        while (r.arrivalHistory.size() > 20) r.arrivalHistory.remove(0);
        RouteStore.upsert(this, r);
        TrackLog.log(this, "学习", r.stationName() + " 记录到站时间 " + Route.minsToText(slot)
                + "，样本 " + r.arrivalHistory.size() + " 个");
    }

    /**
     * One segment per active route: the last distance, or a locating placeholder before the first
     * fix.
     */
    private String statusText() {
        StringBuilder sb = new StringBuilder();
        for (Route r : active) {
            if (sb.length() > 0) sb.append("　|　");
            Double d = lastDistance.get(r.id); sb.append(r.stationName());
            if (d == null) sb.append(" 定位中…"); else sb.append(" 距 ").append(Geo.human(d));
        }
        return sb.toString();
    }

    /**
     * Low-priority ongoing notification on the monitor channel; tapping opens MainActivity, and
     * line2 shows as subtext only when non-empty.
     */
    private Notification buildNotification(String title, String text, String line2) {
        Intent open = new Intent(this, MainActivity.class); open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 1002, open, piFlags());
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "zenvomex_monitor")
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentPi);
        if (line2 != null && line2.length() > 0) b.setSubText(line2);
        return b.build();
    }
    /**
     * Always remembers the text but only posts while AlarmEngine reports inactive;
     * refreshNotification can redraw the remembered text later.
     */
    private void updateNotification(String title, String text) {
        lastTitle = title; lastText = text;
        if (AlarmEngine.isActive()) return;
        try { NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(title, text, null)); } catch (Exception ignored) {}
    }

    /**
     * Does nothing when no instance is alive.
     */
    static void refreshNotification(Context ctx) {
        MonitorService s = INSTANCE; if (s == null) return;
        try { NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, s.buildNotification(s.lastTitle, s.lastText, null)); }
        catch (Exception ignored) {}
    }

    /**
     * Stops the timers, listeners and wake lock, and reports the session end once when it started
     * and no other path reported it, labelled as test, planned or external. It then reschedules
     * alarms, arms a revive alarm, and hands the foreground slot to AlwaysOnService unless an
     * alarm is active.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(ticker); handler.removeCallbacks(noFixWatch);
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
        if (monitoring && !endReported) {
            endReported = true;
            String how = testMode ? "测试监控结束"
                    : selfStop ? "监控主动结束（" + selfStopWhy + "）"
                    : "服务被结束（未走到窗口正常结束，可能被系统回收）";
            TrackLog.log(this, "结束", how + "：窗口 " + hhmm(stopAt) + "，定位 " + fixCount
                    + " 次（GPS " + gpsFixes + " / 网络 " + netFixes + "），提醒 " + alerted.size() + " 条");
            PowerAudit.sessionEnd(this, how, windowMinutes(), fixCount, alerted.size());
            Diag.event(this, "monitor_end", how + "，窗口 " + hhmm(stopAt) + "，定位 " + fixCount
                    + " 次（GPS " + gpsFixes + " / 网络 " + netFixes + "），实际提醒 "
                    + alerted.size() + " 条线路；最近距离 " + minDistText());
            monitoring = false;

            TrackLog.maybeUpload(this, "monitor_destroy", 600000L);
        }
        active.clear();
        Scheduler.rescheduleAll(this, false);
        Scheduler.armRevive(this, System.currentTimeMillis() + Scheduler.REVIVE_INTERVAL_MS);
        try {
            if (!AlarmEngine.isActive()) {
                if (AlwaysOnService.isRunning()) {

                    // Detach leaves the notification shown for AlwaysOnService to take over;
                    // remove clears it before starting that service.
                    stopForeground(STOP_FOREGROUND_DETACH);
                    AlwaysOnService.reassertForeground(this);
                    AlwaysOnService.refreshNotification(this);
                } else {

                    stopForeground(STOP_FOREGROUND_REMOVE);
                    AlwaysOnService.start(this);
                }
            }
        } catch (Exception ignored) {}
        // Cleared last, after all end work has run.
        RUNNING = false;
        INSTANCE = null;
        super.onDestroy();
    }

    /**
     * Immutable and update-current: Android 12+ requires every PendingIntent to state its
     * mutability.
     */
    private static int piFlags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Not bindable; it is only started with intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Provider changes are ignored; a silent provider shows up only through missing fixes and the
     * noFixWatch warning.
     */
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
}
