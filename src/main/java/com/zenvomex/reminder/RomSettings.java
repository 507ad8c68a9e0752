package com.zenvomex.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** 提醒所需的系统设置：悬浮窗、电池白名单、精确闹钟、自启动（应用详情页），依次跳到第一个还缺的。 */
public class RomSettings {
    private static final String PREF = "zenvomex_rom";

    public static void open(Activity act) {
        Uri pkg = Uri.parse("package:" + act.getPackageName());
        Intent i;
        String what;
        PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        if (!Settings.canDrawOverlays(act)) {
            i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
            what = "悬浮窗";
        } else if (pm != null && !pm.isIgnoringBatteryOptimizations(act.getPackageName())) {
            i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
            what = "电池白名单";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null && !am.canScheduleExactAlarms()) {
            i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg);
            what = "精确闹钟";
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
            what = "自启动（应用详情）";
        }
        try {
            act.startActivity(i);
        } catch (Exception e) {
            act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
        }
        act.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putLong("jumpAt", System.currentTimeMillis()).apply();
        TrackLog.log(act, "设置", "跳转系统设置：" + what);
    }

    public static long lastJumpAt(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("jumpAt", 0);
    }
}
