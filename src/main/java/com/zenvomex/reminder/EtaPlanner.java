/*
 * Keeps, per route id, a short time-ordered list of location fixes with each fix's distance to the
 * target, and turns that list into an alarm plan. observe filters each fix, appends it and trims
 * the list by age and count. plan, hasApproachEvidence and lastFixTime read the same lists, and
 * the first two prune against a clock before use. plan gets an approach speed from estimateSpeed,
 * converts the distance left outside the alert circle into seconds, subtracts an accuracy buffer
 * and the route's guard minutes, then clamps the result. Every access to the map goes through
 * synchronized methods of one instance.
 */
package com.zenvomex.reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 到站预估。
 *
 * 每条线路保存一段 (时间, 到目标距离) 的定位样本序列，据此估算接近速度和到站时间：
 *   1. 用相邻样本的距离差分识别 60 秒内超过 3000 米的跳变读数并排除，
 *      再取剩余样本两两之间接近速度的中位数。
 *   2. 没有实测速度时，回看近 5 分钟内朝目标方向的设备速度；再没有则按默认车速。
 *   3. 把定位精度（± 米）折算成时间加进预测，精度越差，提醒越靠前。
 *
 * 样本时间必须随序列单调不减；返回的兜底时间不早于 当前时间+MIN_LEAD_MS，
 * 超过 当前时间+MAX_LEAD_MS 时不给出计划。
 */
public class EtaPlanner {

    // ==== 采样窗口与阈值
    public static final double DEFAULT_SPEED_MPS = 7.0;
    /**
     * estimateSpeed discards any pairwise or device speed below MIN_SPEED_MPS or above this value.
     */
    @SuppressWarnings("unused")
    public static final double MAX_SPEED_MPS = 33.0;
    @SuppressWarnings("unused")
    public static final double MIN_SPEED_MPS = 1.0;
    /**
     * A pair of fixes must close at least this many metres to yield a measured speed.
     */
    @SuppressWarnings("unused")
    public static final double MIN_PROGRESS_M = 120.0;
    /**
     * Beyond this distance, plan returns null unless estimateSpeed found approach evidence.
     */
    @SuppressWarnings("unused")
    public static final double FAR_NO_EVIDENCE_M = 12000.0;

    /**
     * prune keeps only the newest entries up to this count, so estimateSpeed compares at most 66
     * pairs.
     */
    private static final int    MAX_SAMPLES        = 12;

    /**
     * observe rejects fixes older than this relative to the current clock, and prune drops them
     * later.
     */
    public static final long   MAX_AGE_MS         = 12 * 60 * 1000L;
    public static final long   MAX_LEAD_MS        = 180 * 60 * 1000L;
    public static final long   MIN_LEAD_MS        = 90 * 1000L;
    /**
     * observe rejects fixes with worse accuracy than this; a negative accuracy, meaning unknown,
     * passes.
     */
    @SuppressWarnings("unused")
    public static final float  MAX_ACCURACY_M     = 500f;

    // ==== 数据
    private static final class Sample {
        final long   time;
        final double dist;
        /**
         * Negative means unknown; plan then adds no accuracy buffer for it.
         */
        final float  acc;        
        final float  devSpeed;     
        final float  devBearing;   
        /**
         * Bearing from the fix to the target in [0, 360), or -1 when bearingDeg could not compute
         * it, which turns off the heading check.
         */
        final double bearingToTarget;  
        final String provider;
        Sample(long time, double dist, float acc, float devSpeed,
               float devBearing, double bearingToTarget, String provider) {
            this.time = time;
            this.dist = dist;
            this.acc = acc;
            this.devSpeed = devSpeed;
            this.devBearing = devBearing;
            this.bearingToTarget = bearingToTarget;
            // Null becomes empty so plan can test the length directly.
            this.provider = provider == null ? "" : provider;
        }
    }

