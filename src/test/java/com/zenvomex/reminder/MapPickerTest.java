/*
 * Checks the map picker in both directions between RouteEditActivity and MapPickerActivity,
 * driving the page's WebView by hand through Robolectric's shadow. One test supplies a
 * one-minute-old GPS location before the page is ready and expects the centring script only once
 * onPageFinished fires. The other calls the page's AndroidMap bridge by reflection and follows the
 * activity result back into the edit page's coordinate text.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// 地图选点：页面就绪前拿到的新定位在就绪后居中；页面经 AndroidMap 桥报来的 GCJ-02 中心，「就用这个位置」后以 WGS-84 回到编辑页显示
@RunWith(RobolectricTestRunner.class)
public class MapPickerTest {

  @Test public void freshFixBeforePageReadyCentresOnceReady() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);   // 一分钟前的定位
    fix.setLatitude(31.231946); fix.setLongitude(121.475483); fix.setTime(System.currentTimeMillis() - 60_000);
    // The location is injected before the edit page and picker are created.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
    Views.find(edit.getWindow().getDecorView(), Button.class, "② 地图选点").performClick();
    MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class,
        shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
    WebView web = Views.find(picker.getWindow().getDecorView(), WebView.class, null);
    // Firing onPageFinished marks the page as ready; only after this is the centring script
    // expected.
    shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/map.html");
    // The expected script holds the location converted to GCJ-02 and zoom 16, printed with Java's
    // default double formatting.
    double[] g = Geo.wgs84ToGcj02(31.231946, 121.475483);
    assertEquals("setCenter(" + g[0] + "," + g[1] + ",16)", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void pickedCentreReturnsAsWgs84() throws Exception {
    RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
    Views.find(edit.getWindow().getDecorView(), Button.class, "② 地图选点").performClick();
    // The request is kept so the picker's result can later be delivered against the same intent.
    ShadowActivity.IntentForResult req = shadowOf(edit).getNextStartedActivityForResult();
    assertEquals(MapPickerActivity.class.getName(), req.intent.getComponent().getClassName());
    MapPickerActivity picker = Robolectric.buildActivity(MapPickerActivity.class, req.intent).setup().get();
    View root = picker.getWindow().getDecorView();
    Button ok = Views.find(root, Button.class, "就用这个位置");

    // 还没有任何中心上报：拒绝返回
    ok.performClick();
    assertEquals("请先拖动地图选择位置", ShadowToast.getTextOfLatestToast());
    assertFalse(picker.isFinishing());

    // 页面 JS 调 AndroidMap.onCenter(lat, lng, zoom)，坐标为 GCJ-02 字符串
    Object bridge = shadowOf(Views.find(root, WebView.class, null)).getJavascriptInterface("AndroidMap");
    Method onCenter = bridge.getClass().getMethod("onCenter", String.class, String.class, int.class);
    // setAccessible lets reflection invoke the method even when the bridge class itself is not
    // public.
    onCenter.setAccessible(true);
    onCenter.invoke(bridge, "31.230000", "121.480000", 16);
    ok.performClick();
    assertTrue(picker.isFinishing());

    ShadowActivity sp = shadowOf(picker);
    // Hands the picker's result code and intent back to the edit page, as if the picker had
    // returned.
    shadowOf(edit).receiveResult(req.intent, sp.getResultCode(), sp.getResultIntent());
    String shown = Views.find(edit.getWindow().getDecorView(), TextView.class, "提醒站坐标（GPS）：").getText().toString();
    // The text after the prefix holds the latitude and longitude, separated by a comma and a
    // space.
    String[] ll = shown.substring("提醒站坐标（GPS）：".length()).split(", ");
    // 上海一带 GCJ-02 (31.23, 121.48) 对应 WGS-84 约 (31.231946, 121.475483)，容差约 3 米
    assertEquals(31.231946, Double.parseDouble(ll[0]), 3e-5);
    assertEquals(121.475483, Double.parseDouble(ll[1]), 3e-5);
  }
}
