/*
 * Covers scheduling and monitoring. Saving a route in RouteEditActivity, or opening MainActivity,
 * arms window alarms, a backup and the window job. WindowAlarmReceiver starts MonitorService;
 * simulated GPS fixes make AlarmEngine ring; the stop action, the tenth announcement and the
 * travel-time backstop end or trigger the ring. The last test checks plain rules of Scheduler,
 * Route, EtaPlanner, Predictor and LateVerifier. Services built here are kept in a list, and
 * tearDown destroys them after stopping AlarmEngine. loc() places fixes on a north-south line
 * south of the station. fix() then idles the main looper 3 s so the service's posted work runs.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** 排程与监控作业：保存线路排闹钟、窗口闹钟拉起监控按定位响铃、「我已下车」与自停、行程时间兜底，外加它们依赖的规则。 */
@RunWith(RobolectricTestRunner.class)
public class JobsScheduleMonitorTest {
    private static final double LAT = 31.2335, LNG = 121.4751;
    private Application app;
    private LocationManager lm;
    private NotificationManager nm;
    /**
     * Every MonitorService controller built in a test, destroyed in tearDown.
     */
    private final List<ServiceController<MonitorService>> services = new ArrayList<>();

    @Before public void setUp() {
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After public void tearDown() {
        AlarmEngine.stop(app);
        for (ServiceController<MonitorService> s : services) s.destroy();
    }

    @Test public void savingRouteArmsWindowAlarmBackupAndJobAtNextEnabledDay() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 2);
        // Only the weekday two days ahead is enabled, so the next window cannot fall today or
        // tomorrow.
        Route r = store("07:00", 1 << Route.dayIndex(day.get(Calendar.DAY_OF_WEEK)));
        View root = Robolectric.buildActivity(RouteEditActivity.class, new Intent().putExtra("id", r.id))
                .setup().get().getWindow().getDecorView();
        // Arrival moves from 07:00 to 8:30. The expected window start 08:20 below is ten minutes
        // before it.
        Views.find(root, TextView.class, "07:00").setText("8:30");
        Views.find(root, Button.class, "保存").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存"));

