package com.zenvomex.reminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面（启动页）：启动时做迁移、去重、重排闹钟、拉起守护并申请权限；
 * 界面列出所有线路（回到前台时重建），并提供测试/停止监控、监控日志、检查更新、保活与权限入口。
 */
public class MainActivity extends Activity {

    private static final int REQ_PERMS = 1001;
    private static final int REQ_BG_LOC = 1002;
    /** 「测试监控」固定开启的分钟数。 */
    private static final int TEST_MINUTES = 30;

    private LinearLayout root;
    private float density;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Notif.ensureChannels(this);
        RouteStore.migrateBiasedSamples(this);
        RouteStore.migrateGuardDefaults(this);
        // 完全重复的自动合并；近似重复的下面问用户。被并掉的线路撤掉它的闹钟
        for (long id : RouteStore.dedupe(this)) Scheduler.cancelRoute(this, id);
        Scheduler.rescheduleAll(this);
        KeepAliveJobService.ensure(this);
        Scheduler.armRevive(this, System.currentTimeMillis() + Scheduler.REVIVE_INTERVAL_MS);
        AlwaysOnService.start(this);
        PermAudit.report(this, "app");
        UpdateChecker.check(this, false);

        density = getResources().getDisplayMetrics().density;
        int pad = (int) (14 * density);
        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root); setContentView(sv);

        for (List<Route> g : RouteStore.nearDuplicates(this)) askMerge(g);
        askPermissions();
    }

    @Override protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        root.removeAllViews();
        addText("下次闹钟：" + Scheduler.describeSoonest(this), 16, 0xFF1A237E);
        if (!PermAudit.alarmChannelOk(this)) {
            addText("⚠ 「到站提醒」通知渠道的重要性被调低了，到站时可能不响：请到系统通知设置里改回「紧急/高」",
                13, 0xFFD84315);
        }
        for (final Route r : RouteStore.load(this)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            TextView t = new TextView(this);
            t.setTextSize(14);
            t.setText(r.name + "　" + r.stationName() + "\n" + r.daysText() + " " + r.windowText()
                + "\n下次：" + Scheduler.describeNext(this, r));
            row.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Switch sw = new Switch(this);
            sw.setChecked(r.enabled);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean on) {
                    RouteStore.setEnabled(MainActivity.this, r.id, on);
                    Scheduler.rescheduleAll(MainActivity.this);
                    render();
                }});
            row.addView(sw);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, RouteEditActivity.class).putExtra("id", r.id));
                }});
            root.addView(row);
        }

        addButton("新建线路", new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, RouteEditActivity.class)); } });
        addButton("测试监控（" + TEST_MINUTES + " 分钟）", new View.OnClickListener() { public void onClick(View v) {
            startForegroundService(new Intent(MainActivity.this, MonitorService.class)
                .putExtra(MonitorService.EXTRA_FORCE_MINUTES, TEST_MINUTES));
            Toast.makeText(MainActivity.this, "已开启测试监控 " + TEST_MINUTES + " 分钟", Toast.LENGTH_SHORT).show();
        } });
        addButton("停止监控", new View.OnClickListener() { public void onClick(View v) {
            startService(new Intent(MainActivity.this, MonitorService.class).setAction(MonitorService.ACTION_STOP));
        } });
        addButton("监控日志", new View.OnClickListener() { public void onClick(View v) { showLog(); } });
        addButton("检查更新", new View.OnClickListener() { public void onClick(View v) {
            UpdateChecker.check(MainActivity.this, true); } });
        Switch strong = new Switch(this);
        strong.setText("强力保活（常驻通知，防止后台被清理）");
        strong.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
        strong.setChecked(AlwaysOnService.strongEnabled(this));
        strong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean on) {
                AlwaysOnService.setStrongEnabled(MainActivity.this, on);
            }});
        root.addView(strong);
        addButton("权限与自启动", new View.OnClickListener() { public void onClick(View v) {
            RomSettings.open(MainActivity.this); } });
    }

    /** 近似重复的一组：问一次，确认后保留 id 最大（最新）的那条。 */
    private void askMerge(final List<Route> g) {
        Route newest = g.get(0);
        StringBuilder times = new StringBuilder();
        for (Route r : g) {
            if (r.id > newest.id) newest = r;
            if (times.length() > 0) times.append(" / ");
            times.append(r.arriveTime);
        }
        new AlertDialog.Builder(this)
            .setTitle("发现重复线路")
            .setMessage("「" + newest.name + "　" + newest.stationName() + "」有 " + g.size()
                + " 条，到站时间分别是 " + times + "。\n合并后保留最新的一条（" + newest.arriveTime
                + "），其余的学习记录并入它。")
            .setPositiveButton("合并", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    for (long id : RouteStore.mergeKeepingNewest(MainActivity.this, g)) {
                        Scheduler.cancelRoute(MainActivity.this, id);
                    }
                    Scheduler.rescheduleAll(MainActivity.this);
                    render();
                }})
            .setNegativeButton("不合并", null).show();
    }

    private void showLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("【权限】").append(PermAudit.summary(this))
          .append("\n\n【耗电】").append(PowerAudit.lastText(this))
          .append("\n").append(PowerAudit.capability(this))
          .append("\n\n【上传】").append(TrackLog.lastUploadInfo(this)).append("\n\n");
        for (String line : TrackLog.read(this, 200)) sb.append(line).append("\n");
        TextView tv = new TextView(this);
        tv.setTextSize(12); tv.setTextIsSelectable(true);
        int pad = (int) (12 * density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(sb);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new AlertDialog.Builder(this)
            .setTitle("监控日志").setView(sv)
            .setPositiveButton("上传日志", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { uploadLog(); } })
            .setNeutralButton("清空日志", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    TrackLog.clear(MainActivity.this);
                    Toast.makeText(MainActivity.this, "日志已清空", Toast.LENGTH_SHORT).show();
                }})
            .setNegativeButton("关闭", null).show();
    }

    private void uploadLog() {
        Toast.makeText(this, "正在上传日志…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            final String res = TrackLog.uploadNow(getApplicationContext(), "manual");
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this, res, Toast.LENGTH_LONG).show(); } });
        } }).start();
    }

    /** 先要前台定位（和 13+ 的通知），拿到后再单独要后台定位。 */
    private void askPermissions() {
        List<String> need = new ArrayList<>();
        if (!PermAudit.granted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33 && !PermAudit.granted(this, Manifest.permission.POST_NOTIFICATIONS)) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (need.isEmpty()) askBackgroundLocation();
        else requestPermissions(need.toArray(new String[0]), REQ_PERMS);
    }

    private void askBackgroundLocation() {
        if (Build.VERSION.SDK_INT < 29) return;
        boolean fg = PermAudit.granted(this, Manifest.permission.ACCESS_FINE_LOCATION)
            || PermAudit.granted(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fg && !PermAudit.granted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_BG_LOC);
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_PERMS) askBackgroundLocation();
    }

    private void addText(String text, int size, int color) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(size); t.setTextColor(color);
        t.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
        root.addView(t);
    }

    private void addButton(String text, View.OnClickListener l) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        b.setOnClickListener(l); root.addView(b);
    }
}
