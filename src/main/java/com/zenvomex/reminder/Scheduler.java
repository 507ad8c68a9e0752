package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedules the window-start alarms for routes, plus the revive and backstop
 * alarms and the keep-alive job. Wake alarms are armed as alarm clocks
 * (setAlarmClock), falling back to exact / inexact idle alarms when that fails.
 */
public class Scheduler {

    /**
     * Window alarms from every path (primary, backup, immediate) share this action and
     * WindowAlarmReceiver, so only the request code tells them apart.
     */
    public static final String ACTION_WINDOW_START = "com.zenvomex.reminder.WINDOW_START";
    public static final String EXTRA_ARMED_AT = "armedAt";
    public static final String EXTRA_ARM_WALL = "armWall";
    public static final String EXTRA_EXACT_AT_ARM = "exactAtArm";

    public static final long REVIVE_INTERVAL_MS = 60 * 60 * 1000L;

    public static final String ACTION_REVIVE = "com.zenvomex.reminder.REVIVE";

    public static final String ACTION_BACKSTOP = "com.zenvomex.reminder.TIME_BACKSTOP";

    /**
     * PendingIntents match on request code plus action and component; extras are not compared, so
     * these fixed codes make revive, backstop and the immediate start single app-wide slots.
     */
    private static final int IMMEDIATE_REQUEST = 1;
    private static final int REVIVE_REQUEST = 2;
    private static final int BACKSTOP_REQUEST = 3;

    /** Primary window-start PendingIntent for routeId (no armed extras). */
    public static PendingIntent pending(Context ctx, long routeId) {
        // Extras do not affect matching, so this form also finds, cancels or overwrites an alarm
        // that was armed with real extras.
        return pending(ctx, routeId, 0L, false, 0L);
    }

    public static PendingIntent pending(Context ctx, long routeId, long armedAt) {
        return pending(ctx, routeId, armedAt, false, 0L);
    }

    public static PendingIntent pending(Context ctx, long routeId, long armedAt,
                                        boolean exactAtArm, long armWall) {
        Intent i = new Intent(ctx, WindowAlarmReceiver.class);
        i.setAction(ACTION_WINDOW_START);
        i.putExtra("routeId", routeId);
        i.putExtra("startSource", "alarm");
        i.putExtra(EXTRA_ARMED_AT, armedAt);
        i.putExtra(EXTRA_EXACT_AT_ARM, exactAtArm);
        i.putExtra(EXTRA_ARM_WALL, armWall);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing intent for this route instead of
        // adding a second one.
        return PendingIntent.getBroadcast(ctx, requestCode(routeId), i, piFlags());
    }

    /**
     * Schedule the next window-start alarm for every enabled route, and cancel
     * alarms for disabled routes.
     */
    public static void rescheduleAll(Context ctx) {
        rescheduleAll(ctx, true);
    }

    /** PendingIntent that fires ~3 seconds from now for the given route. */
    public static PendingIntent immediatePending(Context ctx, long routeId) {
        return immediatePending(ctx, routeId, true);
    }

    public static PendingIntent immediatePending(Context ctx, long routeId, boolean exact) {
        Intent i = new Intent(ctx, WindowAlarmReceiver.class);
        i.setAction(ACTION_WINDOW_START);
        i.putExtra("routeId", routeId);
        i.putExtra("startSource", "app");
        // trigger at now+3s
        long now = System.currentTimeMillis();
        i.putExtra(EXTRA_ARMED_AT, now + 3_000L);
        i.putExtra(EXTRA_ARM_WALL, now);
        i.putExtra(EXTRA_EXACT_AT_ARM, exact);
        // All routes share IMMEDIATE_REQUEST, so at most one immediate start can be pending; a
        // later call replaces the route id of an earlier one.
        return PendingIntent.getBroadcast(ctx, IMMEDIATE_REQUEST, i, piFlags());
    }

