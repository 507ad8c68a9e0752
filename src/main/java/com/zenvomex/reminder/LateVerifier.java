/*
 * Decides from a distance-to-station track whether an arrival alert fired late, and whether that
 * verdict can be trusted. analyze() filters and time-sorts the fixes, then finds the closest
 * distance and the fix nearest the click. It then looks for the last crossing from outside to
 * inside an entry line at 1.15 × radius, placing the crossing by linear interpolation in
 * interpolateMs(). A crossing no later than one minute after firing gives a result whose
 * confidence depends on proximity, entry evidence and timing limits. Otherwise a second search
 * starts one minute before firing; describe() turns any Result into one log line.
 */
package com.zenvomex.reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 按轨迹核对到站提醒“晚不晚”：在相邻两个定位点之间线性插值，求出从站外进入站点范围的时刻，
 * 再结合响铃时刻、轨迹最近距离和点击时的距离判断结论是否可信。
 */
public class LateVerifier {

    private static final double MOVE_EVIDENCE_M = 200.0;

    /** 进站时刻最多晚于响铃多久仍可采信 */
    private static final long MAX_LATE_AFTER_FIRE_MS = 120_000L;
    /** 进站时刻最多早于响铃多久仍可采信 */
    private static final long MAX_EARLY_MS = 45L * 60_000L;
    /** 点击时距离超过该倍数的半径，点击位置不作为到站 */
    private static final double CLICK_FAR_FACTOR = 1.5;
    /** 进站判定线 = 半径 × 该倍数 */
    private static final double ENTRY_FACTOR = 1.15;

