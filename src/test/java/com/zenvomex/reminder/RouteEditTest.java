/*
 * Walks the new-route page through each check its save button makes, in order: missing station
 * name, missing location, bad arrival time and no day chosen, each answered by a toast. Between
 * these checks it supplies a GPS location and presses 「① 当前位置」. It then saves for real and reads
 * the single stored route back.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 新建线路的各项检查与「① 当前位置」。 */
@RunWith(RobolectricTestRunner.class)
public class RouteEditTest {
    /**
     * A missing button fails with its label as the message; idling the main looper lets posted
     * work run before a toast is read.
     */
    private static void click(RouteEditActivity a, String text) {
        Button b = Views.find(a.getWindow().getDecorView(), Button.class, text);
        assertNotNull(text, b);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveChecksThenCurrentLocationThenSaved() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RouteEditActivity a = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        List<EditText> et = Views.all(root, EditText.class);
        // The second and third edit fields are taken as the station name and the arrival time, and
        // the first seven check boxes as the days.
        EditText dest = et.get(1), time = et.get(2);
        List<CheckBox> cbs = Views.all(root, CheckBox.class);

        dest.setText("");
        click(a, "保存");
        assertEquals("请填写提醒站名称", ShadowToast.getTextOfLatestToast());

        dest.setText("福田站");
        click(a, "保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先用「当前位置"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431); fix.setLongitude(114.0579); fix.setAccuracy(15f);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and a current location with 15 m accuracy is injected, so the toast
        // reports ±15 米 and the label shows six decimals.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        click(a, "① 当前位置");
        assertEquals("已用当前位置作为提醒站　精度 ±15 米", ShadowToast.getTextOfLatestToast());
        boolean shown = false;
        for (TextView t : Views.all(root, TextView.class))
            shown |= t.getText().toString().equals("提醒站坐标（GPS）：22.543100, 114.057900");
        assertTrue(shown);

        // 24:00 is rejected, while 8:50 is then accepted and stored as 08:50.
        time.setText("24:00");
        click(a, "保存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("到站时间格式不对"));

        time.setText("8:50");
        // With every day cleared, the save must fail and nothing may be stored yet.
        for (int i = 0; i < 7; i++) cbs.get(i).setChecked(false);
        click(a, "保存");
        assertEquals("请至少选择一个日期", ShadowToast.getTextOfLatestToast());
        assertTrue(RouteStore.load(app).isEmpty());

        cbs.get(0).setChecked(true);
        click(a, "保存");
        assertTrue(a.isFinishing());
        List<Route> saved = RouteStore.load(app);
        assertEquals(1, saved.size());
        Route r = saved.get(0);
        assertEquals("福田站", r.destName);
        assertEquals("08:50", r.arriveTime);
        // Only the first box is checked, so the mask is 1, the lowest bit.
        assertEquals(1, r.daysMask);
        assertEquals(22.5431, r.lat, 1e-9);
    }
}