    /** Cancel both the primary and the backup window alarm of a route. */
    public static void cancelRoute(Context ctx, long routeId) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            am.cancel(pending(ctx, routeId));
            // Backup extras are ignored for matching; this cancels whatever backup is pending for
            // the route.
            am.cancel(backupPending(ctx, routeId, 0L, true, 0L));
            AlarmAudit.clearExpectation(ctx, routeId);   // 删掉的线路不再核对漏响
        } catch (Exception ignored) {}
    }

    /** Backup request code, derived from the primary one. */
    private static int backupRequestCode(long routeId) {
        // The constant is non-zero and its top bit is clear, so the result stays non-negative and
        // always differs from this route's primary code.
        return (requestCode(routeId) ^ 0x2F1B3C5D) & Integer.MAX_VALUE;
    }

    /** The BACKUP window-start PendingIntent for routeId (same WINDOW_START
     *  action, its own request code so it doesn't replace the primary). */
    public static PendingIntent backupPending(Context ctx, long routeId, long armedAt,
                                              boolean exactAtArm, long armWall) {
        Intent i = new Intent(ctx, WindowAlarmReceiver.class);
        i.setAction(ACTION_WINDOW_START);
        i.putExtra("routeId", routeId);
        i.putExtra("startSource", "alarm2");
        i.putExtra(EXTRA_ARMED_AT, armedAt);
        i.putExtra(EXTRA_EXACT_AT_ARM, exactAtArm);
        i.putExtra(EXTRA_ARM_WALL, armWall);
        return PendingIntent.getBroadcast(ctx, backupRequestCode(routeId), i, piFlags());
    }

    /** Whether the primary window-start alarm still exists for routeId.
     *  Read-only (FLAG_NO_CREATE); false on any error. */
    public static boolean windowAlarmExists(Context ctx, long routeId) {
        try {
            Intent i = new Intent(ctx, WindowAlarmReceiver.class);
            i.setAction(ACTION_WINDOW_START);
            // No extras are needed because matching ignores them; FLAG_NO_CREATE returns null
            // instead of creating an intent when none is pending.
            return PendingIntent.getBroadcast(ctx, requestCode(routeId), i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
        } catch (Exception e) { return false; }
    }

    /** Whether the backstop alarm is pending. Read-only (FLAG_NO_CREATE). */
    public static boolean backstopExists(Context ctx) {
        try {
            Intent i = new Intent(ctx, WindowAlarmReceiver.class);
            i.setAction(ACTION_BACKSTOP);
            // One shared code for all routes, so this reports whether any route's backstop is
            // pending.
            return PendingIntent.getBroadcast(ctx, BACKSTOP_REQUEST, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
        } catch (Exception e) { return false; }
    }

    /** Whether the revive alarm is pending. Read-only (FLAG_NO_CREATE). */
    public static boolean reviveExists(Context ctx) {
        try {
            Intent i = new Intent(ctx, ReviveReceiver.class);
            i.setAction(ACTION_REVIVE);
            return PendingIntent.getBroadcast(ctx, REVIVE_REQUEST, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
        } catch (Exception e) { return false; }
    }

    /** Names of ENABLED routes that have a location and an upcoming window
     *  start but NO pending primary window alarm. An error returns what was
     *  collected so far. */
    public static java.util.List<String> missingAlarmRoutes(Context ctx) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        try {
            long nowMs = System.currentTimeMillis();
            for (Route r : RouteStore.load(ctx)) {
                if (!r.enabled || !r.hasLocation) continue;
                // With false, an already-open window does not count as a start, so that route is
                // only checked against its next future start.
                long next = nextTriggerMillis(r, nowMs, false);
                if (next <= 0) continue; // no enabled day in the next week, not "missing"
                if (!windowAlarmExists(ctx, r.id)) missing.add(r.stationName());
            }
        } catch (Exception e) { /* return what was collected */ }
        return missing;
    }

    /**
     * Re-arm every route: cancel its primary and backup alarms, then for an
     * enabled route with a location arm the primary at its next upcoming window
     * start, the keep-alive job, and a backup alarm 60 s later. When
     * {@code startIfOpen} is set and no monitor is running, a route whose
     * window is already open (or opens within ~10 s) gets an immediate start.
     */
    public static void rescheduleAll(Context ctx, boolean startIfOpen) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        List<Route> routes = RouteStore.load(ctx);
        long nowMs = System.currentTimeMillis();
        // Before Android 12 exact alarms need no grant; the result is stored in the alarm extras
        // and the audit.
        boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || am.canScheduleExactAlarms();
        List<Long> liveIds = new ArrayList<>();
        for (Route route : routes) liveIds.add(route.id);
        AlarmAudit.pruneExpectations(ctx, liveIds); // prune audit for deleted routes
        long soonestRouteId = -1, soonestTrig = -1, firstStart = -1;
        for (Route r : routes) {
            try {
                // Cancel first so a route that is now disabled or has lost its location keeps no
                // stale alarm.
                am.cancel(pending(ctx, r.id));
                am.cancel(backupPending(ctx, r.id, 0L, true, 0L));
            } catch (Exception ignored) {}
            if (!r.enabled || !r.hasLocation) {
                // No alarm is expected for a disabled / location-less route.
                AlarmAudit.clearExpectation(ctx, r.id);
                continue;
            }
            long pnext = nextTriggerMillis(r, nowMs, false);
            if (pnext > 0) {
                // armedAt carries the intended trigger time and armWall the wall time of arming,
                // so the receiver can compare the two.
                armAlarm(am, pnext, pending(ctx, r.id, pnext, canExact, nowMs));
                // The job uses one fixed id, so it is armed once after the loop, at the earliest
                // window start.
                if (firstStart < 0 || pnext < firstStart) firstStart = pnext;
                // The backup fires 60 s after the primary but carries the same intended time pnext
                // in EXTRA_ARMED_AT.
                armAlarm(am, pnext + 60_000L,
                        backupPending(ctx, r.id, pnext, canExact, nowMs));
                AlarmAudit.noteWindowArmed(ctx, r.id, pnext, nowMs, canExact, r.stationName());
            }
            // The qualifying route with the earliest trigger is picked.
            if (startIfOpen && !MonitorService.RUNNING) {
                long nowTrig = nextTriggerMillis(r, nowMs, true);
                // With true, an open window yields now+3 s; the 10 s bound also takes starts 5–10
                // s away.
                if (nowTrig > 0 && nowTrig <= nowMs + 10_000L && (soonestRouteId < 0 || nowTrig < soonestTrig)) {
                    soonestRouteId = r.id;
                    soonestTrig = nowTrig;
                }
            }
        }
        if (firstStart > 0) armWindowJob(ctx, firstStart);

        // Any route id works here because the code is fixed and extras are not compared; this
        // clears a leftover immediate start.
        try { am.cancel(immediatePending(ctx, 0L)); } catch (Exception ignored) {}
        if (soonestRouteId >= 0) {
            armAlarm(am, nowMs + 3_000L, immediatePending(ctx, soonestRouteId, canExact));
        }
    }

    /** PendingIntent for the revive alarm. */
    public static PendingIntent revivePending(Context ctx) {
        Intent i = new Intent(ctx, ReviveReceiver.class);
        i.setAction(ACTION_REVIVE);
        return PendingIntent.getBroadcast(ctx, REVIVE_REQUEST, i, piFlags());
    }

    /**
     * Arm the revive alarm at {@code triggerAt} (at least one minute from now).
     * Prefers setAlarmClock; falls back to an exact idle alarm, or an inexact
     * one when exact alarms are not allowed.
     */
    public static void armRevive(Context ctx, long triggerAt) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = revivePending(ctx);
            am.cancel(pi);
            // Never arm in the past: clamp to now+1 min.
            long trigger = Math.max(triggerAt, System.currentTimeMillis() + 60_000L);
            try {
                // On Android 12+ setAlarmClock throws without the exact-alarm grant; the catch
                // moves on to the idle alarm below.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, null), pi);
                return;
            } catch (Exception ignored) { /* fall through to exact */ }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (Exception ignored) {}
    }

    /** PendingIntent for the backstop alarm of a route. */
    public static PendingIntent backstopPending(Context ctx, long routeId) {
        Intent i = new Intent(ctx, WindowAlarmReceiver.class);
        i.setAction(ACTION_BACKSTOP);
        i.putExtra("backstopRouteId", routeId);
        // Every route shares BACKSTOP_REQUEST, so arming one route's backstop replaces another's
        // and updates backstopRouteId.
        return PendingIntent.getBroadcast(ctx, BACKSTOP_REQUEST, i, piFlags());
    }

    /** Schedule the persisted keep-alive job to run around {@code triggerAt}. */
    public static void armWindowJob(Context ctx, long triggerAt) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // A past trigger gives delay 0; the deadline adds 720,000 ms (12 min) as the latest
            // run time.
            long delay = Math.max(0L, triggerAt - System.currentTimeMillis());
            // Scheduling with an existing id replaces that pending job.
            js.schedule(new JobInfo.Builder(KeepAliveJobService.JOB_WINDOW, new ComponentName(ctx, KeepAliveJobService.class))
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 720_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) {}
    }

    /** Arm the backstop alarm for a route (at least 30 s from now) and record
     *  it in the alarm audit. */
    public static void armBackstop(Context ctx, long routeId, long triggerAt) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = backstopPending(ctx, routeId);
            am.cancel(pi);
            // The trigger is never less than 30 s from now.
            long trigger = Math.max(triggerAt, System.currentTimeMillis() + 30_000L);
            armAlarm(am, trigger, pi);
            // Stays empty when the route is no longer stored.
            String station = "";
            try {
                for (Route r : RouteStore.load(ctx)) {
                    if (r.id == routeId) { station = r.stationName(); break; }
                }
            } catch (Exception ignored) {}
            AlarmAudit.noteBackstopArmed(ctx, trigger, System.currentTimeMillis(),
                    PermAudit.canExact(ctx), station);
        } catch (Exception ignored) {}
    }

    /** Cancel the backstop alarm and clear its audit entry. */
    public static void cancelBackstop(Context ctx, long routeId) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Cancels the single shared backstop, whichever route armed it.
            am.cancel(backstopPending(ctx, routeId));
            AlarmAudit.clearBackstop(ctx);
        } catch (Exception ignored) {}
    }

    /** Best-effort arm: alarm clock first, then an exact (or, without the
     *  permission, inexact) idle alarm, then an inexact idle alarm. */
    public static void armAlarm(AlarmManager am, long triggerAt, PendingIntent pi) {
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, null), pi);
            return;
        } catch (Exception ignored) {}
        try {
            // Without the exact grant on Android 12+, exact calls throw, so the inexact idle alarm
            // is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
            return;
        } catch (Exception ignored) {}
        // Last resort when the exact call itself threw.
        try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi); }
        catch (Exception ignored) {}
    }

    public static long nextTriggerMillis(Route r, long nowMs) {
        return nextTriggerMillis(r, nowMs, true);
    }

    /**
     * Next window start in the future on an enabled day within the next week,
     * or -1. With {@code startIfOpen} set, a window that is already open (or
     * opens within 5 s) on an enabled day yields now+3s instead.
     */
    public static long nextTriggerMillis(Route r, long nowMs, boolean startIfOpen) {
        // May be negative; Calendar.add then moves into the previous day, e.g. -60 from midnight
        // gives 23:00 the evening before.
        int startMin = r.windowStartMinutes();

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMs);
        // Offsets 0–7 span eight days, so a route enabled on one weekday only still finds next
        // week's start once today's has passed.
        for (int offset = 0; offset <= 7; offset++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_YEAR, offset);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            // The enabled-day test uses the day whose midnight is the base, even when a negative
            // start falls on the evening before.
            int dow = day.get(Calendar.DAY_OF_WEEK);
            if (!r.isDayEnabled(dow)) continue;

            Calendar start = (Calendar) day.clone();
            start.add(Calendar.MINUTE, startMin);

            long trig = start.getTimeInMillis();
            if (trig > nowMs + 5 * 1000) return trig; // future trigger found

            if (startIfOpen) {
                // inside this day's window (or opening within 5 s), not yet ended -> trigger now-ish
                long end = dayEndMillis(r, day, 0);
                // E.g. start 07:00, end 09:00, now 08:00: returns now+3,000 ms. The end is
                // inclusive.
                if (nowMs >= trig - 5 * 1000 && nowMs <= end) return nowMs + 3000;
            } else if (trig > nowMs) return trig; // a start 5 s or less ahead is kept
        }
        return -1;
    }

    /** Absolute millis of a day's window end. */
    private static long dayEndMillis(Route r, Calendar day, int offset) {
        Calendar d = (Calendar) day.clone();
        d.add(Calendar.DAY_OF_YEAR, offset);
        int endMin = r.windowEndMinutes();
        d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        d.add(Calendar.MINUTE, endMin);
        return d.getTimeInMillis();
    }

    /** True when now falls inside the route's window on an enabled day. */
    public static boolean isNowInWindow(Route r) {
        return inWindow(r, Calendar.getInstance());
    }

    /** Whether `when` falls inside the route's window on an enabled day. A
     *  negative start means the window begins the evening before. */
    public static boolean inWindow(Route r, Calendar when) {
        int start = r.windowStartMinutes();
        int end = r.windowEndMinutes();
        // Minute of the day, 0 to 1439; seconds are ignored, so the whole end minute counts.
        int nowMin = when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE);
        // Example: start -120 (22:00 before), end 360 (06:00). At 23:00 (1380) start becomes 1320,
        // so it is in; at 12:00 (720) it is out.
        if (start < 0) {
            // The evening part belongs to the next day's window, so that day's mask decides it.
            int dow = when.get(Calendar.DAY_OF_WEEK);
            if (!r.isDayEnabled(nowMin > end ? dow % 7 + 1 : dow)) return false;
            if (nowMin > end) {
                // after the end: only the evening part (start + 1 day) counts
                start += 1440;
                if (nowMin < start) return false;
            }
            return true;
        }
        if (!r.isDayEnabled(when.get(Calendar.DAY_OF_WEEK))) return false;
        // Both ends are inclusive.
        return nowMin >= start && nowMin <= end;
    }

    /** Today's window end (absolute millis); in the evening part of a window that starts the day
     *  before, the next day's end. */
    public static long windowEndTodayMillis(Route r, Calendar now) {
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return dayEndMillis(r, now, nowMin >= r.windowStartMinutes() + 1440 ? 1 : 0);
    }

    /**
     * Absolute start of the window in millis: scans the three days around
     * `now` and returns the latest start that is no more than one minute in
     * the future, or 0 if none.
     */
    public static long windowStartTodayMillis(Route r, Calendar now) {
        // Enabled days are not checked; a start up to 60 s ahead counts, e.g. at 06:59:30 today's
        // 07:00 start is returned.
        long nowMs = now.getTimeInMillis();
        long best = 0;
        for (int offset = -1; offset <= 1; offset++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_YEAR, offset);
            day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
            day.add(Calendar.MINUTE, r.windowStartMinutes());
            long s = day.getTimeInMillis();
            if (s <= nowMs + 60_000L && s > best) best = s; // not in the future
        }
        return best;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // -- human-readable predictions for the UI -------------------------------

    /**
     * "下次闹钟" for the whole app: the soonest upcoming trigger among enabled
     * routes with a location, plus the number of such routes.
     */
    public static String describeSoonest(Context ctx) {
        List<Route> routes = RouteStore.load(ctx);
        long nowMs = System.currentTimeMillis();
        // Long.MAX_VALUE stays when enabled routes exist but none has a start within the week,
        // giving "未排定".
        long best = Long.MAX_VALUE;
        String bestName = null;
        int active = 0;
        for (Route r : routes) {
            if (!r.enabled || !r.hasLocation) continue;
            active++;
            // With true, an open window counts as now+3 s and shows as today.
            long t = nextTriggerMillis(r, nowMs, true);
            if (t > 0 && t < best) { best = t; bestName = r.stationName(); }
        }
        if (active == 0) return "没有启用的线路";
        if (best == Long.MAX_VALUE) return "未排定";
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(best);
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String dpart;
        if (sameDay(when, today)) dpart = "今天";
        else if (sameDay(when, tomorrow)) dpart = "明天";
        else dpart = (when.get(Calendar.MONTH) + 1) + "月" + when.get(Calendar.DAY_OF_MONTH) + "日";
        return dpart + " " + Route.two(when.get(Calendar.HOUR_OF_DAY)) + ":"
                + Route.two(when.get(Calendar.MINUTE)) + " · " + bestName
                + "（共 " + active + " 条线路）";
    }

    /** Human description of when this route's next window starts; a route that is never armed shows 未排定. */
    public static String describeNext(Context ctx, Route r) {
        if (!r.enabled || !r.hasLocation) return "未排定";
        if (isNowInWindow(r)) {
            return "现在就在监控窗口内（" + r.windowText() + "）";
        }
        long nowMs = System.currentTimeMillis();
        long next = nextTriggerMillis(r, nowMs, false);
        if (next <= 0) return "未排定";

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(next);
        // Uses a fresh clock reading; e.g. 5,400,000 ms gives 1 hour 30 min. Minutes round down,
        // so 59,999 ms shows as 0.
        long diff = next - System.currentTimeMillis();
        long hours = diff / (3600 * 1000);
        long mins = (diff % (3600 * 1000)) / (60 * 1000);

        String dayPart = (when.get(Calendar.MONTH) + 1) + "月"
                + when.get(Calendar.DAY_OF_MONTH) + "日";

        String hm = Route.two(when.get(Calendar.HOUR_OF_DAY)) + ":"
                + Route.two(when.get(Calendar.MINUTE));
        String rel = (hours > 0 ? hours + " 小时 " : "") + mins + " 分后";
        return dayPart + " " + hm + "（" + rel + "）";
    }

    public static int requestCode(long routeId) {
        // MurmurHash3 fmix64 finalizer folded into the non-negative int range.
        long h = routeId;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        h = h ^ (h >>> 33);
        // Deterministic, so a route keeps the same code across restarts; the mask keeps 31 bits, 0
        // to 2^31-1. Distinct ids can still collide.
        return (int) (h & 0x7fff_ffffL);
    }
    private static int piFlags() {
        // Android 12+ requires a mutability flag on every PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

}
