/*
 * Drives the always-on guard service under Robolectric through each way it is started, stopped or
 * made to hand over its notification: a revive broadcast delivered straight to ReviveReceiver, the
 * strong keep-alive switch, a boot broadcast, and AlarmEngine borrowing the shared notification
 * slot. Results are read from shadows (started and stopped services, scheduled alarms, posted and
 * foreground notifications) and from TrackLog text, where a counted revive shows up as its running
 * total. tearDown stops AlarmEngine before destroying any guard still held, so a ringing alarm
 * cannot carry into the next test.
 */
package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 守护服务：复活闹钟拉起/计数/续排，强力保活关闭时不拉起、开机即排窗口闹钟、不计复活、不留闹钟通知，闹钟借走 1000 号位后归还。 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AlwaysOnService> guard;

    /**
     * Points the API at a local port, so nothing the code under test sends can reach a real
     * server.
     */
    @Before public void setUp() { System.setProperty("zenvomex.api", "http://127.0.0.1:1"); }

    @After public void tearDown() {
        // Stops the alarm even when the test never started one. guard is null here when a test
        // already destroyed it itself.
        AlarmEngine.stop(app);
        if (guard != null) guard.destroy();
    }

    /**
     * Hands the revive intent to the receiver directly, as the alarm would deliver it, without
     * going through AlarmManager.
     */
    private void revive() { new ReviveReceiver().onReceive(app, new Intent(Scheduler.ACTION_REVIVE)); }

    /**
     * Joins the last 400 log lines, so a phrase counts as logged if it appears anywhere in them.
     */
    private String log() { return String.join("\n", TrackLog.read(app, 400)); }

    @Test public void reviveOnKilledProcessStartsGuardCountsAndRearms() {
        revive();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlwaysOnService.class.getName(), started.getComponent().getClassName());
        // The whole log is the failure message, so a failed run shows what was written instead.
        assertTrue(log(), log().contains("累计第 1 次"));
        boolean rearmed = false;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A revive must schedule the next revive: some scheduled alarm's PendingIntent has to
        // equal the revive intent.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            rearmed |= Scheduler.revivePending(app).equals(a.operation);
        assertTrue(rearmed);

        // Built from the exact intent the receiver started, so the guard gets the same extras as
        // on a real revive.
        guard = Robolectric.buildService(AlwaysOnService.class, started).create().startCommand(0, 1);
        assertTrue(AlwaysOnService.isRunning());
        assertEquals(Notif.SLOT_ID, shadowOf(guard.get()).getLastForegroundNotificationId());
        assertTrue(AlwaysOnService.lastTickAt(app) > 0);
        // Alive: the next revive alarm counts nothing; killed again: the count goes on.
        revive();
        // A revive that arrives while the guard runs adds no count, so the second total must still
        // be absent.
        assertFalse(log().contains("累计第 2 次"));
        guard.destroy();
        guard = null;
        revive();
        assertTrue(log().contains("累计第 2 次"));
    }

    @Test public void strongOffStopsGuardAndKeepsItDown() {
        guard = Robolectric.buildService(AlwaysOnService.class).create().startCommand(0, 1);
        // Turning the switch off must send stopService for the guard. The controller is then
        // destroyed by hand to carry that stop through to the service's lifecycle.
        AlwaysOnService.setStrongEnabled(app, false);
        assertEquals(AlwaysOnService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        guard.destroy();
        guard = null;
        assertFalse(AlwaysOnService.isRunning());
        // Boot with the switch off: no guard, but the window alarms are armed at once and nothing counts as a revive.
        Route r = new Route();
        // Every-day route with a location, so it qualifies for a window alarm. missingAlarmRoutes
        // being empty below proves the boot path armed it.
        r.id = 7; r.destName = "西直门"; r.arriveTime = "08:30"; r.hasLocation = true; r.daysMask = Route.MASK_EVERYDAY;
        RouteStore.upsert(app, r);
        new ReviveReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, Scheduler.missingAlarmRoutes(app).size());
        assertFalse(log(), log().contains("累计第"));

        // An alarm rings in the monitor's slot 1000 and is stopped after the monitor ended: the slot is left empty.
        ServiceController<MonitorService> mon = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra(MonitorService.EXTRA_FORCE_MINUTES, 5)).create().startCommand(0, 1);
        // The alarm rings in the slot while the monitor still holds it. Then the monitor ends,
        // leaving no guard and no monitor to take the slot back.
        AlarmEngine.start(app, null);
        mon.destroy();
        // Twenty idle seconds let the alarm post its notification again after the monitor's
        // teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));   // the alarm posts itself again
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(Notif.SLOT_ID));
        AlarmEngine.stop(app);
        // With nothing else in the foreground, stopping the alarm must clear the slot rather than
        // repost a monitor notification.
        assertNull(shadowOf(nm).getNotification(Notif.SLOT_ID));
    }

    @Test public void alarmBorrowsSlotAndStopGivesGuardNotificationBack() {
        guard = Robolectric.buildService(AlwaysOnService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmEngine.start(app, null);
        assertEquals(Notif.CH_ALARM, shadowOf(nm).getNotification(Notif.SLOT_ID).getChannelId());
        // While ringing, neither refresh nor reassert may push the alarm out of the slot.
        AlwaysOnService.refreshNotification(app);
        assertEquals(Notif.CH_ALARM, shadowOf(nm).getNotification(Notif.SLOT_ID).getChannelId());
        AlwaysOnService.reassertForeground(app);
        // reassertForeground must pass the alarm notification to startForeground, not the guard's
        // own.
        assertEquals(Notif.CH_ALARM, shadowOf(guard.get()).getLastForegroundNotification().getChannelId());

        AlarmEngine.stop(app);
        // After the stop, the guard's monitor-channel notification is back both in the posted slot
        // and as the foreground notification.
        assertEquals(Notif.CH_MONITOR, shadowOf(nm).getNotification(Notif.SLOT_ID).getChannelId());
        assertEquals(Notif.CH_MONITOR, shadowOf(guard.get()).getLastForegroundNotification().getChannelId());
    }
}
