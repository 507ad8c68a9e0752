/*
 * Runs when the revive alarm fires. It logs whether the keep-alive service is running, how long
 * ago it last ticked, the uptime and the pid. It then arms the next revive alarm before anything
 * else runs, ensures the keep-alive job, runs the alarm, boot and permission checks and an
 * hourly-throttled log upload, and finally starts the service.
 */
package com.zenvomex.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 复活看门狗：闹钟触发时记录“进程活没活着”，设下一个 1h 复活闹钟，
 * 顺带做各项自检，最后拉起守护服务。
 */
public class ReviveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean alive = AlwaysOnService.isRunning();
        long lastTickAt = AlwaysOnService.lastTickAt(ctx);
        // Whole minutes, truncated. The value is -1 when no tick was ever recorded.
        long minsAgo = lastTickAt > 0 ? (System.currentTimeMillis() - lastTickAt) / 60_000 : -1;
        String detail = "守护服务=" + (alive ? "在（进程没死，被冻结/没调度）"
                : AlwaysOnService.strongEnabled(ctx) ? "不在（进程已被回收）" : "已关（强力保活关闭）")
                + "，上次自检=" + (minsAgo < 0 ? "从未" : minsAgo + " 分钟前")
                + "，已开机=" + AlarmAudit.upText(AlarmAudit.uptimeMinutes())
                + "，pid=" + android.os.Process.myPid();
        TrackLog.log(ctx, "守护", "复活闹钟触发，" + detail);
        Diag.event(ctx, "watchdog_revive", "复活闹钟触发，" + detail);
        Scheduler.armRevive(ctx, System.currentTimeMillis() + Scheduler.REVIVE_INTERVAL_MS);

        KeepAliveJobService.ensure(ctx);
        // 顺手自检：闹钟与开机状态
        AlarmAudit.audit(ctx, "revive");
        AlarmAudit.reportBoot(ctx, "revive");
        // 权限体检
        PermAudit.report(ctx, "revive");
        // 日志上传，间隔 1 小时
        TrackLog.maybeUpload(ctx, "revive", 60L * 60_000L);
        // 进程已被回收时记一次复活
        if (!alive) {
            // Recorded only when the service was not running, meaning this alarm is what brought
            // it back.
            AlwaysOnService.noteRevive(ctx, "alarm");
        }
        AlwaysOnService.start(ctx);
    }
}