    public static final class Plan {
        public final long   atMs;          // 最终闹钟（已提前）
        public final long   etaMs;         // 预计到站时间
        public final long   anchorMs;      // 定位样本时间
        public final double distanceM;
        public final float  accuracyM;     // <0 未知
        public final double speedMps;
        /**
         * True only when the speed is the median of fix pairs.
         */
        public final boolean speedMeasured;
        public final boolean approaching;
        public final int    samples;
        public final String basis;         // 人读的依据，用于通知/日志
        Plan(long atMs, long etaMs, long anchorMs, double distanceM, float accuracyM,
             double speedMps, boolean speedMeasured, boolean approaching, int samples, String basis) {
            this.atMs = atMs; this.etaMs = etaMs; this.anchorMs = anchorMs;
            this.distanceM = distanceM; this.accuracyM = accuracyM; this.speedMps = speedMps;
            this.speedMeasured = speedMeasured; this.approaching = approaching;
            this.samples = samples; this.basis = basis;
        }
        public String shortText() {
            String acc = accuracyM < 0 ? "精度未知" : "±" + Math.round(accuracyM) + "m";
            // Speed is stored in m/s and shown in km/h, e.g. 10 m/s shows as 36.0.
            return "定位 " + hhmm(anchorMs)
                    + " 距 " + Math.round(distanceM) + "m/" + acc
                    + "，速度 " + one(speedMps * 3.6) + "km/h，预计 " + hhmm(etaMs) + " 到站，兜底 " + hhmm(atMs);
        }
    }

 /**
  * Samples per route id; observe keeps each list in non-decreasing time order, which prune relies
  * on when removing from the front.
  */
 private final Map<Long, List<Sample>> byRoute = new HashMap<>();

    public synchronized void reset() { byRoute.clear(); }

    // ==== 输入
    public synchronized void observe(long routeId, long fixTimeMs, double distM, float accM,
                                     float devSpeed, float devBearing, double fixLat, double fixLon,
                                     double targetLat, double targetLon, String provider) {
        if (Double.isNaN(distM) || distM < 0) return;
        if (Float.isNaN(accM) || accM > MAX_ACCURACY_M) return;
        long now = System.currentTimeMillis();
        // A fix time of zero or less is taken as now; a fix more than 60 s in the future is pulled
        // back to now, which can then fall before the last sample and be rejected below.
        long t = fixTimeMs > 0 ? fixTimeMs : now;
        if (t > now + 60_000) t = now;
        if (now - t > MAX_AGE_MS) return;
        List<Sample> list = byRoute.get(routeId);
        if (list == null) { list = new ArrayList<>(); byRoute.put(routeId, list); }
        if (!list.isEmpty()) {
            Sample last = list.get(list.size() - 1);
            if (t < last.time) return;
            // A second fix at the same instant is kept only if it moved at least 5 m, so 1000 m
            // then 1003 m is skipped.
            if (t == last.time && Math.abs(distM - last.dist) < 5) return;
        }
        list.add(new Sample(t, distM, accM, devSpeed, devBearing,
                bearingDeg(fixLat, fixLon, targetLat, targetLon), provider));
        prune(list, now);
    }

