package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsScheduleMonitorTest {
    Application app;

    @Before public void setUp() {
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    Route route(int arriveOffsetMin) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, arriveOffsetMin);
        Route r = new Route();
        r.destName = "测试站"; r.lat = 31.2; r.lng = 121.4; r.hasLocation = true;
        r.arriveTime = Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
        r.daysMask = Route.MASK_EVERYDAY;
        return r;
    }

    static String t(long ms) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms); return c.getTime().toString(); }

    void dumpAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            System.out.println("PROBE alarm " + t(a.triggerAtTime) + " " + i.getAction() + " " + i.getExtras() + " clock=" + a.getAlarmClockInfo());
        }
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        System.out.println("PROBE jobs " + js.getAllPendingJobs());
    }

    void log() { for (String s : TrackLog.read(app, 400)) System.out.println("LOG " + s); TrackLog.clear(app); }

    @Test public void probeSchedule() {
        System.out.println("PROBE now=" + t(System.currentTimeMillis()) + " tz=" + java.util.TimeZone.getDefault().getID());
        Route r = route(120);
        RouteStore.upsert(app, r);
        Scheduler.rescheduleAll(app);
        dumpAlarms();
        System.out.println("PROBE describeNext=" + Scheduler.describeNext(app, r));
        System.out.println("PROBE describeSoonest=" + Scheduler.describeSoonest(app));
        log();
    }

    Location fix(double metersSouth, float acc, float speed, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(31.2 - metersSouth / 111320.0); l.setLongitude(121.4);
        l.setAccuracy(acc); if (speed >= 0) l.setSpeed(speed); l.setBearing(0);
        l.setTime(time); l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos()); return l;
    }

    @Test public void probeMonitor() {
        ShadowSettings.setCanDrawOverlays(true);
        Route r = route(0);
        RouteStore.upsert(app, r);
        Intent in = new Intent(Scheduler.ACTION_WINDOW_START).putExtra("routeId", r.id).putExtra("startSource", "alarm");
        new WindowAlarmReceiver().onReceive(app, in);
        Intent si;
        while ((si = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("PROBE started " + si.getComponent() + " " + si.getExtras());
            if (si.getComponent().getClassName().endsWith("MonitorService")) break;
        }
        MonitorService svc = Robolectric.buildService(MonitorService.class, si).create().startCommand(0, 1).get();
        System.out.println("PROBE RUNNING=" + MonitorService.RUNNING);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        final int[] cnt = {0};
        lm.requestLocationUpdates("gps", 2000, 0, new android.location.LocationListener() { public void onLocationChanged(Location l) { cnt[0]++; System.out.println("PROBE mine got " + l.getTime()); } }, Looper.getMainLooper());
        System.out.println("PROBE fastest=" + shadowOf(lm).getLocationRequests("gps").get(0).getFastestInterval() + " min=" + shadowOf(lm).getLocationRequests("gps").get(0).getMinUpdateIntervalMillis());
        double[] ds = {3000, 2000, 900, 600, 300};
        for (int i = 0; i < ds.length; i++) {
            shadowOf(lm).simulateLocation(fix(ds[i], 10, 10, now - (ds.length - i) * 20_000L));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            System.out.println("PROBE after fix " + ds[i] + " fixCount=" + org.robolectric.util.ReflectionHelpers.getField(svc, "fixCount") + " active=" + AlarmEngine.isActive() + " gpsL=" + shadowOf(lm).getLocationUpdateListeners("gps").size() + " netL=" + shadowOf(lm).getLocationUpdateListeners("network").size() + " req=" + shadowOf(lm).getLocationRequests("gps"));
        }
        System.out.println("PROBE active=" + AlarmEngine.isActive());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) System.out.println("PROBE notif " + n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " actions=" + (n.actions == null ? 0 : n.actions.length));
        System.out.println("PROBE notif1000 " + shadowOf(nm).getNotification(1000).extras.get(Notification.EXTRA_TITLE));
        System.out.println("PROBE activity " + shadowOf(app).getNextStartedActivity());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("PROBE tts " + (tts == null ? null : shadowOf(tts).getSpokenTextList()) + " vib=" + shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        System.out.println("PROBE history " + RouteStore.find(app, r.id).arrivalHistory);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(200));
        System.out.println("PROBE after200 active=" + AlarmEngine.isActive() + " tts " + (tts == null ? null : shadowOf(tts).getSpokenTextList().size()));
        log();
    }

    static Calendar at(int y, int mo, int d, int h, int mi) { Calendar c = Calendar.getInstance(); c.clear(); c.set(y, mo - 1, d, h, mi); return c; }

    @Test public void probeRules() {
        Route r = new Route(); r.arriveTime = "00:05"; r.leadMinutes = 10; r.tailMinutes = 15;
        r.daysMask = 1; // Monday only
        // 2026-12-14 is a Monday
        System.out.println("PROBE dow 14=" + at(2026,12,14,0,0).get(Calendar.DAY_OF_WEEK));
        long sunNoon = at(2026,12,13,12,0).getTimeInMillis();
        System.out.println("PROBE next(Mon-only, 00:05) from Sun noon=" + t(Scheduler.nextTriggerMillis(r, sunNoon, false)));
        System.out.println("PROBE inWindow Sun 23:57=" + Scheduler.inWindow(r, at(2026,12,13,23,57)));
        System.out.println("PROBE inWindow Mon 00:10=" + Scheduler.inWindow(r, at(2026,12,14,0,10)));
        System.out.println("PROBE inWindow Mon 23:57=" + Scheduler.inWindow(r, at(2026,12,14,23,57)));
        System.out.println("PROBE endToday Sun 23:57=" + t(Scheduler.windowEndTodayMillis(r, at(2026,12,13,23,57))));
        System.out.println("PROBE startToday Sun 23:57=" + t(Scheduler.windowStartTodayMillis(r, at(2026,12,13,23,57))));
        Route w = new Route(); w.arriveTime = "23:55"; w.daysMask = Route.MASK_EVERYDAY;
        System.out.println("PROBE inWindow(23:55 arrival) at 00:05=" + Scheduler.inWindow(w, at(2026,12,14,0,5)));
        System.out.println("PROBE next(23:55) from 00:05 sched=" + t(Scheduler.nextTriggerMillis(w, at(2026,12,14,0,5).getTimeInMillis(), true)));
        Route wd = new Route(); wd.arriveTime = "08:30"; wd.daysMask = Route.MASK_WORKDAY;
        System.out.println("PROBE next(workday) from Fri 09:00=" + t(Scheduler.nextTriggerMillis(wd, at(2026,12,18,9,0).getTimeInMillis(), false)));
        System.out.println("PROBE inWindow(workday) Sat 08:25=" + Scheduler.inWindow(wd, at(2026,12,19,8,25)) + " Mon=" + Scheduler.inWindow(wd, at(2026,12,14,8,25)));
    }

    MonitorService startFrom(Intent in) {
        new WindowAlarmReceiver().onReceive(app, in);
        Intent si;
        while ((si = shadowOf(app).getNextStartedService()) != null)
            if (si.getComponent().getClassName().endsWith("MonitorService")) break;
        return Robolectric.buildService(MonitorService.class, si).create().startCommand(0, 1).get();
    }

    @Test public void probeOutside() {
        Route r = route(120);
        RouteStore.upsert(app, r);
        MonitorService svc = startFrom(new Intent(Scheduler.ACTION_WINDOW_START).putExtra("routeId", r.id).putExtra("startSource", "alarm"));
        System.out.println("PROBE outside active=" + org.robolectric.util.ReflectionHelpers.getField(svc, "active") + " stopped=" + shadowOf(svc).isStoppedBySelf());
        log();
    }

    @Test public void probeBackstop() {
        Route r = route(10);
        RouteStore.upsert(app, r);
        MonitorService svc = startFrom(new Intent(Scheduler.ACTION_WINDOW_START).putExtra("routeId", r.id).putExtra("startSource", "alarm"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        double[] ds = {9000, 8400, 7800};
        for (int i = 0; i < ds.length; i++) {
            shadowOf(lm).simulateLocation(fix(ds[i], 15, 10, now - (ds.length - i) * 60_000L));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
        dumpAlarms();
        System.out.println("PROBE audit " + app.getSharedPreferences("zenvomex_alarm_audit", 0).getString("entries", ""));
        System.out.println("PROBE backstopExists " + Scheduler.backstopExists(app));
        log();
        // fire with a trusted far fix, in a fresh service
        shadowOf(lm).simulateLocation(fix(8000, 20, 10, System.currentTimeMillis()));
        Intent b = new Intent(Scheduler.ACTION_BACKSTOP).putExtra("backstopRouteId", r.id);
        MonitorService s2 = startFrom(b);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE far active=" + AlarmEngine.isActive() + " stopped=" + shadowOf(s2).isStoppedBySelf());
        log();
        shadowOf(lm).simulateLocation(fix(500, 20, 10, System.currentTimeMillis()));
        MonitorService s3 = startFrom(b);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE near active=" + AlarmEngine.isActive() + " stopped=" + shadowOf(s3).isStoppedBySelf());
        log();
    }

    @Test public void probeLateEta() {
        long t0 = 1_700_000_000_000L;
        java.util.List<LateVerifier.Fix> tr = new java.util.ArrayList<>();
        tr.add(new LateVerifier.Fix(t0, 1500, 20)); tr.add(new LateVerifier.Fix(t0 + 60_000, 900, 20)); tr.add(new LateVerifier.Fix(t0 + 90_000, 600, 20));
        LateVerifier.Result res = LateVerifier.analyze(tr, t0 + 185_000, t0 + 200_000, 1000);
        System.out.println("PROBE late1 " + LateVerifier.describe(res) + " lateMs=" + res.lateMs + " arr=" + (res.arrivalMs - t0));
        // went in, out, in again
        tr.clear();
        tr.add(new LateVerifier.Fix(t0, 1500, 20)); tr.add(new LateVerifier.Fix(t0 + 60_000, 900, 20)); tr.add(new LateVerifier.Fix(t0 + 120_000, 1400, 20)); tr.add(new LateVerifier.Fix(t0 + 180_000, 800, 20)); tr.add(new LateVerifier.Fix(t0 + 200_000, 700, 20));
        res = LateVerifier.analyze(tr, t0 + 300_000, t0 + 310_000, 1000);
        System.out.println("PROBE late2 " + LateVerifier.describe(res) + " lateMs=" + res.lateMs + " arr=" + (res.arrivalMs - t0));
        // crossing after ring
        tr.clear();
        tr.add(new LateVerifier.Fix(t0, 1500, 20)); tr.add(new LateVerifier.Fix(t0 + 60_000, 900, 20)); tr.add(new LateVerifier.Fix(t0 + 90_000, 600, 20));
        res = LateVerifier.analyze(tr, t0 + 20_000, t0 + 100_000, 1000);
        System.out.println("PROBE late3 " + LateVerifier.describe(res) + " lateMs=" + res.lateMs + " arr=" + (res.arrivalMs - t0));
        // crossing 90s after ring
        res = LateVerifier.analyze(tr, t0 - 60_000, t0 + 100_000, 1000);
        System.out.println("PROBE late4 " + LateVerifier.describe(res) + " lateMs=" + res.lateMs + " arr=" + (res.arrivalMs - t0));

        EtaPlanner e = new EtaPlanner();
        Route r = new Route(); r.id = 5; r.radiusMeters = 1000; r.arriveTime = "23:59";
        long now = System.currentTimeMillis();
        double[] ds = {9000, 8400, 13000, 7800, 7200};
        long[] ts = {-240, -180, -150, -120, -60};
        for (int i = 0; i < ds.length; i++) e.observe(5, now + ts[i] * 1000, ds[i], 10, -1, -1, 0, 0, 0, 0, "gps");
        EtaPlanner.Plan p = e.plan(r, now);
        System.out.println("PROBE eta jump far " + (p == null ? null : p.speedMps + " " + p.basis));
        e.reset();
        double[] ds2 = {12000, 8400, 7800, 7200, 6600};
        long[] ts2 = {-300, -240, -180, -120, -60};
        for (int i = 0; i < ds2.length; i++) e.observe(5, now + ts2[i] * 1000, ds2[i], 10, -1, -1, 0, 0, 0, 0, "gps");
        p = e.plan(r, now);
        System.out.println("PROBE eta jump first " + (p == null ? null : p.speedMps + " " + p.basis));
        e.reset();
        double[] ds3 = {8400, 7800, 7200, 6600, 2000};
        for (int i = 0; i < ds3.length; i++) e.observe(5, now + ts2[i] * 1000, ds3[i], 10, -1, -1, 0, 0, 0, 0, "gps");
        p = e.plan(r, now);
        System.out.println("PROBE eta jump near last " + (p == null ? null : p.speedMps + " " + p.basis));
    }
}