    /**
     * 根据轨迹判定到站时刻与提醒晚了多少。
     * firedAt=响铃时刻，clickAt=点击时刻，radiusM=到站半径（≤0 时按 1000m）。
     * 先找响铃后 1 分钟以内最后一次从站外进站的时刻；找不到时再看响铃前 1 分钟起的进站记录。
     */
    public static Result analyze(List<Fix> track, long firedAt, long clickAt, int radiusM) {
        // Works on a copy that drops null fixes, non-positive times, and NaN or negative
        // distances, so the later loops can compare values without further checks.
        List<Fix> tr = new ArrayList<Fix>();
        if (track != null) for (Fix f : track) {
            if (f == null || f.time <= 0L || Double.isNaN(f.dist) || f.dist < 0d) continue;
            tr.add(f);
        }
        // Both crossing loops depend on ascending time order: the first stops at the first late
        // fix, and prev is always the fix just before.
        Collections.sort(tr, new Comparator<Fix>() {
            @Override public int compare(Fix a, Fix b) { return a.time < b.time ? -1 : (a.time > b.time ? 1 : 0); }
        });
        // With no usable fix the result is not confident and carries the 0 and -1 markers that
        // Result documents for unknown values.
        if (tr.isEmpty()) return new Result(false, 0L, 0L, -1d, 0L, -1d, "没有任何定位点，无法核对");
        int r = radiusM > 0 ? radiusM : 1000;
        // 只看点击/响铃后 5 分钟以内的点
        long cutoffAt = Math.max(clickAt, firedAt) + 5L * 60_000L;
        // 轨迹最近距离及其时刻
        long gpsClosestTime = 0L;
        // This stays at MAX_VALUE when every fix is later than cutoffAt, and then both proximity
        // checks fail.
        double minDist = Double.MAX_VALUE;
        // 点击前后 90 秒内最接近点击时刻的定位距离
        double clickDist = -1d;
        long bestClickGap = Long.MAX_VALUE;
        for (Fix f : tr) {
            // Fixes after the cutoff count for neither the closest distance nor the click
            // distance; a firing at 10:00:00 with a click at 10:02:00 gives a cutoff of 10:07:00.
            if (f.time > cutoffAt) continue;
            if (f.dist < minDist) { minDist = f.dist; gpsClosestTime = f.time; }
            long gap = Math.abs(f.time - clickAt);
            // Only fixes within 90 s of the click qualify, and the strict < keeps the earlier of
            // two fixes that are equally far from the click.
            if (gap < bestClickGap && gap <= 90_000L) { bestClickGap = gap; clickDist = f.dist; }
        }

        // 响铃后 1 分钟以内，最后一次从判定线外进入判定线内的时刻
        double gateDist = r * ENTRY_FACTOR;
        long entryAt = 0L;
        boolean evidenceOK = false;
        Fix prev = null;
        for (Fix f : tr) {
            // Because the list is sorted, the loop can stop at the first fix more than a minute
            // after firing.
            if (f.time > firedAt + 60_000L) break;
            // An outside fix becomes prev, and an inside fix counts as an entry only while prev is
            // set. Clearing prev afterwards makes a run of inside fixes one crossing, while a
            // later exit and re-entry overwrites entryAt with the newer crossing.
            if (f.dist > gateDist) { prev = f; continue; }
            if (prev != null) {
                entryAt = interpolateMs(prev, f, gateDist);
                // indexOf finds f in the sorted list, so the following fix can serve as evidence
                // even if it lies past the one-minute limit.
                int idx = tr.indexOf(f);
                Fix next = (idx >= 0 && idx + 1 < tr.size()) ? tr.get(idx + 1) : null;
                // 进站后 2 分钟内还有站内点，或进站点本身精度够好，才算有证据
                boolean nextInside = next != null && next.dist <= gateDist && next.time - f.time <= 120_000L;
                // Without a second inside fix, the entry fix needs a known accuracy of 300 m or
                // less; a negative acc means unknown and never passes.
                evidenceOK = nextInside || (f.acc >= 0f && f.acc <= 300f);
                prev = null;
            }
        }

        // A negative clickDist means no fix lay close enough to the click in time, so it is not
        // treated as far.
        boolean clickFar = clickDist >= 0d && clickDist > CLICK_FAR_FACTOR * r;
        String clickNote = clickDist < 0d ? "点击时没有足够近的定位"
                : (clickFar ? "点击时已在 " + Math.round(clickDist) + "m 外（点击位置不作为到站）"
                : "点击时距站 " + Math.round(clickDist) + "m");
        if (entryAt > 0L) {
            // late is how long before firing the entry happened: an entry at 09:57:30 with firing
            // at 10:00:00 gives 150000 ms, and an entry after firing gives 0.
            long late = Math.max(0L, firedAt - entryAt);
            // Entries more than 45 minutes before firing, or more than 2 minutes after it, stay in
            // the result but make it not confident.
            boolean tooEarly = entryAt < firedAt - MAX_EARLY_MS;
            boolean tooLate = entryAt > firedAt + MAX_LATE_AFTER_FIRE_MS;
            // The closest point must be within 1.25 × radius, a looser bound than the 1.15 entry
            // line; for the default 1000 m radius that is 1250 m.
            double nearLimit = r * 1.25;
            boolean gpsProximity = minDist <= nearLimit;
            boolean conf = gpsProximity && evidenceOK && !tooEarly && !tooLate;

            String reason = "响铃前最后一次进站约 " + hhmmss(entryAt) + "（插值），轨迹最近 "
                    + Math.round(minDist) + "m"
                    + (late > 0L ? "，提醒晚 " + lateText(late) : "，提醒不晚")
                    + "；" + clickNote;
            if (tooEarly) reason += "；进站记录太早（>45 分钟），不采信";
            if (tooLate) reason += "；进站记录晚于响铃，和「太晚了」矛盾，不采信";
            if (!gpsProximity) reason += "；轨迹最近距离仍 >" + Math.round(nearLimit) + "m，不采信";
            if (!evidenceOK) reason += "；进站点只有单点或精度不足，不采信";

            // On this path a non-confident result still carries entryAt and late, so callers must
            // check confident before using them.
            return new Result(conf, entryAt, late, minDist, gpsClosestTime, clickDist, reason);
        }

        // 响铃前没有进站：从响铃前 1 分钟起找最后一次从站外进站
        long afterAt = 0L;
        prev = null;
        for (Fix f : tr) {
            // This search skips fixes earlier than one minute before firing, overlapping the first
            // loop's last two minutes, and runs to the end of the track, past the cutoff.
            if (f.time < firedAt - 60_000L) continue;
            if (f.dist > gateDist) { prev = f; continue; }
            if (prev != null) {
                afterAt = interpolateMs(prev, f, gateDist);
                prev = null;
            }
        }
        boolean gpsProximity = minDist <= r * 1.25;
        // Uses the same window as the first path: 45 minutes before to 2 minutes after firing, so
        // a crossing at 10:03:00 for a 10:00:00 firing is outside it.
        boolean inWindow = afterAt >= firedAt - MAX_EARLY_MS && afterAt <= firedAt + MAX_LATE_AFTER_FIRE_MS;
        boolean conf = afterAt > 0L && gpsProximity && inWindow;
        String reason;
        // Reasons are checked in this order: never inside the entry line, no crossing found,
        // crossing out of the window, else an accepted estimate.
        if (minDist > gateDist) {
            reason = "轨迹最近只到 " + Math.round(minDist) + "m（>" + Math.round(gateDist)
                    + "m），没有真正进站；" + clickNote;
        } else if (afterAt <= 0L) {
            reason = "响铃前后都没有「从站外进站」的记录（轨迹最近 " + Math.round(minDist)
                    + "m），不能确认到站；" + clickNote;
        } else if (!inWindow) {
            reason = "进站记录 " + hhmmss(afterAt) + " 与响铃时刻对不上，不采信；" + clickNote;
        } else {
            reason = "响铃前没有进站记录，响铃后 " + hhmmss(afterAt) + " 才从站外进站，轨迹最近 "
                    + Math.round(minDist) + "m，按插值估算；" + clickNote;
        }
        // A non-confident fallback clears the arrival time, so late becomes 0 and describe() shows
        // the arrival as unknown.
        if (!conf) afterAt = 0L;
        long late = afterAt > 0L ? Math.max(0L, firedAt - afterAt) : 0L;
        return new Result(conf, afterAt, late, minDist, gpsClosestTime, clickDist, reason);
    }

