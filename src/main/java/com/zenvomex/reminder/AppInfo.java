package com.zenvomex.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.UUID;

/** 本机版本号与设备标识（日志上传用，跨运行不变）。 */
public class AppInfo {
    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int versionCode(Context c) {
        PackageInfo p = info(c);
        return p == null ? 0 : (int) p.getLongVersionCode();
    }

    public static String versionName(Context c) {
        PackageInfo p = info(c);
        return p == null || p.versionName == null ? "?" : p.versionName;
    }

    public static synchronized String deviceId(Context c) {
        SharedPreferences sp = c.getSharedPreferences("zenvomex_device", Context.MODE_PRIVATE);
        String id = sp.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("id", id).apply();
        }
        return id;
    }
}
