/*
 * Runs the keep-alive job and the alarm, power and permission audits from the entry points the
 * system calls: KeepAliveJobService.onStartJob and ReviveReceiver.onReceive. Passing wall-clock
 * time is faked by rewriting the timestamps the audits keep in SharedPreferences, not by moving a
 * clock. Outcomes are checked through diagnostic lines in TrackLog, counted per kind, and through
 * scheduled alarms, started services and notifications.
 */
package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.Button;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBatteryManager;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 定时任务、闹钟审计、耗电审计、权限体检：从系统拉起它们的入口跑一遍，墙钟用“改写过去的记录”来造。 */
@RunWith(RobolectricTestRunner.class)
public class JobsAuditTest {
    private static final long MIN = 60_000L, HOUR = 3_600_000L;
    private Application app;
    /**
     * Overwritten by every route() call, so it refers to the route built last.
     */
    private long start; // 最近一条造出的线路的窗口开始时刻

    @Before public void setUp() {
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");
        app = RuntimeEnvironment.getApplication();
    }

    /** 每天启用、窗口 inMin 分钟后开始的线路，已存盘（窗口闹钟未排）。 */
    private Route route(long id, String station, int inMin) {
        Route r = new Route();
        r.id = id; r.destName = station; r.hasLocation = true; r.daysMask = Route.MASK_EVERYDAY;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Seconds are zeroed first, so the window start is minute-aligned. At 10:00:30 with inMin
        // 60, the arrival is 11:00 plus the lead, and start is exactly 11:00:00.
        c.add(Calendar.MINUTE, inMin + r.leadMinutes);
        r.arriveTime = Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
        start = c.getTimeInMillis() - r.leadMinutes * MIN;
        RouteStore.upsert(app, r);
        return r;
    }

    private KeepAliveJobService job(int id) {
        KeepAliveJobService s = Robolectric.buildService(KeepAliveJobService.class).create().get();
        // Parameters carry only the job id. onStartJob must return false, meaning the work
        // finished before it returned, and the shadow then reports the job finished.
        assertFalse(s.onStartJob(new JobParameters(null, null, id, null, null, null, 0,
                false, false, false, null, null, null)));
        return s;
    }

    private int count(String kind) {
        int n = 0;
        // Matches the diagnostic prefix followed by the kind, so the result is the number of
        // reports of that kind in the last 400 lines.
        for (String l : TrackLog.read(app, 400)) if (l.contains("[诊断] " + kind + "：")) n++;
        return n;
    }

    private String log() { return String.join("\n", TrackLog.read(app, 400)); }

    /** 过去 ago 毫秒时登记过、一直没送达的窗口闹钟。 */
    private void armedAgo(Route r, long ago) {
        long now = System.currentTimeMillis();
        // Records a window alarm due ago ms in the past and registered an hour before that, with
        // no delivery noted afterwards.
        AlarmAudit.noteWindowArmed(app, r.id, now - ago, now - ago - HOUR, true, r.stationName());
    }

    private String startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void keepAliveJobRearmsLostWindowAlarmsAndWindowJobStartsGuard() {
        // The route is stored without arming its alarm, as if the system had dropped it.
        Route r = route(1, "西直门", 60);   // 线路在，窗口闹钟已被系统清掉
        assertTrue(shadowOf(job(4711)).getIsJobFinished());
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            armed |= a.operation == Scheduler.pending(app, r.id) && a.getTriggerAtMs() == start;
        assertTrue(armed);
        assertTrue(log().contains("alarm_rearm：定时任务发现 1 条线路的窗口闹钟已不在系统里（被 ROM 清掉/升级后没恢复），已重排：西直门"));
        assertTrue(Scheduler.reviveExists(app));
        assertEquals(AlwaysOnService.class.getName(), startedService());
        // The alarm is back now, so a second run adds no alarm_rearm line.
        job(4711);                          // 闹钟已补回：不再报
        assertEquals(1, count("alarm_rearm"));

        // 窗口备份任务在窗口闹钟该响后 11 分钟才跑：拉起守护，并报出闹钟没送来
        shadowOf(app).clearStartedServices();
        // Due 11 minutes ago and never delivered, so the window job both starts the guard and
        // reports the miss.
        armedAgo(r, 11 * MIN);
        job(KeepAliveJobService.JOB_WINDOW);
        assertEquals(AlwaysOnService.class.getName(), startedService());
        assertEquals(1, count("window_job"));
        assertEquals(1, count("alarm_missed"));
        AlwaysOnService.setStrongEnabled(app, false);
        job(4711);                          // 强力保活关着：守护不在不算被回收
        assertTrue(log().contains("定时任务触发（守护服务已关（强力保活关闭））"));
        assertEquals(2, count("process_revive"));
    }