        day.set(Calendar.HOUR_OF_DAY, 8); day.set(Calendar.MINUTE, 20);
        day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<String> armed = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(r.id, i.getLongExtra("routeId", -1));
            assertEquals(start, i.getLongExtra(Scheduler.EXTRA_ARMED_AT, 0));
            // Each alarm is labelled by its start source and its offset from the window start.
            // Both must carry the route id and armedAt equal to that start.
            armed.add(i.getStringExtra("startSource") + "@" + (a.triggerAtTime - start));
        }
        // Natural order: the backup alarm2 fires 60 s after the main alarm.
        armed.sort(null);
        assertEquals(Arrays.asList("alarm2@60000", "alarm@0"), armed);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(KeepAliveJobService.JOB_WINDOW);
        // The window job's minimum latency must match the time left until the start to within a
        // minute.
        assertTrue(Math.abs(start - System.currentTimeMillis() - job.getMinLatencyMillis()) < 60_000);

        // Calendar months count from zero, hence the +1.
        String date = (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 08:20";
        assertTrue(Scheduler.describeNext(app, RouteStore.find(app, r.id)).startsWith(date + "（"));
        assertEquals(date + " · 人民广场（共 1 条线路）", Scheduler.describeSoonest(app));
    }

    @Test public void soonestWindowGetsWindowJobAndImmediateStart() {
        TimeZone zone = TimeZone.getDefault();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();   // warm up, so the timed start below is quick
            // A zone whose clock now reads hh:mm:51, so the next minute starts in about 9 s.
            TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(51_000 - System.currentTimeMillis(), 60_000L), "51"));
            // Arrival eleven minutes on puts this window's start at the next minute, about 9 s
            // away, which the window job latency must reflect.
            store(inMinutes(11), Route.MASK_EVERYDAY);   // window opens at the next minute
            // Arrival this minute means the window is already open. MainActivity must give it an
            // immediate alarm with start source app.
            Route open = store(inMinutes(0), Route.MASK_EVERYDAY);    // window already open
            Robolectric.buildActivity(MainActivity.class).setup();
            JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(KeepAliveJobService.JOB_WINDOW);
            assertTrue(job.getMinLatencyMillis() < 15_000);
            long immediate = -1;
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                if ("app".equals(i.getStringExtra("startSource"))) immediate = i.getLongExtra("routeId", -1);
            }
            assertEquals(open.id, immediate);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void windowAlarmStartsMonitorAndApproachRingsOnceAndLearnsArrival() {
        // A window alarm for a route whose window opens in two hours starts nothing.
        MonitorService idle = windowAlarm(store(inMinutes(130), Route.MASK_EVERYDAY));
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertTrue(log().contains("没有线路处于监控窗口内"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        Route r = store(inMinutes(5), Route.MASK_EVERYDAY);
        windowAlarm(r);
        assertTrue(MonitorService.RUNNING);
        // Edited during the session: learning keeps the new arrival time.
        String edited = inMinutes(6);
        View form = Robolectric.buildActivity(RouteEditActivity.class, new Intent().putExtra("id", r.id))
                .setup().get().getWindow().getDecorView();
        Views.find(form, TextView.class, r.arriveTime).setText(edited);
        Views.find(form, Button.class, "保存").performClick();
        // Ages of 90, 60 and 30 s keep the fix times rising as the distance shrinks.
        fix(3000, 10, 90);
        fix(2000, 10, 60);
        assertFalse(AlarmEngine.isActive());
        fix(900, 10, 30);   // third shrinking distance in a row, inside the 1000 m circle
        assertTrue(AlarmEngine.isActive());
        fix(600, 10, 0);

        Notification n = shadowOf(nm).getNotification(Notif.SLOT_ID);
        assertEquals(Notif.CH_ALARM, n.getChannelId());
        assertEquals("我已下车", n.actions[0].title.toString());
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one alarm screen is started, however many fixes follow the ring.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Route stored = RouteStore.find(app, r.id);
        assertEquals(edited, stored.arriveTime);
        List<Integer> learned = stored.arrivalHistory;
        assertEquals(1, learned.size());
        Calendar c = Calendar.getInstance();
        // The learned minute is within one of the current minute of day, i.e. the ring time.
        assertTrue(Math.abs(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) - learned.get(0)) <= 1);
    }

    @Test public void routeThatRangByTimeStillLearnsFirstEntryAndSettlesEarlyReport() {
        Route r = store(inMinutes(5), Route.MASK_EVERYDAY);
        MonitorService svc = windowAlarm(r);
        // No fix at all: the travel-time backstop rings by time alone, then 「太早了」.
        new WindowAlarmReceiver().onReceive(app, new Intent(Scheduler.ACTION_BACKSTOP).putExtra("backstopRouteId", r.id));
        svc.onStartCommand(started(), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));   // the one fix never comes
        assertTrue(AlarmEngine.isActive());
        AlarmEngine.stop(app);
        Intent screen = new Intent(app, AlarmActivity.class).putExtra("routeId", r.id).putExtra("mode", "arrive");
        View alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get().getWindow().getDecorView();
        Views.find(alarm, Button.class, "太早了").performClick();
        // After too early, a fix 300 m out must not ring again, yet the arrival is confirmed and
        // learned once.
        fix(300, 10, 0);
        assertFalse(AlarmEngine.isActive());
        assertEquals(1, RouteStore.find(app, r.id).arrivalHistory.size());
        assertTrue(log().contains("确实到站了"));
    }

    @Test public void testSessionLearnsNothing() {
        // The window was 200 minutes ago. Only the test button's forced 30-minute session watches
        // it, and a ring there learns nothing.
        Route r = store(inMinutes(-200), Route.MASK_EVERYDAY);
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Views.find(main, Button.class, "测试监控（30 分钟）").performClick();
        ServiceController<MonitorService> s = Robolectric.buildService(MonitorService.class, started());
        services.add(s);
        s.create().startCommand(0, 1);
        fix(400, 10, 0);
        assertTrue(AlarmEngine.isActive());
        assertTrue(RouteStore.find(app, r.id).arrivalHistory.isEmpty());
    }

    @Test public void stopActionAndTenthAnnouncementEndAlarmAndGiveSlotBack() {
        Route r = store(inMinutes(5), Route.MASK_EVERYDAY);
        MonitorService svc = windowAlarm(r);
        fix(300, 10, 0);
        Notification n = shadowOf(nm).getNotification(Notif.SLOT_ID);
        new StopAlarmReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertFalse(AlarmEngine.isActive());
        assertEquals(Notif.CH_MONITOR, shadowOf(nm).getNotification(Notif.SLOT_ID).getChannelId());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Restarted with speech ready. The tenth announcement is still playing at 199 s and the
        // ring ends within two more seconds, after exactly ten spoken texts.
        AlarmEngine.start(svc, r);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(199));   // the tenth is heard out
        assertTrue(AlarmEngine.isActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AlarmEngine.isActive());
        assertEquals(10, shadowOf(tts).getSpokenTextList().size());
        assertEquals(Notif.CH_MONITOR, shadowOf(nm).getNotification(Notif.SLOT_ID).getChannelId());
    }

    @Test public void backstopArmsFromFarFixesAndRingsOnlyInsideCircle() {
        Route r = store(inMinutes(5), Route.MASK_EVERYDAY);
        MonitorService svc = windowAlarm(r);
        // Three far fixes 600 m and 60 s apart give a speed, so a backstop alarm is armed and
        // registered with the audit as kind backstop.
        fix(9000, 150, 180);
        fix(8400, 150, 120);
        fix(7800, 150, 60);
        Intent backstop = null;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (Scheduler.ACTION_BACKSTOP.equals(i.getAction())) backstop = i;
        }
        assertEquals(r.id, backstop.getLongExtra("backstopRouteId", -1));
        String audit = app.getSharedPreferences("zenvomex_alarm_audit", 0).getString("entries", "");
        assertTrue(audit.contains("\"kind\":\"backstop\"") && audit.contains("人民广场"));

        // A last known fix 8000 m out is too far, so the backstop is skipped.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(8000, 20, 0));
        new WindowAlarmReceiver().onReceive(app, backstop);
        svc.onStartCommand(started(), 0, 2);
        assertFalse(AlarmEngine.isActive());
        assertTrue(log().contains("backstop_skip"));

        // At 800 m, inside the circle, the same backstop rings.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(800, 20, 0));
        new WindowAlarmReceiver().onReceive(app, backstop);
        svc.onStartCommand(started(), 0, 3);
        assertTrue(AlarmEngine.isActive());
        assertTrue(log().contains("按兜底闹钟触发"));
    }

    @Test public void backstopDuringSessionKeepsWatchingOtherRoutes() {
        Route a = store(inMinutes(5), Route.MASK_EVERYDAY);
        Route b = new Route();
        b.destName = "静安寺";
        // 0.05 degrees north puts B about 5566 m beyond A's station.
        b.lat = LAT + 0.05; b.lng = LNG; b.hasLocation = true;
        b.arriveTime = a.arriveTime;
        b.daysMask = Route.MASK_EVERYDAY;
        RouteStore.upsert(app, b);
        MonitorService svc = windowAlarm(a);
        Intent backstop = new Intent(Scheduler.ACTION_BACKSTOP).putExtra("backstopRouteId", a.id);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(800, 20, 0));
        new WindowAlarmReceiver().onReceive(app, backstop);
        svc.onStartCommand(started(), 0, 2);   // rings A on a trusted position
        assertTrue(AlarmEngine.isActive());
        AlarmEngine.stop(app);
        new WindowAlarmReceiver().onReceive(app, backstop);
        // A has already rung, so this backstop leaves the service running for B.
        svc.onStartCommand(started(), 0, 3);   // A has rung already
        assertFalse(shadowOf(svc).isStoppedBySelf());
        // A negative distance puts the fix north of A's station. 5566 − 5266 leaves it 300 m short
        // of B.
        fix(-5266, 10, 0);   // 300 m short of B
        assertTrue(AlarmEngine.isActive());
        assertTrue(log().contains("静安寺"));
    }

    @Test public void rulesMidnightWindowDayMaskJumpsAndLateness() {
        // Arrival 00:05 on Mondays only: the window opens Sunday 23:55 (2026-12-13) and ends Monday 00:20.
        Route r = new Route();
        r.arriveTime = "00:05";
        r.daysMask = 1;
        assertEquals(at(13, 23, 55).getTimeInMillis(),
                Scheduler.nextTriggerMillis(r, at(13, 12, 0).getTimeInMillis(), false));
        assertTrue(Scheduler.inWindow(r, at(13, 23, 57)));
        // The window end at 23:57 Sunday falls on Monday, across midnight.
        assertEquals(at(14, 0, 20).getTimeInMillis(), Scheduler.windowEndTodayMillis(r, at(13, 23, 57)));
        assertTrue(Scheduler.inWindow(r, at(14, 0, 10)));
        assertFalse(Scheduler.inWindow(r, at(14, 23, 57)));   // Tuesday's window: not enabled
        // A start 3 s ahead is still this week's, as its start or as an immediate start.
        long start = at(13, 23, 55).getTimeInMillis();
        assertEquals(start, Scheduler.nextTriggerMillis(r, start - 3000, false));
        assertEquals(start, Scheduler.nextTriggerMillis(r, start - 3000, true));

        // Learned 08:27 and 08:29 against 08:30: the median is 08:28.
        Route learned = new Route();
        learned.arriveTime = "08:30";
        learned.arrivalHistory.addAll(Arrays.asList(507, 509));
        // (507 + 509) / 2 = 508.
        assertEquals(508, learned.medianArrivalMinutes());

        // A far reading 50 s before a slow crawl is a jump, not a 20-30 m/s approach.
        EtaPlanner eta = new EtaPlanner();
        Route slow = new Route();
        long now = System.currentTimeMillis();
        // {seconds, metres}: 10100 to 7000 m in 50 s would be 62 m/s. The next three readings give
        // 200 m over 120 s, about 1.67 m/s, the speed expected.
        double[][] samples = {{-180, 10100}, {-130, 7000}, {-70, 6900}, {-10, 6800}};
        for (double[] s : samples)
            eta.observe(slow.id, now + (long) s[0] * 1000, s[1], 10, -1, -1, 0, 0, 0, 0, "gps");
        assertEquals(200 / 120.0, eta.plan(slow, now).speedMps, 0.01);

        // 6920 m then 6500 m a minute apart: a ±400 m fix rings about 84 s before a ±20 m one.
        long[] backstop = new long[2];
        float[] accuracy = {20, 400};
        for (int k = 0; k < 2; k++) {
            EtaPlanner planner = new EtaPlanner();
            Route g = new Route();
            g.radiusMeters = 500;
            planner.observe(g.id, now - 60_000, 6920, accuracy[k], -1, -1, 0, 0, 0, 0, "gps");
            planner.observe(g.id, now, 6500, accuracy[k], -1, -1, 0, 0, 0, 0, "gps");
            backstop[k] = planner.plan(g, now).atMs;
        }
        // Both runs cover 420 m in 60 s, i.e. 7 m/s. The 84.3 s gap is about 590 m of travel at
        // that speed.
        assertEquals(84_300, backstop[0] - backstop[1], 1000);

        // Fixes 5 s apart still give a speed (225 m in 15 s); standing still, or a fix reporting
        // speed 0, ends the extrapolation.
        Predictor pr = new Predictor();
        // 75 m in degrees of latitude at 111,320 m per degree. Four fixes 5 s apart cover 225 m in
        // 15 s.
        double step = 75 / 111_320.0;
        for (int k = 0; k <= 3; k++) pr.add(LAT + k * step, LNG, now + k * 5000, 10, -1, -1, "gps");
        assertTrue(pr.valid(now + 15_000));
        // Same position 15 s later: standing still makes the prediction invalid. Moving again
        // three steps makes it valid, and a fix reporting speed 0 ends it.
        pr.add(LAT + 3 * step, LNG, now + 30_000, 10, -1, -1, "gps");
        assertFalse(pr.valid(now + 30_000));
        pr.add(LAT + 6 * step, LNG, now + 45_000, 10, -1, -1, "gps");
        assertTrue(pr.valid(now + 45_000));
        pr.add(LAT + 6 * step, LNG, now + 46_000, 10, 0, -1, "gps");
        assertFalse(pr.valid(now + 46_000));

        // In, out, and in again: lateness counts from the last crossing of the 1150 m line, interpolated.
        long t0 = 1_700_000_000_000L;
        List<LateVerifier.Fix> track = new ArrayList<>();
        double[][] pts = {{0, 1500}, {60, 900}, {120, 1400}, {180, 800}, {200, 700}};
        for (double[] p : pts) track.add(new LateVerifier.Fix(t0 + (long) p[0] * 1000, p[1], 20));
        // Crossings of 1150 m fall at 35 s (in), 90 s (out) and 145 s (in again). The last counts
        // against the ring at 300 s: 300 − 145 = 155 s.
        LateVerifier.Result res = LateVerifier.analyze(track, t0 + 300_000, t0 + 310_000, 1000);
        assertTrue(res.confident);
        assertEquals(155_000, res.lateMs);
    }

    private Route store(String arrive, int mask) {
        Route r = new Route();
        r.destName = "人民广场";
        r.lat = LAT; r.lng = LNG; r.hasLocation = true;
        r.arriveTime = arrive;
        r.daysMask = mask;
        RouteStore.upsert(app, r);
        return r;
    }

    private static String inMinutes(int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, m);
        // Wraps past midnight to the next day's HH:mm with no date attached.
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }

    private static Calendar at(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so each time is an exact minute.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, h, m);
        return c;
    }

    /** The window alarm as AlarmManager delivers it, then the monitor service it starts. */
    private MonitorService windowAlarm(Route r) {
        new WindowAlarmReceiver().onReceive(app, new Intent(Scheduler.ACTION_WINDOW_START)
                .putExtra("routeId", r.id).putExtra("startSource", "alarm"));
        ServiceController<MonitorService> s = Robolectric.buildService(MonitorService.class, started());
        services.add(s);
        return s.create().startCommand(0, 1).get();
    }

    private Intent started() {
        Intent i;
        // Drains the started-service queue up to MonitorService, discarding any other service
        // started before it.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(MonitorService.class.getName())) return i;
        throw new AssertionError("MonitorService not started");
    }

    /** A GPS fix `m` metres south of the station moving north at 10 m/s, `ageS` seconds old. */
    private Location loc(double m, float acc, int ageS) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Metres to degrees of latitude at 111,320 m per degree. A negative m lands north of the
        // station.
        l.setLatitude(LAT - m / 111_320.0);
        l.setLongitude(LNG);
        l.setAccuracy(acc);
        l.setSpeed(10);
        l.setBearing(0);
        l.setTime(System.currentTimeMillis() - ageS * 1000L);
        // Wall time is backdated by ageS, while the elapsed-realtime stamp is the current one.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void fix(double m, float acc, int ageS) {
        shadowOf(lm).simulateLocation(loc(m, acc, ageS));
        // Three idle seconds let the service handle the fix and run anything it posted before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String log() { return String.join("\n", TrackLog.read(app, 400)); }
}
