/*
 * Runs MainActivity under Robolectric against routes written straight into RouteStore, then checks
 * the screen text, the stored routes and the alarms held by AlarmManager's shadow. Each test
 * builds its own activity. The private helpers at the end do the shared work: building an everyday
 * route with a location, finding a window-start alarm by route id, and walking the view tree to
 * reach a route's row by its station name. The upload test also needs AppServerStub running, and
 * it resets the stub's versionCode afterwards.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.AppServerStub;

/** 主界面：线路列表与启用开关、近似重复合并、清空后上传日志、经编辑页删除线路后不留闹钟。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used as the context for RouteStore, TrackLog and the system
     * services.
     */
    private Application app;

    @Before public void setUp() {
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");   // 静默检查更新很快失败
        app = RuntimeEnvironment.getApplication();
    }

    @Test public void listsRoutesAndSwitchDisablesOne() {
        // For an 08:30 arrival the row is expected to show 08:20 - 08:45, ten minutes before to
        // fifteen after; 18:00 likewise gives 17:50 - 18:15.
        save(1001, "上班", "会展中心", "08:30");
        save(1002, "下班", "深圳北站", "18:00");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = act.findViewById(android.R.id.content);
        String screen = texts(root, new StringBuilder()).toString();
        assertTrue(screen, screen.contains("会展中心") && screen.contains("08:20 - 08:45"));
        assertTrue(screen, screen.contains("深圳北站") && screen.contains("17:50 - 18:15"));
        assertTrue(armed(1001) && armed(1002));

        // Turning one switch off must clear only that route's alarm and mark its row unscheduled,
        // while the other route stays enabled and armed.
        rowSwitch(root, "深圳北站").performClick();
        // Idling the main looper runs the work the click posted before the store and alarms are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RouteStore.find(app, 1002).enabled);
        assertFalse("disabled route keeps its alarm", armed(1002));
        assertTrue(rowText(root, "深圳北站").endsWith("下次：未排定"));
        assertFalse(rowText(root, "会展中心").contains("未排定"));
        assertTrue(armed(1001));
        assertTrue(RouteStore.find(app, 1001).enabled);
    }

    @Test public void nearDuplicateMergeKeepsNewest() {
        save(200, "上班", "会展中心", "08:50");
        save(100, "上班", "会展中心", "08:30");
        List<Route> stored = RouteStore.load(app);
        // The copy of the first stored route is a second entry with the same id; at 08:40 it
        // leaves three routes to the same place, at 08:30, 08:40 and 08:50.
        Route twin = Route.fromJson(stored.get(0).toJson());   // an older save left a second id 200
        twin.arriveTime = "08:40";
        stored.add(twin);
        RouteStore.save(app, stored);
        // Start-up is expected to ask about the near duplicates; confirming should leave one
        // route, id 200 at 08:50, which keeps its alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Route> left = RouteStore.load(app);
        assertEquals(1, left.size());
        assertEquals(200, left.get(0).id);
        assertEquals("08:50", left.get(0).arriveTime);
        assertTrue(armed(200));
        assertFalse("merged-away route keeps an alarm", armed(100));
    }

    @Test public void startUpArmsAndButtonsReachTheirServices() {
        TrackLog.log(app, "测试", "旧日志一行");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = act.findViewById(android.R.id.content);
        assertTrue(Scheduler.reviveExists(app));
        assertTrue(KeepAliveJobService.isScheduled(app));
        // Start-up alone is expected to set the revive alarm, schedule the keep-alive job, start
        // AlwaysOnService and request fine location.
        assertEquals(AlwaysOnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(act).getLastRequestedPermission().requestedPermissions[0].contains("ACCESS_FINE_LOCATION"));
        // Clearing the recorded starts makes the next getNextStartedService return what the
        // buttons start, not the start-up service.
        shadowOf(app).clearStartedServices();

        Views.find(root, Button.class, "测试监控（30 分钟）").performClick();
        assertEquals(30, shadowOf(app).getNextStartedService().getIntExtra(MonitorService.EXTRA_FORCE_MINUTES, 0));
        Views.find(root, Button.class, "停止监控").performClick();
        assertEquals(MonitorService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        Views.find(root, Button.class, "权限与自启动").performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(act).getNextStartedActivity().getAction());
        assertTrue(RomSettings.lastJumpAt(app) > 0);

        // The log dialog is expected to show a 【权限】 entry next to the line written before
        // start-up; its neutral button empties the log.
        Views.find(root, Button.class, "监控日志").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String shown = texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("【权限】") && shown.contains("旧日志一行"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TrackLog.read(app, 50).isEmpty());
    }

    @Test public void uploadAfterClearingLogSendsAllNewLines() throws Exception {
        // Eight lines are uploaded and then cleared, so the 35 longer lines written after must all
        // be sent, not only those past the earlier upload position.
        for (int i = 0; i < 8; i++) TrackLog.log(app, "测试", "旧" + i);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        AppServerStub.versionCode = 1;   // 不弹更新对话框
        AppServerStub.start();
        assertTrue(logButton(root, AlertDialog.BUTTON_POSITIVE).startsWith("已上传"));
        assertEquals("日志已清空", logButton(root, AlertDialog.BUTTON_NEUTRAL));
        for (int i = 0; i < 35; i++) TrackLog.log(app, "测试", "新" + i + "：清空后写的一行，比清空前上传到的位置更长");
        String sent = logButton(root, AlertDialog.BUTTON_POSITIVE);
        // The stub's versionCode is put back before the assertion, so a failing check does not
        // carry it into other tests.
        AppServerStub.versionCode = null;
        assertEquals("已上传 35 行", sent);
    }

    /** 打开「监控日志」点一个按钮，返回（上传时等到结果的）提示。 */
    private static String logButton(View root, int which) throws InterruptedException {
        // Clicks the log button, then the chosen dialog button, and returns the toast that
        // results.
        Views.find(root, Button.class, "监控日志").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Polls for up to 20 seconds, idling the main looper every 20 ms, while the toast still
        // shows the in-progress text; a button that toasts at once, such as clear, ends after one
        // pass.
        long end = System.currentTimeMillis() + 20_000;
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        while (ShadowToast.getTextOfLatestToast().equals("正在上传日志…") && System.currentTimeMillis() < end);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void deletingRouteLeavesNoAlarm() {
        save(300, "上班", "会展中心", "08:30");
        save(301, "下班", "深圳北站", "18:00");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(armed(300));
        // The switch's parent is the row; clicking it should open RouteEditActivity with the route
        // id in the "id" extra.
        View row = (View) rowSwitch(act.findViewById(android.R.id.content), "会展中心").getParent();
        row.performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(300, edit.getLongExtra("id", -1));

        // The edit page is built from that same intent, so it deletes route 300, and route 301
        // must keep its alarm.
        RouteEditActivity ed = Robolectric.buildActivity(RouteEditActivity.class, edit).setup().get();
        Views.find(ed.findViewById(android.R.id.content), Button.class, "删除线路").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ed.isFinishing());
        assertNull(RouteStore.find(app, 300));
        assertFalse("deleted route keeps an alarm", armed(300));
        assertTrue(armed(301));
    }

    /**
     * Every route saved here has a location and MASK_EVERYDAY, so the tests can expect it to be
     * armed on whatever day they run.
     */
    private void save(long id, String name, String dest, String time) {
        Route r = new Route();
        r.id = id; r.name = name; r.destName = dest; r.arriveTime = time;
        r.lat = 22.5; r.lng = 114.0; r.hasLocation = true; r.daysMask = Route.MASK_EVERYDAY;
        RouteStore.upsert(app, r);
    }

    /** Any window alarm (primary, backup or immediate) still scheduled for the route. */
    private boolean armed(long id) {
        ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) {
            // Alarms with no PendingIntent have a null operation and are skipped; the others match
            // on the saved intent's action and its routeId extra.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && Scheduler.ACTION_WINDOW_START.equals(i.getAction())
                    && i.getLongExtra("routeId", -1) == id) return true;
        }
        return false;
    }

    private static StringBuilder texts(View v, StringBuilder sb) {
        // Buttons and switches are TextViews too, so their labels are collected as well; each text
        // is followed by a newline.
        for (TextView t : Views.all(v, TextView.class)) sb.append(t.getText()).append('\n');
        return sb;
    }

    private static String rowText(View root, String station) {
        // The row's first child is read as its text, beside the switch found by rowSwitch.
        return ((TextView) ((ViewGroup) rowSwitch(root, station).getParent()).getChildAt(0)).getText().toString();
    }

    /** The enable switch in the route row whose text mentions the station. */
    private static Switch rowSwitch(View v, String station) {
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // A Switch counts only when its parent has exactly two children whose combined text
            // names the station, which stops containers higher up from matching; otherwise the
            // search goes depth-first into the child.
            if (c instanceof Switch && texts(g, new StringBuilder()).toString().contains(station)
                    && g.getChildCount() == 2) return (Switch) c;
            Switch s = rowSwitch(c, station);
            if (s != null) return s;
        }
        return null;
    }
}
