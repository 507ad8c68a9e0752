/*
 * Keeps a persisted periodic JobScheduler job registered and, on each run, calls the package's
 * service-start, alarm-rescheduling, audit and logging helpers. ensure() registers the job under
 * JOB_ID only when none is pending, and isScheduled() reports that same pending check.
 * onStartJob() branches on the job ID: JOB_WINDOW takes a short path, and any other ID takes the
 * full path. The full path records whether AlwaysOnService was running before starting it,
 * reschedules alarms and logs what it found. Both paths finish on the calling thread and return
 * false.
 */
package com.zenvomex.reminder;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * JobScheduler 周期任务：每 15 分钟拉起守护服务并重排闹钟。
 * ensure() 幂等，可以从别处多次调用保证登记在册。
 */
public class KeepAliveJobService extends JobService {

    /**
     * ensure() registers the job under this ID and isScheduled() looks it up; onStartJob treats
     * any ID other than JOB_WINDOW, and null params, as this job's full path.
     */
    private static final int JOB_ID = 4711;
    /** 窗口备份任务的 Job ID：触发时只拉起守护服务并重排闹钟。 */
    public static final int JOB_WINDOW = 7801;
    // 周期 15 分钟，实际间隔由系统调度
    private static final long PERIOD_MS = 15L * 60 * 1000;

    /** 登记（若已登记则保持原任务，不重置周期）。 */
    public static void ensure(Context ctx) {
        // Any exception from getSystemService or schedule is swallowed, so a failed registration
        // is silent; isScheduled() is the way to check it.
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Returning early keeps repeated calls harmless, because scheduling again with the
            // same ID would replace the pending job and restart its period.
            if (js.getPendingJob(JOB_ID) != null) return;
            // 不限网络类型，重启后保留
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, KeepAliveJobService.class))
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) {
        }
    }

    /** 系统里是否登记着周期任务（给诊断用）。 */
    public static boolean isScheduled(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return false;
            return js.getPendingJob(JOB_ID) != null;
        } catch (Exception e) {
            // Errors count as not scheduled, so a diagnostics caller never sees an exception.
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // 窗口备份任务：只拉起守护、重排闹钟并记日志
        if (params != null && params.getJobId() == JOB_WINDOW) {
            try {
                ensure(this);                       // 周期任务没登记的立刻补回
                AlwaysOnService.start(this);
                AlarmAudit.audit(this, "window_job");
                Scheduler.rescheduleAll(this, true);
                TrackLog.log(this, "守护", "窗口备份任务触发：已拉起守护服务并重排闹钟（闹钟没送来时靠它）");
                Diag.event(this, "window_job", "JobScheduler 窗口备份任务触发，已拉起守护服务并重排闹钟");
            } catch (Exception ignored) {
            }
            // Calling jobFinished and returning false marks the work as done on this thread; the
            // false argument requests no reschedule.
            jobFinished(params, false);
            return false;
        }
        // 先记下守护服务此刻是否在跑，下面会把它拉起
        boolean alive = AlwaysOnService.isRunning();
        // 重排之前先查出哪些线路的窗口闹钟已不在系统里
        List<String> missing = null;
        // The missing routes are read before rescheduleAll, because afterwards those alarms would
        // be back and the list would come out empty.
        try { missing = Scheduler.missingAlarmRoutes(this); } catch (Exception ignored) {}
        AlarmAudit.audit(this, "job");
        try { Scheduler.rescheduleAll(this, false); } catch (Exception ignored) {}
        try {
            PowerAudit.sampleIdle(this);
            PowerAudit.reportDaily(this, "job");
        } catch (Exception ignored) {}
        if (missing != null && !missing.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            // Joins route names with a full-width semicolon, so [A, B] becomes "A；B".
            for (String n : missing) { if (msg.length() > 0) msg.append("；"); msg.append(n); }
            TrackLog.log(this, "守护", "发现 " + missing.size() + " 条线路的窗口闹钟已不在系统里，已重排："
                    + msg);
            Diag.event(this, "alarm_rearm", "定时任务发现 " + missing.size()
                    + " 条线路的窗口闹钟已不在系统里（被 ROM 清掉/升级后没恢复），已重排：" + msg);
        }
        // 排一个 1 小时后的复活闹钟
        try { Scheduler.armRevive(this, System.currentTimeMillis() + Scheduler.REVIVE_INTERVAL_MS); } catch (Exception ignored) {}
        // Re-registers the periodic job if it is no longer pending, so each run repairs a lost
        // registration.
        ensure(this);
        AlwaysOnService.start(this);
        AlwaysOnService.markTick(this, "job");
        AlarmAudit.reportBoot(this, "job");
        PermAudit.report(this, "job");
        // 强力保活关着时守护服务本就不跑：既没被回收，也没有拉起
        boolean off = !AlwaysOnService.strongEnabled(this);
        // The log text tells three cases apart: running before this run, strong mode switched off,
        // or not running and just started.
        TrackLog.log(this, "守护", "定时任务触发（守护服务" + (alive ? "在跑" : off ? "已关（强力保活关闭）" : "不在，已拉起") + "）");
        // Only a service that should have been running but was not counts as a revive.
        if (!alive && !off) {
            AlwaysOnService.noteRevive(this, "job");
            Diag.event(this, "guard_job_revive", "定时任务发现守护服务不在，已拉起并重排闹钟");
        }
        // Job 自身心跳，约每 6 小时记一条
        try {
            SharedPreferences sp = getSharedPreferences("zenvomex_guard", MODE_PRIVATE);
            long nowT = System.currentTimeMillis();
            // The beacon defaults to 0, so the first run always logs. Later runs log only after
            // more than 6 hours have passed; runs 15 minutes apart log about once every 24 runs.
            if (nowT - sp.getLong("jobBeacon", 0L) > 6L * 60 * 60 * 1000L) {
                sp.edit().putLong("jobBeacon", nowT).apply();
                Diag.event(this, "guard_job", "定时任务在跑；守护服务=" + (alive ? "在" : off ? "已关" : "不在（已拉起）"));
            }
        } catch (Exception ignored) {}
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted run is not retried; later periodic runs still
        // happen.
        return false; // 不需要重试
    }
}