    /** 在 a（线外）与 b（线内）之间线性插值，求距离恰好等于 threshold 的时刻。 */
    private static long interpolateMs(Fix a, Fix b, double threshold) {
        // Equal or reversed times and a non-decreasing distance both return b's time, which also
        // avoids dividing by zero.
        if (b.time <= a.time) return b.time;
        double denom = a.dist - b.dist;
        if (denom <= 0d) return b.time;
        // Example: a at 10:00:00 and 1400 m, b at 10:01:00 and 1000 m, threshold 1150 m give frac
        // = 250/400 = 0.625, so the result is 10:00:37.500.
        double frac = (a.dist - threshold) / denom;
        // Clamping keeps the result between the two fix times when a is already inside the
        // threshold or b is still outside it.
        if (frac < 0d) frac = 0d;
        if (frac > 1d) frac = 1d;
        return a.time + Math.round((b.time - a.time) * frac);
    }

    private static String hhmm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }

    private static String hhmmss(long ms) {
        // Calendar.getInstance() uses the device's default time zone, so the text shows local
        // clock time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":"
                + Route.two(c.get(Calendar.MINUTE)) + ":" + Route.two(c.get(Calendar.SECOND));
    }

    private static String lateText(long lateMs) {
        if (lateMs <= 0L) return "不晚";
        // Shows whole seconds only: 150500 ms gives "2 分 30 秒", and anything under a minute shows
        // seconds alone.
        long s = lateMs / 1000L;
        long m = s / 60L;
        long ss = s % 60L;
        return m > 0 ? (m + " 分 " + ss + " 秒") : (ss + " 秒");
    }

    public static String describe(Result r) {
        if (r == null) return "无结果";
        // Locale.US fixes the number format; distances are rounded to whole metres, so a click
        // distance of -1 prints as -1m.
        return String.format(Locale.US, "confident=%s arrival=%s late=%s minDist=%.0fm@%s clickDist=%.0fm reason=%s",
                r.confident,
                r.arrivalMs > 0L ? hhmmss(r.arrivalMs) : "未知",
                lateText(r.lateMs),
                r.minDistM, r.minDistMs > 0L ? hhmmss(r.minDistMs) : "?",
                r.clickDistM, r.reason);
    }

    /** 一个定位点：时刻、离站距离（m）、定位精度（m）。 */
    public static final class Fix {
        public final long time;
        public final double dist;
        public final float acc;   // 负数表示未知

        public Fix(long time, double dist, float acc) {
            this.time = time;
            this.dist = dist;
            this.acc = acc;
        }
    }

    /**
     * Immutable outcome of analyze(); its package-private constructor means results are built only
     * inside this package.
     */
    public static final class Result {
        /** 是否可信（进站判定成立） */
        public final boolean confident;
        /** 进站时刻，0=未知 */
        public final long arrivalMs;
        /** 提醒晚了多少毫秒 */
        public final long lateMs;
        /** 轨迹最近距离 m */
        public final double minDistM;
        /** 轨迹最近距离的时刻，0=未知 */
        public final long minDistMs;
        /** 点击时距离 m（-1=没有足够近的定位） */
        public final double clickDistM;
        /** 判定说明 */
        public final String reason;

        Result(boolean confident, long arrivalMs, long lateMs, double minDistM, long minDistMs,
               double clickDistM, String reason) {
            this.confident = confident;
            this.arrivalMs = arrivalMs;
            this.lateMs = lateMs;
            this.minDistM = minDistM;
            this.minDistMs = minDistMs;
            this.clickDistM = clickDistM;
            this.reason = reason;
        }
    }
}
