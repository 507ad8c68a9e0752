/*
 * Creates the two notification channels the app posts to: a quiet one for monitoring status and a
 * loud one for arrival alerts. Because a channel's importance only takes effect when it is first
 * created, each channel is built with its final settings every time.
 */
package com.zenvomex.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

// 通知渠道工具：把“常驻后台（低噪音）”与“到站提醒（强/高重要性）”拆成两个渠道，
// 到站提醒给足重要性才能横幅/亮屏/响铃；ensureChannels 幂等可重复调用。
public class Notif {
  /** 后台监控渠道：低重要性，安静 */
  public static final String CH_MONITOR = "zenvomex_monitor";
  /** 到站提醒渠道：高重要性，震动，锁屏可见 */
  public static final String CH_ALARM   = "zenvomex_alarm";

  /** 到站提醒通知 id */
  public static final int SLOT_ID = 1000;

  /** 幂等创建/更新两个渠道（importance 仅首次创建生效，故确保首次就是目标值） */
  public static void ensureChannels(Context c) {
    // With no notification manager, neither channel is created and the call returns quietly.
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel mon = new NotificationChannel(CH_MONITOR, "监控状态", NotificationManager.IMPORTANCE_LOW);
    mon.setDescription("正在监控时显示的距离信息");
    mon.setShowBadge(false);
    mon.enableVibration(false);
    nm.createNotificationChannel(mon);

    NotificationChannel alarm = new NotificationChannel(CH_ALARM, "到站提醒", NotificationManager.IMPORTANCE_HIGH);
    alarm.setDescription("即将到站时的强提醒（响铃/震动）");
    alarm.enableVibration(true);
    // Read as alternating wait and vibrate times in ms: start at once, vibrate 600, pause 400,
    // vibrate 600, pause 400, vibrate 1200.
    alarm.setVibrationPattern(new long[]{0, 600, 400, 600, 400, 1200});
    alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Any exception here is swallowed so the alarm channel is still created.
    try { alarm.setBypassDnd(true); } catch (Exception ignore) {}   // 尝试让渠道穿透勿扰
    nm.createNotificationChannel(alarm);
  }
}
