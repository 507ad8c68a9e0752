/*
 * Builds, entirely in code, the form for creating or editing one reminder route, and writes the
 * result back through RouteStore and Scheduler. onCreate loads the route by the "id" extra, or
 * starts a new one, and copies its coordinates into working fields. Those fields change through
 * one of three paths, all ending in setStation: a one-shot location fix, a MapPickerActivity
 * result, or a name search with category and list dialogs. The announcement field follows the
 * station name through syncAnnounce until the user types custom text. save() validates the form,
 * copies everything onto the route, stores it, reschedules all routes and closes the screen.
 */
package com.zenvomex.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 单条线路的新建/编辑页。
 * 确定车站位置有三种方式：
 *   ① 当前位置（一次定位）；② 地图选点；
 *   ③ 按名称查（把公交站/地铁站名解析成坐标）。
 *
 * 必填：
 *   1. 提醒站名称（线路名称留空时用站名）
 *   2. 三选一确定车站位置
 *   3. 到站时间（HH:mm，如 08:50）
 *   4. 监控日期（周一~周日勾选）
 */
public class RouteEditActivity extends Activity {

    /**
     * Request code sent with the map picker launch; onActivityResult ignores any result that
     * carries a different code.
     */
    private static final int REQ_MAP = 2001;

    /**
     * The route being edited is changed only in save(), so leaving the screen any other way leaves
     * it untouched.
     */
    private Route route;
    /**
     * Working copy of the station position, which the three location paths update; save() refuses
     * to run while hasLoc is false.
     */
    private boolean hasLoc;
    private double lat, lng;

    private EditText nameEt, destEt, timeEt, announceEt;
    private final CheckBox[] dayCbs = new CheckBox[7];
    private CheckBox autoLearnCb;
    private TextView locView;

    /**
     * The announcement text most recently generated from the station name; syncAnnounce compares
     * the field against it to tell auto-filled text from the user's own text.
     */
    private String lastAutoAnnounce = "";
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        density = getResources().getDisplayMetrics().density;
        int pad = (int) (14 * density);

