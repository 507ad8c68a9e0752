/*
 * Exercises the alarm screen's feedback buttons end to end. Too late raises the route's
 * guardMinutes by one and starts LateVerifyService. That service reads the track already in
 * TrackBuffer over five idle minutes, then decides whether the ring really was late and records
 * the arrival minute. Too early starts EarlyFollowService, which is fed fixes by hand and asks
 * whether this is the stop once the rider stands still. Missed it makes the follow service ask
 * sooner next time. Routes are stored through RouteStore. Started services are taken from the
 * shadow queue by class.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

// 提醒界面的反馈：「太晚了」提前量 +1 并按轨迹核对，「太早了」追随到下车再问「是这一站吗」
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  /**
   * Fixed route coordinates. In lateCheck the distance comes from the metre value passed to
   * TrackBuffer. In fix() only the latitude moves.
   */
  private static final double LAT = 31.2, LNG = 121.4;
  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // TrackBuffer is cleared without a context, so fixes from an earlier test could otherwise join
    // this test's track.
    TrackBuffer.clearAll();
  }

  @Test public void lateRaisesGuardAndTrackDecidesSampleAndGuard() {
    long now = System.currentTimeMillis();
    // 响铃前 5 分钟已进圈（1300m→900m，判定线 1150m）：学到进站时刻，提前量留在 3
    Route before = lateCheck(now, new long[][]{{-480, 2500}, {-360, 1800}, {-300, 1300}, {-240, 900}, {-180, 500}, {-120, 300}});
    assertEquals(3, before.guardMinutes);
    assertEquals(java.util.Arrays.asList(minute(now - 277_500)), before.arrivalHistory);
    // 响铃后 27 秒才进圈：提醒不晚，提前量退回 2，样本照记
    Route after = lateCheck(now, new long[][]{{-180, 2000}, {-120, 1500}, {-40, 1300}, {-20, 900}, {-10, 600}});
    assertEquals(2, after.guardMinutes);
    assertEquals(java.util.Arrays.asList(minute(now - 32_500)), after.arrivalHistory);
  }

  /** 响铃在 1 分钟前；轨迹 {秒, 离站米} 先进缓冲，再点「太晚了」并跑完 5 分钟核对。 */
  private Route lateCheck(long now, long[][] track) {
    Route r = route();
    // The alert preferences key r plus the route id holds the last ring time. Setting it to a
    // minute ago is what the verify intent's fire-at extra is checked against below.
    app.getSharedPreferences("zenvomex_alert", Context.MODE_PRIVATE).edit().putLong("r" + r.id, now - 60_000).commit();
    for (long[] p : track) TrackBuffer.add(r.id, now + p[0] * 1000, LAT, LNG, p[1], 20f, "gps");
    click(alarm(r, "arrive"), "太晚了");
    assertEquals("提前量已提到 3 分钟；接下来 5 分钟按定位核对实际到站时间", ShadowToast.getTextOfLatestToast());
    assertEquals(3, RouteStore.find(app, r.id).guardMinutes);
    Intent check = started(LateVerifyService.class);
    // The service is told the lead from before the click (2), which is what it falls back to when
    // the ring turns out not late.
    assertEquals(2, check.getIntExtra(LateVerifyService.EXTRA_GUARD_BEFORE, -1));
    assertEquals(now - 60_000, check.getLongExtra(LateVerifyService.EXTRA_FIRE_AT, 0));
    Robolectric.buildService(LateVerifyService.class, check).create().startCommand(0, 1);
    // Five minutes of main-looper time let the verify window close and its result be written to
    // the route.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    return RouteStore.find(app, r.id);
  }

  @Test public void laterAlarmOnOpenScreenShowsAndRecordsItsOwnRoute() {
    // Overlay permission is on here, and with it the alarm start below produces an activity start
    // to hand to the screen.
    ShadowSettings.setCanDrawOverlays(true);
    Route a = route(), b = route();
    b.destName = "静安寺";
    RouteStore.upsert(app, b);
    AlarmEngine.start(app, a);
    ActivityController<AlarmActivity> screen =
        Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmEngine.NOTIF_ID);
    // Presses the notification's first action while the screen for route a is still open.
    new StopAlarmReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());   // 「我已下车」，屏还开着
    AlarmEngine.start(app, b);
    // The second alarm reaches the same open screen through newIntent. It must show b's station,
    // and its button must change b's lead while a's stays at 2.
    screen.newIntent(shadowOf(app).getNextStartedActivity());
    assertNotNull(Views.find(screen.get().getWindow().getDecorView(), TextView.class, "静安寺 到了，请下车"));
    click(screen.get(), "太晚了");
    assertEquals(3, RouteStore.find(app, b.id).guardMinutes);
    assertEquals(2, RouteStore.find(app, a.id).guardMinutes);
  }

  @Test public void earlyFollowsRideThenStopAndConfirmMovesStation() {
    Route r = route();
    ServiceController<EarlyFollowService> follow = startFollow(r);
    long t = System.currentTimeMillis();
    double lat = LAT;
    // Twelve fixes 5 s apart, each 0.00045 degrees north (about 50 m), make roughly 600 m at 10
    // m/s.
    for (int i = 0; i < 12; i++) fix(follow, t += 5000, lat += 0.00045, 10f);   // 坐车 600 米
    double stopLat = lat;
    // The prompt is expected 45 s after the last moving fix, i.e. at the ninth stopped fix. No
    // candidate may exist before it.
    long promptAt = t + 45_000;
    for (int i = 0; i < 20; i++) {
      fix(follow, t += 5000, stopLat, 0f);                                      // 停稳 100 秒
      if (t < promptAt) assertNull(EarlyFollowService.candidate(app));
      if (t == promptAt) assertTrue(title(8802).contains("是这一站吗"));
    }
    // 问过之后接着停着也不再问：下车点仍是停稳 45 秒那一刻
    assertEquals(promptAt, (long) EarlyFollowService.candidate(app)[2]);

    // A new screen in follow mode answers yes to the prompt raised above.
    click(alarm(r, "follow"), "是这一站");
    Route moved = RouteStore.find(app, r.id);
    // The station moves to where the rider stopped. The arrival history gets the minute of
    // promptAt, and the follow service is sent ACTION_STOP.
    assertEquals(stopLat, moved.lat, 1e-5);
    assertEquals(LNG, moved.lng, 1e-5);
    assertEquals(java.util.Arrays.asList(minute(promptAt)), moved.arrivalHistory);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("终点站已改到这里"));
    assertNull(EarlyFollowService.candidate(app));
    assertEquals(EarlyFollowService.ACTION_STOP, started(EarlyFollowService.class).getAction());
  }

  @Test public void missedItSetsAskSooner() {
    Route r = route();
    ServiceController<EarlyFollowService> follow = startFollow(r);
    click(alarm(r, "follow"), "错过了");
    Intent stop = started(EarlyFollowService.class);
    assertTrue(stop.getBooleanExtra(EarlyFollowService.EXTRA_TOO_LATE, false));
    // The stop intent is delivered to the running service as start id 2, after which it asks
    // sooner for this route.
    follow.withIntent(stop).startCommand(0, 2);
    assertTrue(EarlyFollowService.askingSooner(app, r.id));
  }

  @Test public void noPromptStandingAtTheStopOfTheClick() {
    ServiceController<EarlyFollowService> follow = startFollow(route());
    long t = System.currentTimeMillis();
    // 点「太早了」时车正停在站上：原地停 3 分钟（定位抖 ±15 米）不算下车
    for (int i = 0; i < 36; i++) fix(follow, t += 5000, LAT + (i % 2) * 0.00013, 0f);
    assertNull(EarlyFollowService.candidate(app));
    assertFalse(title(8802).contains("是这一站吗"));
  }

  private Route route() {
    Route r = new Route();
    // nanoTime gives each route built in one test its own id.
    r.id = System.nanoTime();
    r.destName = "人民广场";
    r.lat = LAT; r.lng = LNG; r.hasLocation = true;
    RouteStore.upsert(app, r);
    return r;
  }

  /** 在提醒界面点「太早了」，再把它启动的追随服务跑起来。 */
  private ServiceController<EarlyFollowService> startFollow(Route r) {
    click(alarm(r, "arrive"), "太早了");
    assertEquals("好，我跟着你；下车停稳后再问你一次「是这一站吗」", ShadowToast.getTextOfLatestToast());
    Intent i = started(EarlyFollowService.class);
    assertEquals(EarlyFollowService.ACTION_START, i.getAction());
    ServiceController<EarlyFollowService> c = Robolectric.buildService(EarlyFollowService.class, i).create();
    c.startCommand(0, 1);
    return c;
  }

  private void fix(ServiceController<EarlyFollowService> c, long time, double lat, float speed) {
    Location l = new Location("gps");
    l.setLatitude(lat); l.setLongitude(LNG); l.setTime(time); l.setSpeed(speed); l.setAccuracy(10f);
    c.get().onLocationChanged(l);
  }

  private AlarmActivity alarm(Route r, String mode) {
    Intent i = new Intent(app, AlarmActivity.class).putExtra("routeId", r.id).putExtra("mode", mode);
    return Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
  }

  private static void click(AlarmActivity a, String label) {
    Button b = Views.find(a.getWindow().getDecorView(), Button.class, label);
    assertNotNull(label, b);
    b.performClick();
  }

  private Intent started(Class<?> cls) {
    // Drains the started-service queue up to the first match and drops the services skipped, so a
    // later call only sees services started after this one.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (cls.getName().equals(i.getComponent().getClassName())) return i;
    }
    throw new AssertionError("没有启动 " + cls.getSimpleName());
  }

  private String title(int id) {
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    // String.valueOf turns a missing title into the text null, so the contains checks simply fail.
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  /**
   * Minute of the day in the default zone, e.g. 08:27 gives 507, the form arrivalHistory stores.
   */
  private static Integer minute(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
  }
}
