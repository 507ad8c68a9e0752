/*
 * Keeps the newest accepted location fix as an anchor, together with a speed and bearing. When
 * fixes go stale, it dead-reckons the present position and returns its distance to a destination.
 * add filters fixes by accuracy, provider and time order. It takes speed and bearing from the
 * fix's own hints, or else from the distance between an older fix and the new one. valid gates
 * prediction on anchor age and speed range. predictedDistance turns the north and east offsets
 * into latitude and longitude with a flat-earth approximation. The public methods are synchronized
 * on the instance, so add and the readers can be called from different threads.
 */
package com.zenvomex.reminder;

/**
 * 行进惯性预判：根据定位自带或两次定位推算的速度/方向，在最后一次定位变旧时外推现在位置。
 *
 * 精度差于 ANCHOR_MAX_ACC 的定位不进预判；精度未知时只接受 GPS 定位。
 * 任何异常/数据不足一律返回 -1。
 */
public class Predictor {
    public static final float ANCHOR_MAX_ACC = 120f;      // 锚点允许的最差精度（米）
    public static final long ANCHOR_MAX_AGE_MS = 8 * 60 * 1000;  // 锚点最长保鲜（超过视为失效，不外推）
    public static final float MIN_SPEED = 2.5f;           // 低于此速度（m/s）不预判
    public static final float MAX_SPEED = 33f;            // 高于此速度（m/s）不预判
    private static final long MIN_DT_MS = 12_000;         // 两点推算速度的最小时间间隔
    private static final double MAX_EXTRAPOLATION_M = 4_000; // 最多外推 4km
    private static final double METERS_PER_DEG_LAT = 111_320;
    private static final double DEG = Math.PI / 180.0;

    private static final class Fix {
        final double lat, lng;
        final long time;
        final float acc;
        Fix(double lat, double lng, long time, float acc) {
            this.lat = lat; this.lng = lng; this.time = time; this.acc = acc;
        }
    }

    /**
     * prev is the older end of the two-point speed estimate and only advances when at least
     * MIN_DT_MS has passed. anchor is always the newest accepted fix.
     */
    private Fix prev;
    private Fix anchor;
    private float speed = -1f;   // m/s
    /**
     * Both start at -1, meaning unknown. valid() rejects a bearing of -1, so prediction waits
     * until some direction has been set.
     */
    private float bearing = -1f; // 正北顺时针角度
    private String provider = "";

    /**
     * 送入一次定位结果。speedHint/bearingHint 是定位自带的速度/方向（无效或超出范围时用两点推算）。
     * 精度差于 ANCHOR_MAX_ACC、或精度未知且非 GPS 的定位直接忽略。
     */
    public synchronized void add(double lat, double lng, long time, float acc, float speedHint, float bearingHint, String provider) {
        try {
            // A fix at exactly (0,0) is treated as empty.
            if (Double.isNaN(lat) || Double.isNaN(lng)
                    || (lat == 0 && lng == 0)) return;
            // 精度为负（未知）时只接受 GPS 定位
            if (acc >= 0 ? acc > ANCHOR_MAX_ACC : (provider == null || !provider.toLowerCase().contains("gps"))) return;

            // A missing timestamp (zero or less) is replaced by the current wall-clock time.
            long t = time > 0 ? time : System.currentTimeMillis();
            Fix fix = new Fix(lat, lng, t, acc);
            // 时间倒退说明是旧定位，丢弃，不动当前锚点
            if (anchor != null && fix.time - anchor.time < 0) return;

            // 速度/方向：优先用定位自带，否则从两点推算
            if (speedHint >= 0 && bearingHint >= 0 && speedHint >= MIN_SPEED && speedHint <= MAX_SPEED) {
                // Hints are used only when both are present and the speed is within range. A
                // hinted speed above MAX_SPEED falls through to the two-point estimate.
                speed = speedHint;
                bearing = bearingHint;
            } else if (speedHint >= 0 && speedHint < MIN_SPEED) {
                // The bearing is left as it was, but a speed below MIN_SPEED makes valid() false
                // until a faster reading arrives.
                speed = speedHint;   // 定位自带速度说明已停下或慢行，不再沿用旧速度外推
            } else if (prev != null) {
                long dt = fix.time - prev.time;
                if (dt >= MIN_DT_MS) {
                    // Dividing metres by milliseconds and multiplying by 1000 gives m/s. For
                    // example, 450 m over 30,000 ms is 15 m/s.
                    float s = (float) (Geo.distanceTo(prev.lat, prev.lng, fix.lat, fix.lng) * 1000.0 / dt);
                    // A jump faster than MAX_SPEED is ignored and the old speed and bearing are
                    // kept. Slow results are stored, which then turns valid() off.
                    if (s <= MAX_SPEED) {
                        speed = s;
                        bearing = (float) bearingBetween(prev.lat, prev.lng, fix.lat, fix.lng);
                    }
                }
            }

            // 两点推算的起点至少隔 MIN_DT_MS 才换，定位再密也能算出速度
            if (prev == null || fix.time - prev.time >= MIN_DT_MS) prev = fix;
            // Every accepted fix becomes the anchor, even one too close in time to replace prev.
            anchor = fix;
            this.provider = provider == null ? "" : provider;
        } catch (Exception ignore) {}
    }