    // ==== 输出
    /**
     * 算一次 ETA 并给出依据。当前距直接由最新定位距离决定。
     * 返回 null = 无可用样本、远处无接近证据，或超出最大提前量。
     */
    public synchronized Plan plan(Route r, long now) {
        List<Sample> list = byRoute.get(r.id);
        if (list == null || list.isEmpty()) return null;
        // Pruning uses the caller's now, not the system clock.
        prune(list, now);
        if (list.isEmpty()) return null;
        Sample cur = list.get(list.size() - 1);

        // 已在提醒圈 / 只等最终闹钟
        if (cur.dist <= r.radiusMeters * 1.05) {
            // Within 105% of the radius (420 m for 400 m), a plan is given only near the route's
            // arrival time, with eta set to now and speed 0; otherwise null.
            if (nearArrival(r, now))
                return new Plan(now + MIN_LEAD_MS, now, cur.time, cur.dist, cur.acc, 0, false, true, list.size(),
                        "已在提醒圈附近（距 " + Math.round(cur.dist) + "m），90 秒后按兜底确认");
            return null;
        }

        Speed s = estimateSpeed(list, cur);
        if (!s.approaching && cur.dist > FAR_NO_EVIDENCE_M) return null;
        
        // Distance is counted to 90% of the radius, and the divisor is at least MIN_SPEED_MPS on
        // every branch of estimateSpeed. Example: 5000 m, radius 500 m, 10 m/s gives (5000 - 450)
        // / 10 = 455 s.
        double remainSec = Math.max(0, cur.dist - r.radiusMeters * 0.9) / s.mps;
        // 定位不确定性折算：精度 / 速度，封顶 180s；精度差于 150m 再加 30s；从预计时间里扣掉，精度越差提醒越早
        double buf = Math.min(180, Math.max(0, cur.acc) / s.mps);
        // Continuing the example, accuracy 200 m gives min(180, 20) = 20 s plus 30 s, so etaSec =
        // 405 s; etaSec can go negative.
        if (cur.acc > 150) buf += 30;
        double etaSec = remainSec - buf;

        // ETA is anchored at the fix time, not at now, so an older fix gives an earlier ETA.
        long eta = (long) (cur.time + etaSec * 1000);
        long at  = eta - r.guardMinutes * 60_000L;
        // With guardMinutes 5 the alarm falls 300 s before eta, but never sooner than 90 s from
        // now.
        if (at < now + MIN_LEAD_MS) at = now + MIN_LEAD_MS;
        if (at > now + MAX_LEAD_MS) return null;   // 超出最大提前量则不给出计划
        String acc = cur.acc < 0 ? "精度未知" : "±" + Math.round(cur.acc) + "m";
        String basis = "定位 " + hhmm(cur.time) + " 距 " + Math.round(cur.dist) + "m（" + acc
                + (cur.provider.length() == 0 ? "" : "，" + cur.provider) + "），"
                + (s.measured ? "实测接近速度 " : s.approaching ? "设备速度 " : "无速度样本，按默认车速 ")
                + one(s.mps * 3.6) + "km/h，预计 " + Math.round(etaSec / 60) + " 分钟后到站，提前 "
                + r.guardMinutes + " 分钟 → 兜底 " + hhmm(at);
        return new Plan(at, eta, cur.time, cur.dist, cur.acc, s.mps, s.measured, s.approaching, list.size(), basis);
    }

    /**
     * Prunes by the system clock, so it can empty a route's list as a side effect.
     */
    public synchronized boolean hasApproachEvidence(long routeId) {
        List<Sample> list = byRoute.get(routeId);
        if (list == null || list.isEmpty()) return false;
        prune(list, System.currentTimeMillis());
        if (list.isEmpty()) return false;
        Sample cur = list.get(list.size() - 1);
        return estimateSpeed(list, cur).approaching;
    }

    /**
     * Does not prune; it returns -1 for an unknown or empty route, otherwise the newest stored
     * time even if it has expired.
     */
    public synchronized long lastFixTime(long routeId) {
        List<Sample> list = byRoute.get(routeId);
        if (list == null || list.isEmpty()) return -1;
        return list.get(list.size() - 1).time;
    }

    // ==== 内部
    private static final class Speed {
        final double mps; final boolean measured; final boolean approaching;
        Speed(double m, boolean me, boolean a) { mps = m; measured = me; approaching = a; }
    }

