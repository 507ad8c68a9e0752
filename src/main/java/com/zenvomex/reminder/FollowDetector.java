package com.zenvomex.reminder;

/** 「太早了」追随的下车判定：离开点击处走过一段后停稳 45 秒（问晚过的线路步行也算）就该问「是这一站吗」。 */
public class FollowDetector {
    private static final double MOVE_M = 200;          // 离开点击处（或上次说「还没到」处）这么远才算走过一段
    private static final double STILL_M = 40;          // 在这个圈里不动算停着
    private static final float STILL_SPEED = 1f;       // m/s，低于它算停着
    private static final long STILL_MS = 45_000L;
    private static final float RIDE_SPEED = 5f;        // m/s，高于它算在车上
    private static final float WALK_SPEED = 2.5f;      // m/s，步行上限
    private static final long WALK_MS = 20_000L;
    private static final float MAX_SPEED = 40f;        // 推算速度超过它当作定位跳点
    private static final long PROMPT_GAP_MS = 3 * 60_000L;   // 问过之后（提醒会响 3 分钟）先不再问

    public static final class Result {
        public final boolean prompt;
        public final String reason;
        public final double movedM;
        Result(boolean prompt, String reason, double movedM) { this.prompt = prompt; this.reason = reason; this.movedM = movedM; }
    }

    private final long clickAt;
    private final boolean sooner;
    private boolean started, rode;
    private double startLat, startLng, baseLat, baseLng, stillLat, stillLng, lastLat, lastLng;
    private long stillSince, walkSince, lastTime, promptedAt;
    private double moved, travelled;
    private int prompts;

    public FollowDetector(long clickAt, boolean sooner) {
        this.clickAt = clickAt;
        this.sooner = sooner;
    }

    public Result onFix(long time, double lat, double lng, float speed) {
        // A cached fix from well before the click says nothing about this ride.
        if (time < clickAt - 60_000L) return new Result(false, "点击前的旧定位", moved);
        if (!started) {
            started = true;
            startLat = baseLat = stillLat = lastLat = lat;
            startLng = baseLng = stillLng = lastLng = lng;
            stillSince = lastTime = time;
            return new Result(false, "记下点击处", 0);
        }
        // No reported speed: estimate it from the previous fix, and treat jumps as unknown.
        if (speed < 0 && time - lastTime >= 1000) {
            speed = (float) (Geo.distanceTo(lastLat, lastLng, lat, lng) / ((time - lastTime) / 1000.0));
            if (speed > MAX_SPEED) speed = -1f;
        }
        lastLat = lat; lastLng = lng; lastTime = time;
        moved = Math.max(moved, Geo.distanceTo(startLat, startLng, lat, lng));
        travelled = Math.max(travelled, Geo.distanceTo(baseLat, baseLng, lat, lng));
        if (speed >= RIDE_SPEED) rode = true;
        if (speed >= STILL_SPEED || Geo.distanceTo(stillLat, stillLng, lat, lng) > STILL_M) {
            stillLat = lat; stillLng = lng; stillSince = time;
        }
        boolean walking = speed >= STILL_SPEED && speed <= WALK_SPEED;
        if (!walking) walkSince = 0; else if (walkSince == 0) walkSince = time;

        if (travelled < MOVE_M) return new Result(false, "还没离开点击的地方", moved);
        if (promptedAt > 0 && time - promptedAt < PROMPT_GAP_MS) return new Result(false, "刚问过", moved);
        if (time - stillSince >= STILL_MS) return new Result(true, "走了 " + meters(travelled) + " 后停稳 45 秒", moved);
        if (sooner && rode && walkSince > 0 && time - walkSince >= WALK_MS) {
            return new Result(true, "坐车 " + meters(travelled) + " 后改成步行，步行也算下车", moved);
        }
        return new Result(false, "行进中", moved);
    }

    public void onPrompted(long now) {
        promptedAt = now;
        prompts++;
        stillSince = lastTime;
        walkSince = 0;
    }

    /** 你说「还没到」：从这里起要再走一段才会再问。 */
    public void onUserSaidNotYet() {
        baseLat = stillLat = lastLat;
        baseLng = stillLng = lastLng;
        stillSince = lastTime;
        travelled = 0;
        rode = false;
        walkSince = 0;
        promptedAt = 0;
    }

    public double movedM() { return moved; }

    public int prompts() { return prompts; }

    public static String meters(double m) { return Geo.human(Math.max(0, m)); }
}
