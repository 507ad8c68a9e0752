package com.zenvomex.reminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory buffer of the recent GPS track per route, kept for the lifetime
 * of the process.
 */
public class TrackBuffer {

    public static final class Point {
        public final long time;       // fix timestamp ms
        public final double lat, lng;
        public final double dist;     // distance value recorded with this fix
        public final float acc;       // accuracy meters
        public final String provider; // location provider, "" if unknown
        Point(long time, double lat, double lng, double dist, float acc, String provider) {
            this.time = time; this.lat = lat; this.lng = lng;
            this.dist = dist; this.acc = acc; this.provider = provider == null ? "" : provider;
        }
    }

    private static final int MAX_POINTS = 300;
    private static final long MAX_AGE_MS = 20 * 60 * 1000; // 20 min

    /**
     * Keyed by route id; only accessed inside synchronized methods, which guard it with the class
     * lock.
     */
    private static final Map<Long, List<Point>> MAP = new HashMap<>();

    // Minimum change in distance to record a point sooner than MIN_GAP_MS
    // after the previous one.
    private static final double MIN_DIST_DELTA_M = 50;

    // Minimum time between recorded points unless the distance changed by at
    // least MIN_DIST_DELTA_M.
    private static final long MIN_GAP_MS = 5_000;

    /** Record a fix. Drops invalid, stale and out-of-order points, and points
     *  too close in both time and distance to the previous one. */
    public static synchronized void add(long routeId, long fixTime, double lat, double lng, double dist, float acc, String provider) {
        // Only dist is validated; lat and lng are stored as given.
        if (Double.isNaN(dist) || dist < 0) return;
        long now = System.currentTimeMillis();
        // A missing or non-positive fix time is stamped as now.
        if (fixTime <= 0) fixTime = now;
        // A fix stamped more than a minute ahead of now is treated as now.
        if (fixTime > now + 60_000) fixTime = now;
        if (now - fixTime > MAX_AGE_MS) return;   // stale fix
        List<Point> buf = MAP.get(routeId);
        if (buf == null) { buf = new ArrayList<>(); MAP.put(routeId, buf); }
        if (!buf.isEmpty()) {
            Point last = buf.get(buf.size() - 1);
            // An equal timestamp passes this check, but dt is then 0, so the point is kept only if
            // dist moved at least 50 m.
            if (fixTime < last.time) return;      // out-of-order fix
            // Drop a point that is both too soon and too close to the last one.
            long dt = fixTime - last.time;
            // E.g. 3 s after the last point: a 20 m change is dropped, a 60 m change is kept.
            if (dt < MIN_GAP_MS && Math.abs(dist - last.dist) < MIN_DIST_DELTA_M) return;
        }
        buf.add(new Point(fixTime, lat, lng, dist, acc, provider));
        // Drops points older than 20 min first, then the oldest beyond 300.
        prune(buf, now);
    }

    public static synchronized List<Point> snapshot(long routeId) {
        List<Point> buf = MAP.get(routeId);
        if (buf == null || buf.isEmpty()) return new ArrayList<>();
        prune(buf, System.currentTimeMillis());
        // A copy, so callers can iterate without the lock; Point is immutable.
        return new ArrayList<>(buf);
    }

    public static synchronized void clearAll() {
        MAP.clear();
    }

    public static synchronized void clear(long routeId) {
        MAP.remove(routeId);
    }

    private static void prune(List<Point> buf, long now) {
        while (!buf.isEmpty() && (now - buf.get(0).time) > MAX_AGE_MS) buf.remove(0);
        while (buf.size() > MAX_POINTS) buf.remove(0);
    }
}