    @Test public void alarmAuditReportsUndeliveredAlarmsOnceWithOneNotificationAndBootChange() {
        Route a = route(1, "西直门", 60), b = route(2, "东直门", 60);
        // Creating A's PendingIntent makes A's alarm look still present. A is therefore reported
        // as missed and B, which has none, as gone.
        Scheduler.pending(app, a.id);       // A 的闹钟还在系统里；B 的被整条清掉
        armedAgo(a, 10 * MIN);
        armedAgo(b, 10 * MIN);
        job(4711);
        assertEquals(1, count("alarm_missed"));
        assertEquals(1, count("alarm_gone"));
        assertTrue(log().contains("alarm_gone：闹钟到点没触发：系统里已经没有这条闹钟（被 ROM/清理工具整条清掉了）——窗口闹钟，东直门"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification is posted a day, so its text names A's station and B's report
        // stays in the log only.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());   // 一天一条：东直门的没再发
        assertEquals("西直门：点开把本 App 加入自启动白名单",
                shadowOf(nm).getNotification(9101).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 上次记下的开机时刻比现在推算的早 2 小时 = 手机重启过；同一批漏响不再重复报
        SharedPreferences sp = app.getSharedPreferences("zenvomex_alarm_audit", 0);
        // Moving the stored boot wall time two hours back reads as a reboot. The same missed
        // alarms must not be counted again, so missed plus gone stays 2.
        sp.edit().putLong("bootWall", sp.getLong("bootWall", 0) - 2 * HOUR).commit();
        job(4711);
        assertEquals(2, count("alarm_missed") + count("alarm_gone"));
        assertEquals(1, count("boot"));
        assertTrue(log().contains("与上次记录相差 120 分钟"));
    }

    @Test public void deletedLastRouteRaisesNoMissedAlarmNotice() {
        Route r = route(1, "西直门", 60);
        // Arms the window alarm and registers it with the audit before the route is deleted.
        Scheduler.rescheduleAll(app);
        RouteEditActivity ed = Robolectric.buildActivity(RouteEditActivity.class,
                new Intent(app, RouteEditActivity.class).putExtra("id", r.id)).setup().get();
        Views.find(ed.findViewById(android.R.id.content), Button.class, "删除线路").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 窗口时刻已过 11 分钟：把登记的时刻往前挪
        SharedPreferences sp = app.getSharedPreferences("zenvomex_alarm_audit", 0);
        // Every occurrence of start in the stored entries is shifted back 71 minutes. The window
        // was 60 minutes ahead, so it now looks 11 minutes overdue. A deleted route must still
        // raise no notice 9101.
        sp.edit().putString("entries", sp.getString("entries", "").replace("" + start, "" + (start - 71 * MIN))).commit();
        job(4711);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(9101));
    }

    @Test public void powerAuditWritesSessionLineAndDailyReport() {
        route(1, "西直门", 60);
        ShadowBatteryManager bat = shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE));
        // The charge counter is in microampere-hours: 3,000,000 down to 2,950,000 is the 50 mAh
        // asserted, with capacity 80% to 78%.
        bat.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_000_000L);
        bat.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        ServiceController<MonitorService> mc = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra(MonitorService.EXTRA_FORCE_MINUTES, 5))
                .create().startCommand(0, 1);   // 主界面“测试监控”
        bat.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_950_000L);
        bat.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 78);
        mc.destroy();
        assertEquals(1, count("battery_session"));
        assertTrue(log().contains("电量 80%→78%，消耗 50 mAh"));

        // First run only sets the daily anchor.
        job(4711);                          // 日报锚点
        SharedPreferences sp = app.getSharedPreferences("zenvomex_power", 0);
        long now = System.currentTimeMillis();
        // 21 hours is under the 22-hour threshold, so nothing is reported.
        sp.edit().putLong("dayAt", now - 21 * HOUR).commit();
        bat.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_350_000L);
        job(4711);                          // 不足 22 小时：不报
        assertEquals(0, count("battery_daily"));
        // At 23 hours the counter fell from 2,950,000 to 2,350,000, i.e. 600 mAh. 600/23 rounds to
        // 26 mA, with the one monitor session above.
        sp.edit().putLong("dayAt", now - 23 * HOUR).commit();
        job(4711);
        job(4711);                          // 锚点已移到现在：不重复报
        assertEquals(1, count("battery_daily"));
        assertTrue(log().contains("过去 23.0 小时：电量 78%，整机消耗约 600 mAh（平均 26 mA）；其中监控 1 段"));

        // 充电中：只把锚点挪到现在，不报
        sp.edit().putLong("dayAt", now - 23 * HOUR).commit();
        // A sticky battery broadcast marks the phone as charging. The job then only moves the
        // anchor to now and stores the counter in dayUh.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        bat.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_800_000L);
        job(4711);
        assertEquals(1, count("battery_daily"));
        assertEquals(2_800_000L, sp.getLong("dayUh", 0));
        assertTrue(sp.getLong("dayAt", 0) >= now);
    }

    @Test public void permAuditReportsOncePerTwoHoursUnlessForced() {
        ReviveReceiver rr = new ReviveReceiver();
        Intent revive = new Intent(Scheduler.ACTION_REVIVE);
        rr.onReceive(app, revive);
        SharedPreferences sp = app.getSharedPreferences("zenvomex_perm_audit", 0);
        // A last report from one minute less than two hours ago is still inside the interval, so
        // the second revive adds nothing. At exactly two hours the third revive reports again. A
        // forced report always adds one.
        sp.edit().putLong("last", System.currentTimeMillis() - 2 * HOUR + MIN).commit();
        rr.onReceive(app, revive);
        assertEquals(1, count("perm_audit"));
        sp.edit().putLong("last", System.currentTimeMillis() - 2 * HOUR).commit();
        rr.onReceive(app, revive);
        assertEquals(2, count("perm_audit"));
        PermAudit.report(app, "app", true);
        assertEquals(3, count("perm_audit"));
        assertTrue(log().contains("上报原因=revive"));
    }
}