    /** 当前是否有足够的锚点可以外推（锚点不太旧、速度可信、方向已定）。 */
    public synchronized boolean valid(long nowMs) {
        if (anchor == null) return false;
        long age = nowMs - anchor.time;
        // A negative age, meaning nowMs is before the fix, is rejected just like a stale one.
        if (age < 0 || age > ANCHOR_MAX_AGE_MS) return false;
        return speed >= MIN_SPEED && speed <= MAX_SPEED && bearing >= 0;
    }

    /**
     * 从锚点按速度/方向外推 nowMs 时刻的预估坐标，返回它与 dest 的距离（米）。
     * 返回 -1 表示不可用（锚点旧/速度异常/方向未定/外推过远）。
     */
    public synchronized double predictedDistance(double destLat, double destLng, long nowMs) {
        if (!valid(nowMs)) return -1;
        try {
            double dtSec = (nowMs - anchor.time) / 1000.0;
            // At 20 m/s, 90 s gives 1,800 m. Exactly 200 s gives 4,000 m and is still allowed.
            // Anything longer returns -1.
            double distance = speed * dtSec;
            if (distance > MAX_EXTRAPOLATION_M) return -1;
            double theta = bearing * DEG;
            double north = speed * Math.cos(theta) * dtSec;
            double east = speed * Math.sin(theta) * dtSec;
            // North metres convert to latitude directly. A degree of longitude shrinks with
            // cos(latitude), so at 60° it is about 55,660 m.
            double nowLat = anchor.lat + north / METERS_PER_DEG_LAT;
            double cosLat = Math.cos(anchor.lat * DEG);
            // Clamps near the poles so the longitude division never divides by zero.
            if (Math.abs(cosLat) < 1e-6) cosLat = 1e-6;
            double nowLng = anchor.lng + east / (METERS_PER_DEG_LAT * cosLat);
            if (Double.isNaN(nowLat) || Double.isNaN(nowLng)
                    || nowLat < -90 || nowLat > 90) return -1;
            // 返回从预测位置到 dest 的距离，不是从锚点到 dest
            return Geo.distanceTo(nowLat, nowLng, destLat, destLng);
        } catch (Exception e) {
            return -1;
        }
    }


    /** 锚点到给定坐标的直线距离（米）；无锚点返回 -1。 */
    public synchronized double anchorDistance(double destLat, double destLng) {
        if (anchor == null) return -1;
        try {
            return Geo.distanceTo(anchor.lat, anchor.lng, destLat, destLng);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 锚点距今毫秒数；无锚点返回 -1。 */
    public synchronized long anchorAgeMs(long nowMs) {
        if (anchor == null) return -1;
        // An anchor timestamp in the future is reported as age 0 rather than a negative value.
        return Math.max(0, nowMs - anchor.time);
    }

    public synchronized float anchorAccuracy() {
        return anchor == null ? -1 : anchor.acc;
    }

    public synchronized String anchorProvider() {
        return provider == null ? "" : provider;
    }

    /**
     * Converts m/s to km/h by multiplying by 3.6, for example 25 m/s becomes 90 km/h. Returns -1
     * while the speed is unknown.
     */
    public synchronized float speedKmh() { return speed < 0 ? -1 : speed * 3.6f; }

    public synchronized String describe(long nowMs) {
        if (anchor == null) return "没有可信锚点";
        long age = anchorAgeMs(nowMs) / 1000;
        // This branch applies only before any speed has been set. A slow but known speed still
        // prints the full line.
        if (speed < 0) return "锚点 " + age + " 秒前 ±" + Math.round(anchor.acc) + "m，但速度未知";
        return "锚点 " + age + " 秒前 ±" + Math.round(anchor.acc) + "m（" + (provider == null ? "" : provider) + "），"
                + "速度 " + Math.round(speed * 3.6f) + " km/h，方向 " + Math.round(bearing) + "°";
    }

    private static double bearingBetween(double lat1, double lng1, double lat2, double lng2) {
        double p1 = lat1 * DEG, p2 = lat2 * DEG, dl = (lng2 - lng1) * DEG;
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // atan2 gives -180° to 180°. Adding 360 and taking the remainder maps this to 0° to 360°
        // clockwise from north, so -90° becomes 270°.
        return ((Math.atan2(y, x) / DEG) + 360) % 360;
    }
}
