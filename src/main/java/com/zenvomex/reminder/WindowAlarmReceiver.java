/*
 * Turns alarm broadcasts into a start of the foreground MonitorService. A backstop action takes a
 * short path: it records delivery, starts the service with the backstop route id and returns
 * early. Any other intent is read for its route, its source and its timing extras. The receiver
 * then logs how late the alarm fired, runs the audits and starts the service. If the start fails
 * it falls back to a plain start, and then to a notification. It finishes by re-arming all alarms
 * and starting AlwaysOnService.
 */
package com.zenvomex.reminder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class WindowAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 行程时间兜底闹钟：记录并拉起监控服务后直接返回
        if (intent != null && "com.zenvomex.reminder.TIME_BACKSTOP".equals(intent.getAction())) {
            // A missing extra yields -1, which is still forwarded to the service unchanged.
            long backstopId = intent.getLongExtra("backstopRouteId", -1L);
            AlarmAudit.noteBackstopDelivered(context, System.currentTimeMillis());
            TrackLog.log(context, "兜底", "行程时间兜底闹钟触发（线路 id=" + backstopId + "）");
            Diag.event(context, "backstop", "行程时间兜底闹钟触发，线路 id=" + backstopId);
            Intent si = new Intent(context, MonitorService.class);
            si.putExtra("backstopRouteId", backstopId);
            try {
                context.startForegroundService(si);
            } catch (Exception e) {
                TrackLog.log(context, "兜底", "兜底闹钟拉起服务失败：" + e.getMessage());
            }
            TrackLog.maybeUpload(context, "backstop", 30 * 60_000L);
            // Returning here means the backstop path skips the audits and Scheduler.rescheduleAll,
            // which only the regular path below runs.
            return;
        }
        // A null intent gives route -1 and source "?". A non-null intent lacking startSource gets
        // "alarm" on the next line instead.
        long routeId = intent == null ? -1L : intent.getLongExtra("routeId", -1L);
        String src = intent == null ? "?" : intent.getStringExtra("startSource");
        if (src == null) src = "alarm";
        // 定时诊断：实际触发时刻 vs 该闹钟设定的触发时刻（差值=系统延迟），以及排定时是否允许精确闹钟
        final long armedAt = intent == null ? 0L : intent.getLongExtra("armedAt", 0L);
        final long armWall = intent == null ? 0L : intent.getLongExtra("armWall", 0L);
        // A null intent or a missing extra counts as exact alarms allowed.
        final boolean exactAtArm = intent == null || intent.getBooleanExtra("exactAtArm", true);
        long now = System.currentTimeMillis();
        // The delay is rounded to whole seconds, then split. For example, 125,400 ms rounds to 125
        // s, which shows as 2 min 5 s. An early firing gives negative parts, because / and %
        // truncate toward zero.
        String timing = (armedAt > 0)
                ? "，设定 " + hhmmss(armedAt) + "，实际 " + hhmmss(now)
                        + "，系统延迟 " + Math.round((now - armedAt) / 1000.0) / 60 + " 分 "
                        + Math.round((now - armedAt) / 1000.0) % 60 + " 秒"
                : "";
        if (armWall > 0) timing += "，排定于 " + hhmmss(armWall);
        timing += "，排定时精确闹钟=" + (exactAtArm ? "已允许" : "未允许");
        TrackLog.log(context, "闹钟", "闹钟已触发（线路 id=" + routeId + "，来源=" + src + "）" + timing);
        Diag.event(context, "alarm", "来源=" + src + " 线路 id=" + routeId + timing);
        // Delivery is audited before the service start, so it is recorded even if both start
        // attempts fail.
        AlarmAudit.noteDelivered(context, routeId, armedAt);
        AlarmAudit.audit(context, "alarm");
        AlarmAudit.reportBoot(context, "alarm");
        Notif.ensureChannels(context);
        Intent si = new Intent(context, MonitorService.class);
        si.putExtra("routeId", routeId);
        si.putExtra("startSource", src);
        try {
            context.startForegroundService(si); // 拉起前台监控服务
        } catch (Exception e1) {
            // 前台服务启动被拦时退化为普通 start；仍失败则发通知留痕
            TrackLog.log(context, "闹钟", "前台服务启动失败：" + e1.getMessage());
            try { context.startService(si); }
            catch (Exception e2) {
                TrackLog.log(context, "闹钟", "普通服务启动也失败：" + e2.getMessage());
                notifyStartFailed(context);
            }
        }
        // This runs whether or not the service started, so later alarms are still re-armed after a
        // failed start.
        Scheduler.rescheduleAll(context, false);
        AlwaysOnService.start(context);
        TrackLog.maybeUpload(context, "alarm", 30 * 60_000L);
    }

    /**
     * Uses the device's default time zone, so times read as local wall-clock time.
     */
    private static String hhmmss(long ms) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        return Route.two(c.get(java.util.Calendar.HOUR_OF_DAY)) + ":"
                + Route.two(c.get(java.util.Calendar.MINUTE)) + ":"
                + Route.two(c.get(java.util.Calendar.SECOND));
    }

    /** 闹钟触发了但监控服务启动被拦：发常规通知留痕，避免"静默失败看起来正常" */
    private void notifyStartFailed(Context ctx) {
        // Every exception is swallowed, so a failure to notify cannot crash the receiver.
        try {
            Notif.ensureChannels(ctx);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The fixed request code 2001 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // repeated failures.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2001, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "zenvomex_alarm")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("到站监控启动失败")
                    .setContentText("系统不允许后台启动，请打开 App 并检查电池优化/自启动设置")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            "系统不允许后台启动监控服务，今天的到站提醒可能失效。请点开 App，" +
                            "确认已关闭电池优化、允许自启动。"))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true).setContentIntent(pi);
            // The fixed id 9001 makes a repeat failure replace the earlier notification instead of
            // adding another.
            NotificationManagerCompat.from(ctx).notify(9001, b.build());
        } catch (Exception ignored) { }
    }
}
