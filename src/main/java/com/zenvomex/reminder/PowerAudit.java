/*
 * Reads whole-device battery figures from BatteryManager and the sticky battery broadcast, and
 * keeps every running total in one private SharedPreferences file. A monitoring session is opened
 * by sessionStart, gets sample calls while it runs, and is closed by sessionEnd. sessionEnd
 * ignores a session that was never started and clears the start marker, so a second end records
 * nothing. Each session adds its mAh, minutes and count to day totals. reportDaily reads these
 * totals and the idle samples from sampleIdle, and clears them once it writes a report. The
 * readers return -1 or false instead of throwing, and the writers swallow exceptions.
 */
package com.zenvomex.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

/**
 * 耗电审计：只读取整机电池指标（charge_counter 剩余电荷 → mAh、current_now → mA、
 * 电量 %、充电状态、电池温度），按监控会话和日报汇总，结果写入 TrackLog + Diag。
 * 读不到的指标不输出数值。
 */
public class PowerAudit {

    /**
     * The one preferences file that holds every sess*, idle*, day* and lastText key used below.
     */
    private static final String SP = "zenvomex_power";
    /** 日报间隔：22 小时 */
    private static final long DAILY_INTERVAL_MS = 79_200_000L;

    /** charge_counter 剩余电荷（微安时 µAh）。不支持/读不到返回 -1。 */
    static long chargeUh(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return -1;
            long uh = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // Values at or below zero, or at 100,000,000 µAh (100,000 mAh) and above, count as
            // unsupported. Callers test for > 0 to tell a reading from a missing one.
            if (uh <= 0 || uh >= 100_000_000L) return -1;
            return uh;
        } catch (Exception e) { return -1; }
    }

    /** 当前瞬时电流绝对值（微安 µA）。0/不支持返回 -1。 */
    static int currentUa(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return -1;
            int ua = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // BatteryManager reports an unsupported property as Integer.MIN_VALUE. Zero is also
            // rejected so it never enters an average. Only the magnitude is kept, so charge and
            // discharge currents look the same.
            if (ua == Integer.MIN_VALUE || ua == 0) return -1;
            return Math.abs(ua);
        } catch (Exception e) { return -1; }
    }

    /** 电量百分比 0-100，读不到返回 -1。 */
    static int levelPct(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return -1;
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) { return -1; }
    }

    static boolean charging(Context ctx) {
        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the
            // last broadcast Intent and subscribes to nothing, so this is a one-off read.
            Intent in = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (in == null) return false;
            int st = in.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full status also counts, so a full battery on the charger still marks readings as
            // skewed by charging.
            return st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) { return false; }
    }

    static float tempC(Context ctx) {
        try {
            Intent in = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (in == null) return -1f;
            int t = in.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // The extra is in tenths of a degree, so 312 becomes 31.2. A missing or non-positive
            // value gives -1.
            return t > 0 ? t / 10f : -1f;
        } catch (Exception e) { return -1f; }
    }

    // =====================  监控会话：只记整机基线  =====================

    /** 开始一次监控会话，记整机基线起点并重置会话内采样累计。 */
    public static void sessionStart(Context ctx) {
        try {
            // Overwrites any earlier baseline and zeroes the sample sum and count, so an
            // unfinished previous session's samples are discarded.
            sp(ctx).edit()
                    .putLong("sessUh", chargeUh(ctx))       // -1 也照记（结束时会判“读不到”）
                    .putInt("sessLevel", levelPct(ctx))
                    .putLong("sessAt", System.currentTimeMillis())
                    .putBoolean("sessCharging", charging(ctx))
                    .putLong("sessSumUa", 0L).putInt("sessCnt", 0)
                    .apply();
        } catch (Exception ignored) {}
    }

    /** 采样当前电流，累计到会话内平均值。 */
    public static void sample(Context ctx) {
        try {
            int ua = currentUa(ctx);
            // Skips currentUa's -1 so that sessCnt counts only real readings and the average is
            // not pulled toward zero.
            if (ua <= 0) return;
            SharedPreferences sp = sp(ctx);
            sp.edit().putLong("sessSumUa", sp.getLong("sessSumUa", 0) + ua)
                    .putInt("sessCnt", sp.getInt("sessCnt", 0) + 1).apply();
        } catch (Exception ignored) {}
    }

    /** 采样空闲时的电流，累计到空闲均值。 */
    public static void sampleIdle(Context ctx) {
        try {
            int ua = currentUa(ctx);
            if (ua <= 0) return;
            SharedPreferences sp = sp(ctx);
            // Idle totals are not tied to a session. They build up until reportDaily clears them
            // after a daily report.
            sp.edit().putLong("idleSumUa", sp.getLong("idleSumUa", 0) + ua)
                    .putInt("idleCnt", sp.getInt("idleCnt", 0) + 1).apply();
        } catch (Exception ignored) {}
    }

    /** 结束会话：对比起止读数与采样平均电流，写 TrackLog + Diag，并累计到当日统计。 */
    public static void sessionEnd(Context ctx, String cityName, int durMin, int fixes, int alerts) {
        try {
            SharedPreferences sp = sp(ctx);
            long sessAt = sp.getLong("sessAt", 0);
            // sessionEnd sets sessAt back to 0 below, so ending the same session twice logs it
            // only once.
            if (sessAt <= 0) return;            // 没开过会话，不记

            long startUh = sp.getLong("sessUh", -1);
            int startLevel = sp.getInt("sessLevel", -1);
            boolean startChg = sp.getBoolean("sessCharging", false);
            long sumUa = sp.getLong("sessSumUa", 0);
            int cnt = sp.getInt("sessCnt", 0);

            long endUh = chargeUh(ctx);
            int endLevel = levelPct(ctx);
            boolean nowCharging = charging(ctx);

            // 消耗 = 起点读数 − 终点读数
            long consUah = (startUh > 0 && endUh > 0) ? startUh - endUh : -1;
            // Only a real drop counts. If the counter rose, for example while charging, or either
            // end is missing, consMah is -1 and the text falls back to percentages. Example:
            // 3,200,000 µAh at start and 3,050,000 µAh at end gives 150,000 µAh, which is 150.0
            // mAh and also trips the ≥100 warning.
            double consMah = consUah > 0 ? consUah / 1000.0 : -1;
            // 会话内采样的平均电流
            int avgMa = cnt > 0 ? (int) (sumUa / cnt / 1000) : -1;
            // Both averages use integer division, so a sum of 2,450,000 µA over 7 samples gives
            // 350,000 µA, then 350 mA. The idle average covers everything since the last daily
            // report, not just this session.
            int idleAvg = idleAvgMa(sp.getLong("idleSumUa", 0), sp.getInt("idleCnt", 0));

            StringBuilder line = new StringBuilder();
            line.append("监控 ").append(durMin).append(" 分钟（").append(cityName).append("），")
                    .append("定位 ").append(fixes).append(" 个，提醒 ").append(alerts).append(" 条；");
            if (consMah >= 0) {
                line.append("电量 ").append(startLevel).append("%→").append(endLevel).append("%，消耗 ")
                        .append(Math.round(consMah)).append(" mAh");
                if (consMah >= 100) line.append("（⚠ 偏高，可能同时在用手机/充电）");
            } else if (startLevel >= 0 && endLevel >= 0) {
                // When the level is unchanged or has risen, drop is zero or less and the text says
                // "under 1 point".
                int drop = startLevel - endLevel;
                line.append("电量 ").append(startLevel).append("%→").append(endLevel).append("%")
                        .append(drop > 0 ? "（−" + drop + " 个百分点）" : "（不足 1 个百分点）");
                line.append("；本机不支持 mAh 计量（charge_counter 不可用）");
            } else {
                line.append("电量读不到（ROM 不提供 charge_counter）");
            }
            if (avgMa > 0) line.append("；监控中平均电流 ").append(avgMa).append(" mA");
            if (idleAvg > 0) {
                line.append("，空闲均值 ").append(idleAvg).append(" mA");
                // The increment is the session average minus the idle average and can be negative.
                if (avgMa > 0) line.append("（增量 ").append(avgMa - idleAvg).append(" mA）");
            }
            if (startChg || nowCharging) line.append("；⚠ 期间在充电，电量差不准");
            // Rounds to one decimal, so 31.27 becomes 312.7, then 313, then 31.3. A missing
            // temperature (-1) prints as -1.0℃.
            line.append("；温度 ").append(Math.round(tempC(ctx) * 10) / 10f).append("℃");
            String text = line.toString();

            // lastText() returns this stored text. Setting sessAt to 0 marks the session as
            // closed.
            SharedPreferences.Editor e = sp.edit().putString("lastText", text)
                    .putLong("sessAt", 0);
            // 累计到当日统计，供日报使用
            e.putLong("daySessMah", sp.getLong("daySessMah", 0) + Math.max(0, Math.round(consMah)));
            // For a session with no mAh figure, consMah is -1, which rounds to -1 and is clamped
            // to 0 on the line above. Such a session adds nothing to daySessMah but still adds its
            // minutes and one to the count.
            e.putInt("daySessMin", sp.getInt("daySessMin", 0) + durMin);
            e.putInt("daySessCnt", sp.getInt("daySessCnt", 0) + 1);
            e.apply();
            TrackLog.log(ctx, "耗电", text);
            Diag.event(ctx, "battery_session", text);
        } catch (Exception ignored) {}
    }

    // =====================  整机日报  =====================

    /**
     * 整机耗电日报：拿上次锚点（dayUh/dayAt）和当前读数一减。
     * 距上次报告不足 DAILY_INTERVAL_MS 不重复报；当前在充电则只重置锚点、不报。
     */
    public static void reportDaily(Context ctx, String tag) {
        try {
            SharedPreferences sp = sp(ctx);
            long now = System.currentTimeMillis();
            long lastReport = sp.getLong("dayAt", 0);
            // dayAt is also moved by the first baseline and by the charging reset. So the 22-hour
            // gap is measured from the last anchor, not only from the last emitted report.
            if (lastReport > 0 && now - lastReport < DAILY_INTERVAL_MS) return; // 间隔未到

            long lastUh = sp.getLong("dayUh", 0);
            long nowUh = chargeUh(ctx);
            // Without a usable charge counter, no anchor is set and no daily report is ever
            // written.
            if (nowUh <= 0) return;
            // The first call only stores the anchor. The first report can come at least
            // DAILY_INTERVAL_MS later.
            if (lastUh <= 0) {
                // 首次基线
                sp.edit().putLong("dayUh", nowUh).putLong("dayAt", now)
                        .putInt("dayLevel", levelPct(ctx)).apply();
                return;
            }
            long consUah = lastUh - nowUh;  // charge_counter 放电时下降，充电时回升
            // 充电中：锚点重置，本次不报
            if (charging(ctx)) {
                // While charging, the anchor moves to now, so the next report measures only the
                // discharge after unplugging. Day totals and idle samples are kept and go into
                // that next report.
                sp.edit().putLong("dayUh", nowUh).putLong("dayAt", now)
                        .putInt("dayLevel", levelPct(ctx)).apply();
                return;
            }
            // Hours since the anchor, with a floor of 0.1 to guard the division. Example: a drop
            // of 1,800,000 µAh over 24 hours is 1,800 mAh, which gives avgMa = 75 mA.
            double hours = Math.max(0.1, (now - lastReport) / 3_600_000.0);
            int sessMin = sp.getInt("daySessMin", 0);

            long sessMah = sp.getLong("daySessMah", 0);
            int sessCnt = sp.getInt("daySessCnt", 0);
            double consMah = consUah / 1000.0;
            int idleAvg = idleAvgMa(sp.getLong("idleSumUa", 0), sp.getInt("idleCnt", 0));
            int dayLevelStart = sp.getInt("dayLevel", -1);
            int dayLevelEnd = levelPct(ctx);
            double avgMa = consMah / hours;

            String text;
            // A drop that is not positive, or an average below 15 mA, is treated as an unreliable
            // counter. For example, 240 mAh over 24 hours is 10 mA, so the percentage branch is
            // used.
            if (consMah > 0 && avgMa >= 15) {
                // charge_counter 读数合理：按 mAh 口径写
                StringBuilder line = new StringBuilder();
                line.append("过去 ").append(Math.round(hours * 10) / 10.0).append(" 小时：电量 ")
                        .append(dayLevelEnd).append("%，整机消耗约 ").append(Math.round(consMah)).append(" mAh（平均 ")
                        .append(Math.round(avgMa)).append(" mA）；其中监控 ").append(sessCnt).append(" 段共 ")
                        .append(sessMin).append(" 分钟，约 ").append(sessMah).append(" mAh");
                if (idleAvg > 0) line.append("；空闲平均电流 ").append(idleAvg).append(" mA");
                line.append("；温度 ").append(Math.round(tempC(ctx) * 10) / 10f).append("℃");
                text = line.toString();
            } else {
                // 否则只写电量 % 变化 + mAh 不可信提示
                StringBuilder line = new StringBuilder();
                line.append("过去 ").append(Math.round(hours * 10) / 10.0).append(" 小时：电量 ");
                if (dayLevelStart >= 0) line.append(dayLevelStart).append("%→");
                line.append(dayLevelEnd).append("%");
                // Equal start and end levels print as "−0".
                if (dayLevelStart >= 0) {
                    line.append("（").append(dayLevelEnd > dayLevelStart ? "+" : "−")
                            .append(Math.abs(dayLevelEnd - dayLevelStart)).append(" 个百分点）");
                }
                // avgMa can be zero or negative here when the counter rose.
                line.append("；本机 charge_counter 读数不可信（均值 ").append(Math.round(avgMa))
                        .append(" mA 明显偏低），只能按百分比计；");
                line.append("监控 ").append(sessCnt).append(" 段共 ").append(sessMin).append(" 分钟");
                line.append("；温度 ").append(Math.round(tempC(ctx) * 10) / 10f).append("℃");
                text = line.toString();
            }

            TrackLog.log(ctx, "耗电", text);
            Diag.event(ctx, "battery_daily", text);

            // After a report the anchor moves to now, and every day and idle total is zeroed. This
            // starts the next window.
            sp.edit().putLong("dayUh", nowUh).putLong("dayAt", now).putInt("dayLevel", dayLevelEnd)
                    .putLong("daySessMah", 0).putInt("daySessMin", 0)
                    .putInt("daySessCnt", 0).putLong("idleSumUa", 0).putInt("idleCnt", 0).apply();
        } catch (Exception ignored) {}
    }

    // =====================  展示  =====================

    /** 最近一次耗电审计文本。 */
    public static String lastText(Context ctx) {
        try { return sp(ctx).getString("lastText", ""); } catch (Exception e) { return ""; }
    }

    private static int idleAvgMa(long sumUa, int cnt) {
        // Integer average in mA from a µA sum, or -1 when there are no samples. Example: 600,000
        // µA over 4 samples gives 150 mA.
        return cnt > 0 ? (int) (sumUa / cnt / 1000) : -1;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 能力摘要：读到了哪些电池指标、哪些拿不到。 */
    public static String capability(Context ctx) {
        long uh = chargeUh(ctx);
        int ua = currentUa(ctx);
        // Integer division truncates, so 3,456,789 µAh shows as 3456mAh and 845,000 µA shows as
        // 845mA.
        return "charge_counter=" + (uh > 0 ? (uh / 1000) + "mAh" : "不可用")
                + "，current_now=" + (ua > 0 ? (ua / 1000) + "mA" : "不可用")
                + "，系统=" + Build.VERSION.RELEASE;
    }
}
