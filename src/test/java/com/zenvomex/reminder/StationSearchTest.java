/*
 * Exercises the search for a station by name from the new-route page against AmapStub, which is
 * started once for the whole class. search opens the page with a last pick near Shenzhen North,
 * types the keyword into the input dialog and submits it. Results arrive asynchronously, so the
 * tests poll with waitFor until a new dialog or the expected coordinate text appears. The page and
 * its coordinate text view are kept in fields for the assertions that follow.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AmapStub;

/** ③ 按名称查：RouteEditActivity → StationSearch → 高德 Web API 替身（stubs/）。 */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {

    @BeforeClass public static void startStub() throws Exception { AmapStub.start(); }

    private RouteEditActivity act;
    private TextView locView;

    /** 在深圳北站附近（WGS-84）打开新建线路页，点「③ 按名称查」，输入关键词点「查找」，返回输入框所在的对话框。 */
    private AlertDialog search(String keyword) {
        // Each call builds a new activity, so act and locView always belong to the latest search.
        RouteStore.setLastPick(RuntimeEnvironment.getApplication(), 22.6030, 114.0350);
        act = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
        View root = act.getWindow().getDecorView();
        // locView is the TextView whose text starts with the coordinate label, read later to check
        // what a pick or a failed search wrote.
        for (TextView t : Views.all(root, TextView.class)) if (t.getText().toString().startsWith("提醒站坐标")) locView = t;
        for (Button b : Views.all(root, Button.class)) if (b.getText().toString().equals("③ 按名称查")) b.performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(keyword);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The input dialog is returned so a caller can wait until another dialog, the result list,
        // becomes the latest.
        return input;
    }

    @Test public void searchByNameListsMatchingStationsAndPickingOneFillsTheStation() {
        final AlertDialog input = search("深圳北");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // 只留站名含关键词的站点类（地铁口、停车场不列）；地铁 > 火车 > 公交，同类无距离时按站名
        assertEquals("站名含「深圳北」的车站（共 4 个）", shadowOf(list).getTitle().toString());
        assertArrayEquals(new String[]{"深圳北站（深圳市龙华区·地铁站）", "深圳北站（深圳市龙华区·火车站）",
                "深圳北站东广场（深圳市龙华区·公交站）", "深圳北站西广场（深圳市龙华区·公交站）"},
                labels(shadowOf(list).getItems()));

        // Picking the first item, the metro station, should fill the second edit field with its
        // bare name and the coordinate text with converted values.
        shadowOf(list).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("深圳北站", Views.all(act.getWindow().getDecorView(), EditText.class).get(1).getText().toString());
        assertEquals("已填入「深圳北站」坐标", ShadowToast.getTextOfLatestToast());
        // 地铁站在高德的 GCJ-02 坐标是 22.608864, 114.028987；填入的是换算后的 WGS-84
        String[] ll = locView.getText().toString().replace("提醒站坐标（GPS）：", "").split(", ");
        assertEquals(22.611653, Double.parseDouble(ll[0]), 2e-5);
        assertEquals(114.023929, Double.parseDouble(ll[1]), 2e-5);
    }

    @Test public void emptyKeywordAndKeywordNoStationNameHoldsGiveHints() {
        // An empty keyword is refused at once, so the toast is read without waiting.
        search("");
        assertEquals("请输入车站名称", ShadowToast.getTextOfLatestToast());

        // 「环中线」只出现在地铁站的地址（线路）里，没有站名含它
        search("环中线");
        waitFor(() -> locView.getText().toString().startsWith("未找到"));
        assertTrue(locView.getText().toString(), locView.getText().toString().startsWith("未找到车站坐标：没有站名含「环中线」的站点。"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有站名含「环中线」的站点。"));
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        // Polls for up to 20 seconds, idling the main looper every 50 ms so results posted from
        // the search can run; the final assert fails with "timed out" if the condition never held.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String[] labels(CharSequence[] items) {
        String[] s = new String[items.length];
        // assertArrayEquals compares with equals, and a CharSequence that is not a String never
        // equals a String with the same text, so each item is turned into a String first.
        for (int i = 0; i < s.length; i++) s[i] = items[i].toString();
        return s;
    }
}