        // A missing extra gives -1, so the route is new; an id that RouteStore.find cannot resolve
        // also leads to a new route, because isNew only tests for null.
        long id = getIntent().getLongExtra("id", -1);
        route = id > 0 ? RouteStore.find(this, id) : null;
        boolean isNew = route == null;
        if (isNew) {
            route = new Route();
            route.name = defaultNameForNew();
        }
        // Copied into the working fields so that a later pick can be checked and shown before
        // anything is written to the route.
        hasLoc = route.hasLocation; lat = route.lat; lng = route.lng;

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root); setContentView(sv);
        setTitle(isNew ? "新建线路" : "编辑线路");

        // ---- 线路名称、提醒站名称 ----
        nameEt = addField(root, "线路名称", route.name, InputType.TYPE_CLASS_TEXT);
        destEt = addField(root, "提醒站名称（到站提醒的车站）", route.destName, InputType.TYPE_CLASS_TEXT);
        // The watcher is added after addField has already set the initial station name, so it does
        // not fire before announceEt exists.
        destEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int bf, int c) {}
            public void afterTextChanged(Editable s) { syncAnnounce(false); }
        });

        // ---- 提醒站位置：三选一 ----
        TextView lbl = new TextView(this);
        lbl.setText("提醒站位置（三种方式任选一种）");
        lbl.setTextSize(14);
        lbl.setPadding(0, (int) (10 * density), 0, (int) (4 * density));
        root.addView(lbl);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(makeWayButton("① 当前位置",
            new View.OnClickListener() { public void onClick(View v) { useCurrentLocation(); } }),
            weight());
        row.addView(makeWayButton("② 地图选点",
            new View.OnClickListener() { public void onClick(View v) {
                Intent it = new Intent(RouteEditActivity.this, MapPickerActivity.class);
                // With no location set, 0,0 is sent; onActivityResult treats a returned 0,0 as
                // "nothing picked".
                it.putExtra("lat", hasLoc ? lat : 0.0);
                it.putExtra("lng", hasLoc ? lng : 0.0);
                startActivityForResult(it, REQ_MAP);
            }}),
            weight());
        row.addView(makeWayButton("③ 按名称查",
            new View.OnClickListener() { public void onClick(View v) { searchByName(); } }),
            weight());
        root.addView(row);
        locView = new TextView(this); locView.setTextSize(13);
        locView.setPadding(0, (int) (6*density), 0, (int) (6*density));
        root.addView(locView);

        // ---- 必填：到站时间（HH:mm） ----
        timeEt = addField(root, "每天大致几点到站（HH:mm）", route.arriveTime, InputType.TYPE_CLASS_DATETIME);
        TextView tip = new TextView(this);
        tip.setTextSize(12); tip.setTextColor(0xFF98A6B5);
        tip.setPadding(0, (int) (4*density), 0, (int) (6*density));
        tip.setText("到站前 10 分钟自动开始监控，提醒半径 1000 米");
        root.addView(tip);

        // ---- 必填：监控日期 ----
        TextView daysTitle = new TextView(this);
        daysTitle.setText("\n监控日期"); daysTitle.setTextSize(15);
        root.addView(daysTitle);
        LinearLayout qrow = new LinearLayout(this); qrow.setOrientation(LinearLayout.HORIZONTAL);
        // Bit i drives dayCbs[i]: 0b0011111 checks the first five boxes, 0b1111111 checks all
        // seven and 0b1100000 checks only the last two.
        qrow.addView(makeWayButton("工作日",
            new View.OnClickListener() { public void onClick(View v) { applyMask(0b0011111); } }), weight());
        qrow.addView(makeWayButton("每天",
            new View.OnClickListener() { public void onClick(View v) { applyMask(0b1111111); } }), weight());
        qrow.addView(makeWayButton("周末",
            new View.OnClickListener() { public void onClick(View v) { applyMask(0b1100000); } }), weight());
        root.addView(qrow);
        LinearLayout drow = new LinearLayout(this); drow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 7; i++) {
            dayCbs[i] = new CheckBox(this);
            dayCbs[i].setText(Route.DAY_NAMES[i]);
            // Box i starts checked when bit i of the stored mask is set, the same bit layout that
            // applyMask and save() use.
            dayCbs[i].setChecked((route.daysMask & (1 << i)) != 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            drow.addView(dayCbs[i], lp);
        }
        root.addView(drow);

        // ---- 语音播报 ----
        TextView annTitle = new TextView(this);
        annTitle.setText("\n到站循环播报文字（留空自动用「站名 到了，请下车」）");
        annTitle.setTextSize(14); annTitle.setPadding(0, (int) (10*density), 0, 0);
        root.addView(annTitle);
        announceEt = new EditText(this); announceEt.setTextSize(16);
        announceEt.setHint(Route.defaultAnnounce(route.destName));
        root.addView(announceEt);
        TextView annTip = new TextView(this);
        annTip.setTextSize(12);
        annTip.setText("语音播报为强制开启：进入提醒范围后会循环播报，直到你点「我已下车」。");
        annTip.setPadding(0, (int) (4*density), 0, 0);
        root.addView(annTip);

        autoLearnCb = new CheckBox(this);
        autoLearnCb.setText("自动学习实际到站时间并微调监控窗口");
        autoLearnCb.setChecked(route.autoLearn);
        autoLearnCb.setPadding(0, (int) (10*density), 0, 0);
        root.addView(autoLearnCb);
        TextView learnTip = new TextView(this);
        learnTip.setTextSize(12); learnTip.setPadding(0, (int) (6*density), 0, (int) (10*density));
        learnTip.setText(learnText());
        root.addView(learnTip);

        Button save = new Button(this); save.setText("保存"); save.setAllCaps(false);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); } });
        root.addView(save);

        if (!isNew) {
            Button del = new Button(this); del.setText("删除线路"); del.setAllCaps(false);
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(RouteEditActivity.this)
                        .setTitle("删除线路").setMessage("确定删除这条线路吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // rescheduleAll only walks the routes still stored, so the
                                // deleted route's window and backup alarms are cancelled here.
                                RouteStore.delete(RouteEditActivity.this, route.id);
                                Scheduler.cancelRoute(RouteEditActivity.this, route.id);
                                Scheduler.rescheduleAll(RouteEditActivity.this);
                                finish();
                            }})
                        .setNegativeButton("取消", null).show();
                }});
            root.addView(del);
        }

        // The stored text is filled in before syncAnnounce(true) runs, so that call only records
        // the current auto text and sets the hint without replacing what was stored; a null stored
        // text is shown as empty.
        announceEt.setText(route.announceText == null ? "" : route.announceText);
        syncAnnounce(true);
        updateLocView();
    }

    /**
     * Lists every recorded arrival, converted by Route.minsToText and joined with " / ", then
     * appends the time currently in use from effectiveTimeText(); an empty history gives a fixed
     * placeholder line.
     */
    private String learnText() {
        List<Integer> h = route.arrivalHistory;
        if (h.isEmpty()) return "学习记录：暂无（每次成功提醒会自动记录实际到站时间）";
        StringBuilder sb = new StringBuilder("学习记录：" + h.size() + " 次，实际到站 ");
        for (int i = 0; i < h.size(); i++) { if (i > 0) sb.append(" / "); sb.append(Route.minsToText(h.get(i))); }
        sb.append("；当前采用 ").append(route.effectiveTimeText());
        return sb.toString();
    }

    /**
     * Names a new route by how many routes are already stored: none gives "上班", one gives "下班",
     * and two gives "线路3" (count plus one).
     */
    private String defaultNameForNew() {
        int n = RouteStore.load(this).size();
        if (n == 0) return "上班";
        if (n == 1) return "下班";
        return "线路" + (n + 1);
    }

    /**
     * A zero width with weight 1 makes every child of a row the same width, whatever its label
     * length.
     */
    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }
    private Button makeWayButton(String text, View.OnClickListener l) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        b.setTextSize(13); b.setOnClickListener(l); return b;
    }

    /**
     * Only changes the checkboxes; the mask itself is rebuilt from the boxes in save().
     */
    private void applyMask(int mask) {
        for (int i = 0; i < 7; i++) dayCbs[i].setChecked((mask & (1 << i)) != 0);
    }

    /**
     * Adds a label and then an input field to root and returns the field; a null value shows as an
     * empty field.
     */
    private EditText addField(LinearLayout root, String label, String value, int inputType) {
        TextView l = new TextView(this); l.setText(label); l.setTextSize(13);
        l.setPadding(0, (int) (8 * density), 0, 0); root.addView(l);
        EditText e = new EditText(this); e.setText(value == null ? "" : value);
        e.setTextSize(16); e.setInputType(inputType); root.addView(e); return e;
    }

    /**
     * The field follows the station name while it is blank or still equal to the last generated
     * text. Example: the field holds the auto text for station A and the name changes to B, so the
     * field is replaced by B's auto text. If the user has typed custom words, only the hint
     * changes. With initialFill, the current text is written back unchanged and only the tracking
     * value and the hint are refreshed.
     */
    private void syncAnnounce(boolean initialFill) {
        String current = announceEt.getText().toString();
        String autoText = Route.defaultAnnounce(destEt.getText().toString());
        boolean followAuto = current.trim().length() == 0 || current.equals(lastAutoAnnounce);
        if (initialFill || followAuto) {
            lastAutoAnnounce = autoText;
            announceEt.setHint(autoText);
            if (initialFill) announceEt.setText(current);
            else if (followAuto) announceEt.setText(autoText);
        } else {
            announceEt.setHint(autoText);
        }
    }

    /**
     * Coordinates are shown to six decimal places; without a location, the prompt asks the user to
     * choose one of the three methods.
     */
    private void updateLocView() {
        if (hasLoc) locView.setText("提醒站坐标（GPS）："
            + String.format("%.6f", lat) + ", " + String.format("%.6f", lng));
        else locView.setText("提醒站坐标：未设置 —— 请用上面三种方式之一确定车站位置");
    }

    /**
     * A null toastText updates the station without showing a toast.
     */
    private void setStation(double newLat, double newLng, String toastText) {
        // Only the working fields change here; the route receives the position in save().
        lat = newLat; lng = newLng; hasLoc = true;
        updateLocView();
        if (toastText != null) Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        // Re-runs the announcement sync so the hint and any auto-filled text match the current
        // station name.
        syncAnnounce(false);
    }

    // ---- ① 当前位置 ----
    private void useCurrentLocation() {
        // Temporary status text; each outcome of the callback replaces it, through updateLocView
        // or setStation.
        locView.setText("正在获取当前位置，请稍候…（10~30 秒）");
        Loc.requestOnce(this, new Loc.Callback() {
            public void onLocation(Location loc) {
                // A null fix restores the previous coordinate text and leaves the station
                // unchanged.
                if (loc == null) {
                    updateLocView();
                    Toast.makeText(RouteEditActivity.this,
                        "定位失败：检查定位权限和 GPS 开关后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                // -1 marks a missing accuracy, so the low-accuracy warning below appears only when
                // the fix reports an accuracy worse than 200 m.
                float acc = loc.hasAccuracy() ? loc.getAccuracy() : -1;
                String msg = "已用当前位置作为提醒站"
                    + (loc.hasAccuracy() ? "　精度 ±" + Math.round(acc) + " 米" : "");
                if (acc > 200) {
                    msg = "已记录，但定位精度只有 ±" + Math.round(acc) + " 米，" +
                        "站点坐标可能偏 —— 建议改用「地图选点」或「按名称查」更准";
                }
                // The fix is still accepted when it is inaccurate; only the message changes to
                // suggest the other two methods.
                RouteStore.setLastPick(RouteEditActivity.this, loc.getLatitude(), loc.getLongitude());
                setStation(loc.getLatitude(), loc.getLongitude(), msg);
            }
        });
    }

    // ---- ② 地图选点 结果 ----
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results from other requests, cancelled picks and results without data are ignored.
        if (req != REQ_MAP || res != RESULT_OK || data == null) return;
        double la = data.getDoubleExtra("lat", 0);
        double lo = data.getDoubleExtra("lng", 0);
        // An exact 0,0 from the picker, which is also the default for a missing extra, is treated
        // as no selection and leaves the station unchanged.
        if (la != 0 || lo != 0) {
            RouteStore.setLastPick(this, la, lo);
            setStation(la, lo, "已采用地图选点位置");
        }
    }

    // ---- ③ 按名称查 ----
    private void searchByName() {
        final EditText input = new EditText(this);
        input.setTextSize(16);
        input.setHint("例如：深圳北站 / 会展中心地铁站");
        // The dialog starts with the current station name, so searching for the typed name needs a
        // single tap.
        String pre = destEt.getText().toString().trim();
        if (pre.length() > 0) input.setText(pre);
        new AlertDialog.Builder(this)
            .setTitle("按名称查找车站")
            .setMessage("搜索公交站 / 地铁站，选中后自动填入坐标。")
            .setView(input)
            .setPositiveButton("查找", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    doSearch(input.getText().toString().trim());
                }})
            .setNegativeButton("取消", null).show();
    }

    private void doSearch(String keyword) {
        // An empty keyword never reaches StationSearch.
        if (keyword.length() == 0) { Toast.makeText(this, "请输入车站名称", Toast.LENGTH_SHORT).show(); return; }
        locView.setText("正在查找「" + keyword + "」…");
        StationSearch.search(this, keyword, new StationSearch.Callback() {
            public void onResult(List<StationSearch.Item> items, String err) {
                // Restores the coordinate line before choosing an outcome; on failure it is
                // overwritten at once with the reason, and a null err counts as "no results".
                updateLocView();
                if (items == null || items.isEmpty()) {
                    locView.setText("未找到车站坐标：" + (err == null ? "无结果" : err));
                    Toast.makeText(RouteEditActivity.this,
                        err == null ? "没有找到结果" : err, Toast.LENGTH_LONG).show();
                    return;
                }
                showSearchResults(keyword, items);
            }
        });
    }

    /**
     * 搜索结果分类展示：按 typecode 把结果分成地铁站 / 火车站 / 公交站 / 其他。
     * 结果数超过屏幕可显示的条数（4~12）且有多个分类时，先弹分类选择菜单。
     */
    private void showSearchResults(final String keyword, final List<StationSearch.Item> all) {
        // 动态阈值：按屏幕高度的一半估算列表能显示多少条
        float heightDp = getResources().getDisplayMetrics().heightPixels / density;
        // Estimates how many rows fit in half the screen. Example: 2400 px at density 3 is 800 dp;
        // 800 / 2 − 96 = 304, and 304 / 48 rounds down to 6, which is already inside the 4–12
        // clamp.
        int listLimit = (int) ((heightDp / 2.0f - 96) / 48);
        listLimit = Math.max(4, Math.min(12, listLimit));

        List<String> cats = new ArrayList<String>();
        final List<List<StationSearch.Item>> groups = new ArrayList<List<StationSearch.Item>>();
        // Groups are built in this fixed order, and empty groups are dropped, so cats.get(i)
        // always matches groups.get(i).
        String[] order = {"地铁站", "火车站", "公交站", "其他"};
        for (String cat : order) {
            List<StationSearch.Item> g = new ArrayList<StationSearch.Item>();
            for (StationSearch.Item it : all) if (cat.equals(categoryOf(it))) g.add(it);
            if (!g.isEmpty()) { cats.add(cat); groups.add(g); }
        }
        // The category menu appears only when the results exceed the row estimate and span at
        // least two categories; otherwise all results go straight into one list with no category
        // title.
        if (all.size() > listLimit && cats.size() > 1) {
            showCategoryPicker(keyword, all, cats, groups);
        } else {
            showStationList(keyword, all, all, null);
        }
    }

    private void showCategoryPicker(final String keyword, final List<StationSearch.Item> all,
                                    final List<String> cats, final List<List<StationSearch.Item>> groups) {
        // Entry 0 is "all", so menu index which maps to group which − 1.
        String[] labels = new String[cats.size() + 1];
        labels[0] = "全部（" + all.size() + " 个）";
        for (int i = 0; i < cats.size(); i++) labels[i + 1] = cats.get(i) + "（" + groups.get(i).size() + " 个）";
        new AlertDialog.Builder(this)
            .setTitle("选择分类：站名含「" + keyword + "」的车站")
            .setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) showStationList(keyword, all, all, "全部类型");
                    else showStationList(keyword, all, groups.get(which - 1), cats.get(which - 1));
                }})
            .setNegativeButton("取消", null).show();
    }

    private void showStationList(final String keyword, final List<StationSearch.Item> all,
                                 final List<StationSearch.Item> list, final String category) {
        String[] labels = new String[list.size()];
        // Each row's text comes from the item's display(); the index of the tapped row is used to
        // look up the same item in list.
        for (int i = 0; i < list.size(); i++) labels[i] = list.get(i).display();
        String title = category == null
            ? "站名含「" + keyword + "」的车站（共 " + list.size() + " 个）"
            : category + "（" + list.size() + " 个）";
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title)
            .setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    StationSearch.Item it = list.get(which);
                    // The old station name is read before it is overwritten, so the route name is
                    // replaced only when it was blank or still equal to that old name, and a name
                    // the user chose is kept.
                    String oldDest = destEt.getText().toString().trim();
                    // Setting the station name also fires the destEt watcher, which updates the
                    // announcement before setStation runs.
                    destEt.setText(it.name);
                    String curName = nameEt.getText().toString().trim();
                    if (curName.length() == 0 || curName.equals(oldDest)) nameEt.setText(it.name);
                    setStation(it.lat, it.lng, "已填入「" + it.name + "」坐标");
                }})
            .setNegativeButton("取消", null);
        // A category is passed only from the category menu, so the button to choose a category
        // again appears only when that menu was shown first; it re-runs the whole grouping on all
        // results.
        if (category != null)
            b.setNeutralButton("重新选择分类", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { showSearchResults(keyword, all); }});
        b.show();
    }

    private static String categoryOf(StationSearch.Item it) {
        // A null typecode is treated as empty and falls through to "其他", along with any code not
        // listed.
        String tc = it.typecode == null ? "" : it.typecode;
        if (tc.equals("150500")) return "地铁站";
        if (tc.equals("150200")) return "火车站";
        if (tc.equals("150700")) return "公交站";
        return "其他";
    }

    private static int parseInt(String s, int def) {
        // Returns def for zero, negative, or unparsable input, including input with a surrounding
        // sign error or non-digits.
        try { int v = Integer.parseInt(s.trim()); return v > 0 ? v : def; }
        catch (Exception e) { return def; }
    }

    /** 到站时间规范化：接受 H、H:mm、HH:mm（也接受全角冒号），返回 "HH:mm"；非法返回 null。 */
    private static String normalizeTime(String raw) {
        if (raw == null) return null;
        // The full-width colon is changed to an ASCII colon before splitting, so "8：30" is handled
        // like "8:30".
        String s = raw.trim().replace("：", ":").trim();
        if (s.length() == 0) return null;
        String[] p = s.split(":");
        // split drops trailing empty strings, so "8:" gives one part and means 8:00, while "::"
        // gives no parts and is rejected here; "1:2:3" gives three parts and is rejected too.
        if (p.length < 1 || p.length > 2) return null;
        try {
            // An empty part such as the hour in ":30" makes parseInt throw, which the catch turns
            // into null.
            int h = Integer.parseInt(p[0].trim());
            int m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return Route.two(h) + ":" + Route.two(m);
        } catch (Exception e) { return null; }
    }

    private void save() {
        String dest = destEt.getText().toString().trim();
        // Checks run in the order the form shows them, and the first one that fails shows a toast
        // and stops the save; nothing is written to the route until every check passes.
        if (dest.length() == 0) { Toast.makeText(this, "请填写提醒站名称", Toast.LENGTH_SHORT).show(); return; }
        if (!hasLoc) { Toast.makeText(this,
            "请先用「当前位置 / 地图选点 / 按名称查」确定车站位置", Toast.LENGTH_LONG).show(); return; }

        String arrive = normalizeTime(timeEt.getText().toString());
        if (arrive == null) {
            Toast.makeText(this, "到站时间格式不对，请按 HH:mm 填写，例如 08:50（小时 0-23，分钟 0-59）",
                Toast.LENGTH_LONG).show();
            timeEt.requestFocus();
            return;
        }

        // 监控日期（必填）
        int mask = 0;
        // Rebuilds the mask with the same bit i for box i layout that onCreate read; no checked
        // box gives 0, which is rejected.
        for (int i = 0; i < 7; i++) if (dayCbs[i].isChecked()) mask |= (1 << i);
        if (mask == 0) {
            Toast.makeText(this, "请至少选择一个日期", Toast.LENGTH_SHORT).show(); return;
        }

        String name = nameEt.getText().toString().trim();
        // A blank route name falls back to the station name.
        route.name = name.length() == 0 ? dest : name;
        route.destName = dest;
        route.lat = lat; route.lng = lng; route.hasLocation = true;
        route.arriveTime = arrive;
        // Fixed values that match the on-screen tip of 10 minutes before arrival and a 1000 m
        // radius; the form has no fields for them.
        route.leadMinutes = 10;
        route.radiusMeters = 1000;
        route.daysMask = mask;
        route.autoLearn = autoLearnCb.isChecked();
        String an = announceEt.getText().toString().trim();
        String autoText = Route.defaultAnnounce(dest);
        // Text equal to the current auto announcement is stored as empty, so the route keeps using
        // the default if the station is renamed later.
        route.announceText = an.equals(autoText) ? "" : an;

        // The route is stored before rescheduling, so rescheduleAll works from the saved state;
        // the toast then reports whether the current time already falls inside this route's
        // window.
        RouteStore.upsert(this, route);
        Scheduler.rescheduleAll(this);
        boolean inWin = Scheduler.isNowInWindow(route);
        Toast.makeText(this, inWin
            ? "已保存，并已立即开始监控（你现在就在监控窗口 "
                + route.windowText() + " 内）"
            : "已保存：" + route.daysText() + " " + route.windowText() + " 自动开始监控",
            Toast.LENGTH_LONG).show();
        finish();
    }
}
