/*
 * Builds a one-line Chinese health summary of location, notification, alarm, battery, overlay and
 * GPS settings and of the keep-alive parts, then writes it to TrackLog and Diag. report throttles
 * through a timestamp in SharedPreferences, and summary can also be called directly. canExact and
 * alarmChannelOk are separate checks that report true when a query fails or the system service is
 * missing.
 */
package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

// 权限/通道体检：把"定位/后台/通知/提醒通道/精确闹钟/电池白名单/悬浮窗/卫星定位/服务在不在"
// 汇总成一行摘要，经 TrackLog+Diag 落盘。
// 节流：两次上报至少间隔 2 小时（force 除外），避免刷屏。
public class PermAudit {
  private static final String PREF = "zenvomex_perm_audit";
  /**
   * Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
   */
  private static final long MIN_INTERVAL_MS = 2 * 60 * 60 * 1000L;

  /** 受节流地上报一次（落 TrackLog+Diag）。reason 标注触发点便于排查。 */
  public static void report(Context c, String reason) { report(c, reason, false); }

  public static void report(Context c, String reason, boolean force) {
    try {
      SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      // With no stored stamp the default is 0, so the first report always goes through.
      if (!force && (now - sp.getLong("last", 0)) < MIN_INTERVAL_MS) return;
      // The stamp is written before the summary is built, so a report that then throws still
      // starts a new two-hour wait.
      sp.edit().putLong("last", now).apply();
      String s = summary(c) + "，上报原因=" + reason;
      TrackLog.log(c, "自检", s);
      Diag.event(c, "perm_audit", s);
    } catch (Exception ignore) {}
  }

  /** 生成一行权限/通道/闹钟摘要（中文） */
  public static String summary(Context c) {
    StringBuilder sb = new StringBuilder();
    boolean fine = granted(c, android.Manifest.permission.ACCESS_FINE_LOCATION);
    boolean coarse = granted(c, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    // Below API 29 there is no separate background-location permission, so it counts as allowed.
    boolean bg = (Build.VERSION.SDK_INT < 29) || granted(c, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    sb.append("定位=").append(fine ? "精确" : (coarse ? "仅大致" : "无权限"));
    sb.append("，后台定位=").append(bg ? "已允许" : "未允许");
    // When a query throws, notifications, battery whitelist and overlay default to allowed, while
    // GPS defaults to off.
    boolean notif = true;
    try { notif = NotificationManagerCompat.from(c).areNotificationsEnabled(); } catch (Exception ignore) {}
    sb.append("，通知=").append(notif ? "已开启" : "已关闭");
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        NotificationChannel ch = nm.getNotificationChannel(Notif.CH_ALARM);
        // Gives the raw importance number, for example 4 for IMPORTANCE_HIGH.
        if (ch != null) sb.append("(提醒渠道重要性=").append(ch.getImportance()).append(")");
      }
    } catch (Exception ignore) {}
    sb.append("，精确闹钟=").append(canExact(c) ? "已允许" : "未允许");
    boolean batWl = true;
    try {
      PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
      batWl = (pm != null) && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    } catch (Exception ignore) {}
    sb.append("，电池优化白名单=").append(batWl ? "已加" : "未加");
    boolean overlay = true;
    try { overlay = Settings.canDrawOverlays(c); } catch (Exception ignore) {}
    sb.append("，悬浮窗=").append(overlay ? "已允许" : "未允许");
    boolean gps = false;
    try {
      LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
      gps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ignore) {}
    sb.append("，卫星定位=").append(gps ? "已开启" : "⚠未开启");
    sb.append("，守护服务=").append(AlwaysOnService.isRunning() ? "在" : "不在");
    sb.append("，定时任务=").append(KeepAliveJobService.isScheduled(c) ? "已排" : "没有");
    sb.append("，复活闹钟=").append(Scheduler.reviveExists(c) ? "存在" : "没有");
    sb.append("，强力保活=").append(AlwaysOnService.strongEnabled(c) ? "开" : "关");
    long lastJumpAt = RomSettings.lastJumpAt(c);
    // Whole days, rounded down; a jump 36 hours ago reads as 1 day.
    sb.append("，自启动引导=").append(lastJumpAt <= 0 ? "从未" : ((System.currentTimeMillis()-lastJumpAt)/86400000L)+" 天前");
    int enabledRoutes = 0;
    try {
      // Counts only routes that are both enabled and have a location; if loading fails, the count
      // stays at whatever it had reached.
      for (Route r : RouteStore.load(c)) if (r.enabled && r.hasLocation) enabledRoutes++;
    } catch (Exception ignore) {}
    sb.append("，启用线路=").append(enabledRoutes).append(" 条");
    long lastSeen = AlwaysOnService.lastTickAt(c);
    // Whole minutes since the service's last tick, rounded down.
    sb.append("，上次自检=").append(lastSeen > 0 ? ((System.currentTimeMillis()-lastSeen)/60000)+" 分钟前" : "从未");
    sb.append("，已开机=").append(AlarmAudit.upText(AlarmAudit.uptimeMinutes()));
    // The pid makes a process restart show up between two reports.
    sb.append("，本进程pid=").append(android.os.Process.myPid());
    return sb.toString();
  }

  static boolean granted(Context c, String p) {
    try { return ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED; }
    catch (Exception e) { return false; }
  }

  /** Android 12+ 是否可调度精确闹钟 */
  static boolean canExact(Context c) {
    try {
      // Before Android 12 there is no exact-alarm permission, so the answer is true; an exception
      // also gives true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
      }
      return true;
    } catch (Exception e) { return true; }
  }

  /** 提醒渠道重要性是否为高或默认（被用户在系统里降级时返回 false） */
  static boolean alarmChannelOk(Context c) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return true;
      NotificationChannel ch = nm.getNotificationChannel(Notif.CH_ALARM);
      // Importance 4 or above (HIGH) or exactly 3 (DEFAULT) passes, while LOW (2) and below fail;
      // a missing channel counts as fine.
      return ch == null || ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH
             || ch.getImportance() == NotificationManager.IMPORTANCE_DEFAULT;
    } catch (Exception e) { return true; }
  }
}