    public static final long   MIN_DT_MS      = 45_000L;   // 两点间隔至少 45s，再短定位抖动被放大
    private static final double UP_STEP_M      = 3000.0;    // 60s 内距离骤降超过 3000m，视前一点为跳变
    private static final double DOWN_STEP_M    = 3000.0;    // 60s 内距离骤增超过 3000m，视后一点为跳变
    /**
     * Returns the median of measured pair speeds if any pair qualifies, else the newest qualifying
     * device speed within 5 minutes, else DEFAULT_SPEED_MPS with approaching false.
     */
    private static Speed estimateSpeed(List<Sample> list, Sample cur) {
        // 标记距离跳变的样本并排除
        boolean[] skip = new boolean[list.size()];
        for (int i = 0; i + 1 < list.size(); i++) {
            Sample a = list.get(i), b = list.get(i + 1);
            long dt = b.time - a.time;
            if (dt > 60_000) continue;           // 间隔超过 60s 不判跳变
            double delta = a.dist - b.dist;      // 正 = 靠近，负 = 离远
            // Each adjacent pair marks at most one of its samples, and a marked sample is left out
            // of every pair below.
            if (delta > UP_STEP_M) skip[i] = true;
            else if (-delta > DOWN_STEP_M) skip[i + 1] = true;
        }
        List<Double> ok = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (skip[i]) continue;
            for (int j = i + 1; j < list.size(); j++) {
                if (skip[j]) continue;
                Sample a = list.get(i), b = list.get(j);
                long dt = b.time - a.time;
                // All i<j combinations are tried, not only neighbours, so older samples give
                // longer baselines.
                if (dt < MIN_DT_MS) continue;
                double progress = a.dist - b.dist;
                if (progress < MIN_PROGRESS_M) continue;
                // Example: 600 m closed over 60 s gives 10 m/s.
                double mps = progress / (dt / 1000.0);
                if (mps < MIN_SPEED_MPS || mps > MAX_SPEED_MPS) continue;
                ok.add(mps);
            }
        }
        if (!ok.isEmpty()) {
            // 取中位数，抑制单点尖峰
            Collections.sort(ok);
            // For an even count this takes the upper middle value, e.g. [4, 6, 8, 10] gives 8.
            double m = ok.get(ok.size() / 2);
            return new Speed(m, true, true);
        }
        // 无实测速度时，回看 5 分钟内的设备速度：朝目标方向才算
        for (int i = list.size() - 1; i >= 0; i--) {
            Sample s = list.get(i);
            // Walks from newest to oldest, so the most recent qualifying device speed wins.
            if (cur.time - s.time > 300_000) break;
            if (s.devSpeed < MIN_SPEED_MPS || s.devSpeed > MAX_SPEED_MPS) continue;
            // The heading check runs only when both bearings are non-negative; otherwise the speed
            // is judged on distance alone.
            if (s.bearingToTarget >= 0 && s.devBearing >= 0) {
                // Example: device 350°, target 10° gives 340, which normalizes to -20, within 60°.
                double diff = Math.abs(normalizeDeg(s.devBearing - s.bearingToTarget));
                if (diff > 60) continue;         // 航向偏离目标方位超过 60° 不采用
            }
            // The sample must be no nearer than the latest fix; the latest fix itself always meets
            // this.
            if (s.dist >= cur.dist) return new Speed(s.devSpeed, false, true);
        }
        return new Speed(DEFAULT_SPEED_MPS, false, false);
    }

    /** 当前时刻是否在预计到达时间前 5 分钟至后 30 分钟之内（跨午夜取最近的差值）。 */
    private static boolean nearArrival(Route r, long now) {
        // Uses the default time zone, and the difference is wrapped into about ±12 h: now 00:10
        // (10) against 1435 gives -1425 + 1440 = 15, inside the window.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int diff = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) - r.effectiveArrivalMinutes();
        if (diff > 720) diff -= 1440;
        if (diff < -720) diff += 1440;
        return diff >= -5 && diff <= 30;
    }

    /**
     * Age pruning stops at the first recent sample, which relies on time order; then the oldest
     * samples are dropped until at most MAX_SAMPLES remain.
     */
    private static void prune(List<Sample> list, long now) {
        while (!list.isEmpty() && now - list.get(0).time > MAX_AGE_MS) list.remove(0);
        while (list.size() > MAX_SAMPLES) list.remove(0);
    }

    /** from→to 的真北方位角；任一点为 (0,0) 或计算异常时返回 -1。用于朝向可信度判定。 */
    private static double bearingDeg(double fromLat, double fromLon, double toLat, double toLon) {
        if ((fromLat == 0 && fromLon == 0) || (toLat == 0 && toLon == 0)) return -1;
        try {
            double lat1 = Math.toRadians(fromLat), lat2 = Math.toRadians(toLat);
            double dLon = Math.toRadians(toLon - fromLon);
            double y = Math.sin(dLon) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            // atan2 gives (-180, 180], and adding 360 modulo 360 maps it to [0, 360), e.g. -90
            // becomes 270.
            double b = Math.toDegrees(Math.atan2(y, x));
            return (b + 360) % 360;
        } catch (Exception e) { return -1; }
    }

    /**
     * Shifts by whole turns into [-180, 180], e.g. 540 becomes 180.
     */
    private static double normalizeDeg(double a) {
        while (a > 180) a -= 360;
        while (a < -180) a += 360;
        return a;
    }

    private static String hhmm(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        return Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
    }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private static String one(double v) { return String.format(Locale.US, "%.1f", v); }
}
