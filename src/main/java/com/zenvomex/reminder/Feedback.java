package com.zenvomex.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/** 提醒界面的反馈：「太早了」开始追随、「太晚了」提前量加 1 分钟并按轨迹核对、追随中「是这一站」改终点站。 */
public class Feedback {
    private static final String SP = "zenvomex_feedback";
    /** 还没了结的「太早了」反馈所属线路 id */
    private static final String K_OPEN_EARLY = "openEarly";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 提醒界面的三个按钮：good / early / late。返回给界面弹的提示。 */
    public static String record(Context ctx, long routeId, String kind) {
        long now = System.currentTimeMillis();
        if ("good".equals(kind)) {
            note(ctx, "feedback_good", "线路 " + routeId + " 反馈「非常好」，不做改动");
            return "谢谢！这条线路就照这样提醒";
        }
        Route r = routeId > 0 ? RouteStore.find(ctx, routeId) : null;
        if (r == null) {
            note(ctx, "feedback_" + kind, "反馈「" + kind + "」但找不到线路（id=" + routeId + "），什么都没改");
            return "找不到这条线路，这次反馈没有记下";
        }
        // MonitorService records when this route's alarm rang; an old or missing time means now.
        long fireAt = ctx.getSharedPreferences("zenvomex_alert", Context.MODE_PRIVATE).getLong("r" + routeId, 0);
        if (fireAt <= 0 || fireAt > now || now - fireAt > 60 * 60_000L) fireAt = now;

        if ("early".equals(kind)) {
            sp(ctx).edit().putLong(K_OPEN_EARLY, routeId).apply();
            boolean ok = EarlyFollowService.start(ctx, routeId, fireAt, now);
            note(ctx, "feedback_early", r.stationName() + " 反馈「太早了」，" + (ok ? "开始跟着你，下车停稳后再问「是这一站吗」" : "追随没能启动"));
            return ok ? "好，我跟着你；下车停稳后再问你一次「是这一站吗」" : "没能开始跟着你，这次站点不变";
        }
        if ("late".equals(kind)) {
            int before = r.guardMinutes;
            r.guardMinutes = Math.max(0, Math.min(5, before + 1));
            RouteStore.upsert(ctx, r);
            Scheduler.rescheduleAll(ctx, false);
            boolean ok = LateVerifyService.start(ctx, routeId, fireAt, now, before);
            note(ctx, "feedback_late", r.stationName() + " 反馈「太晚了」，提前量 " + before + "→" + r.guardMinutes
                    + " 分钟" + (ok ? "，开始 5 分钟定位核对" : "，定位核对没能启动"));
            return "提前量已提到 " + r.guardMinutes + " 分钟" + (ok ? "；接下来 5 分钟按定位核对实际到站时间" : "");
        }
        note(ctx, "feedback_" + kind, r.stationName() + " 未知反馈「" + kind + "」，不做改动");
        return "这次反馈没有记下";
    }

    /** 「是这一站」：终点站改到追随认出的下车位置，并按那时刻补一个到站样本。routeId 可为 -1。 */
    public static String confirmHere(Context ctx, long routeId) {
        if (routeId <= 0) routeId = sp(ctx).getLong(K_OPEN_EARLY, -1);
        Route r = routeId > 0 ? RouteStore.find(ctx, routeId) : null;
        double[] c = EarlyFollowService.candidate(ctx);
        if (r == null || c == null) {
            String why = (r == null ? "找不到这条线路" : "还没认出下车位置") + "，站点没改";
            note(ctx, "early_confirm", why);
            return why;
        }
        double shift = Geo.distanceTo(r.lat, r.lng, c[0], c[1]);
        r.lat = c[0];
        r.lng = c[1];
        r.hasLocation = true;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) c[2]);
        addSampleAt(ctx, r, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE), "确认的下车时刻");
        RouteStore.upsert(ctx, r);
        Scheduler.rescheduleAll(ctx, false);
        EarlyFollowService.markApplied(ctx);
        EarlyFollowService.clearAskSooner(ctx, r.id);
        EarlyFollowService.clearCandidate(ctx);
        EarlyFollowService.stopFollow(ctx);
        sp(ctx).edit().remove(K_OPEN_EARLY).apply();
        note(ctx, "early_confirm", r.stationName() + " 终点站改到确认的下车位置（挪了 " + Geo.human(shift) + "），以后就在这提醒");
        return "终点站已改到这里（挪了 " + Geo.human(shift) + "），以后就在这提醒你";
    }

    /** 「还没到，继续跟着我」 */
    public static void continueFollow(Context ctx) {
        note(ctx, "early_not_yet", "用户说「还没到」，继续追随");
        EarlyFollowService.continueFollow(ctx);
    }

    /** 「错过了，早都到了」：结束追随，追随服务记下这条线路下次更早认出下车。 */
    public static void alreadyArrived(Context ctx) {
        note(ctx, "early_missed", "用户说「错过了，早都到了」，结束追随，下次更早认出下车");
        EarlyFollowService.stopFollow(ctx, true);
        sp(ctx).edit().remove(K_OPEN_EARLY).apply();
    }

    /** 记一个到站样本（一天内的分钟数）；5 分钟内（跨午夜也算）已有样本就不重复记。调用方负责保存线路。 */
    public static boolean addSampleAt(Context ctx, Route r, int minuteOfDay, String source) {
        for (Integer s : r.arrivalHistory) {
            if (s == null) continue;
            int diff = Math.abs(s - minuteOfDay) % 1440;
            if (diff > 720) diff = 1440 - diff;
            if (diff <= 5) {
                TrackLog.log(ctx, "学习", r.stationName() + " 按" + source + " " + Route.minsToText(minuteOfDay)
                        + " 与已有样本 " + Route.minsToText(s) + " 过近，不重复记");
                return false;
            }
        }
        r.arrivalHistory.add(minuteOfDay);
        while (r.arrivalHistory.size() > 20) r.arrivalHistory.remove(0);
        TrackLog.log(ctx, "学习", r.stationName() + " 按" + source + "记到站时间 " + Route.minsToText(minuteOfDay)
                + "，样本 " + r.arrivalHistory.size() + " 个");
        return true;
    }

    /** 本轮首次进圈：若这条线路的「太早了」还没了结，说明现在才真到站——结束追随，站点不动。 */
    public static void resolveEarly(Context ctx, Route r) {
        if (r == null || sp(ctx).getLong(K_OPEN_EARLY, -1) != r.id) return;
        sp(ctx).edit().remove(K_OPEN_EARLY).apply();
        EarlyFollowService.stopFollow(ctx);
        note(ctx, "early_resolved", r.stationName() + " 点了「太早了」后现在进圈，确实到站了：结束追随，站点不动");
    }

    private static void note(Context ctx, String kind, String text) {
        TrackLog.log(ctx, "反馈", text);
        Diag.event(ctx, kind, text);
    }
}
