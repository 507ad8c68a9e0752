/*
 * Keeps a small persisted list of alarms that are expected to fire, removes each one when its
 * delivery is reported, and flags the ones still outstanding well after their time. Callers
 * register per-route window alarms and one trip backstop alarm, report deliveries, and call audit
 * at wake-ups. Audit drops stale entries, asks Scheduler whether each overdue alarm is still
 * registered, then logs it, records a diagnostic event and posts a throttled notification. Every
 * list change loads the whole JSON array from SharedPreferences, edits a copy and writes it back;
 * the public mutators are synchronized on the class so these steps do not interleave in one
 * process. reportBoot separately detects device restarts from a derived boot time.
 */
package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 闹钟审计：记录每一个「期望到点响的闹钟」（站名/预期时间/排定时间），
 * 到点 10 分钟后仍未送达就核对系统里是否还有这条闹钟，写进轨迹日志和
 * 诊断事件，并通知用户。
 *
 * <p>判定两态：
 * <ul>
 *   <li>系统里还有这条闹钟 → {@code alarm_missed}：被压后/冻结；</li>
 *   <li>系统里已没有这条闹钟 → {@code alarm_gone}：被 ROM/清理工具整条清掉。</li>
 * </ul>
 *
 * <p>数据结构：SharedPreferences 里一条 JSON 数组，上限 16 条、72h 过期。
 */
public class AlarmAudit {
    /**
     * Preferences file and key names; the notification throttle time is also stored in this file
     * under its own key.
     */
    private static final String PREF = "zenvomex_alarm_audit";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_BOOT = "bootWall";
    /** 队列最多保留的条数。 */
    private static final int MAX_ENTRIES = 16;
    /** 到点后超过这么久仍未送达，就算漏响。 */
    private static final long MISS_GRACE_MS = 10L * 60 * 1000;
    /** 单条最多保留 3 天。 */
    private static final long EXPIRE_MS = 3L * 24 * 60 * 60 * 1000;

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ========== 期望登记 ==========

    /** 登记一条窗口闹钟期望。 */
    public static synchronized void noteWindowArmed(
            Context c, long routeId, long fireAtWall, long armWall,
            boolean exact, String stationLabel) {
        // fireAtWall goes into the key and is stored as the expected fire time (armedFor).
        // armWall only appears in the report. putEntry keeps at most one window entry per route.
        putEntry(c, new Entry("w:" + routeId + ":" + fireAtWall,
                "window", routeId, fireAtWall, armWall, exact, stationLabel));
    }

    /** 登记行程兜底闹钟期望（只保留最新一条）。 */
    public static synchronized void noteBackstopArmed(
            Context c, long fireAtWall, long armWall,
            boolean exact, String stationLabel) {
        // Drops every existing backstop entry instead of matching by key, so at most one backstop
        // expectation exists. The new one is appended and the oldest entries at the front are
        // trimmed to MAX_ENTRIES; backstop entries store routeId -1.
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            for (Entry e : entries) {
                if (!"backstop".equals(e.kind)) next.add(e);
            }
            next.add(new Entry("b:" + fireAtWall, "backstop", -1L,
                    fireAtWall, armWall, exact, stationLabel));
            while (next.size() > MAX_ENTRIES) next.remove(0);
            save(c, next);
        } catch (Exception ignored) {}
    }

    /** 清掉行程兜底闹钟的期望。 */
    public static synchronized void clearBackstop(Context c) {
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            boolean removed = false;
            for (Entry e : entries) {
                if ("backstop".equals(e.kind)) removed = true;
                else next.add(e);
            }
            // Writes only when something was removed, which avoids a needless preferences write.
            if (removed) save(c, next);
        } catch (Exception ignored) {}
    }

    // ========== 送达销账 ==========

    /** 闹钟送达：销掉对应的期望。 */
    public static synchronized void noteDelivered(Context c, long routeId, long armedForWall) {
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            boolean removed = false;
            for (Entry e : entries) {
                // Window entries match on route alone, whatever their time, so a late delivery
                // still clears them. Other entries also need armedFor within 5 minutes, e.g. 08:00
                // matches 08:04 but not 08:06. Backstop entries carry routeId -1, so only a call
                // passing -1 can clear one here.
                boolean same = "window".equals(e.kind)
                        ? e.routeId == routeId
                        : (e.routeId == routeId
                                && Math.abs(e.armedFor - armedForWall) <= 5 * 60 * 1000L);
                if (same) removed = true;
                else next.add(e);
            }
            if (removed) save(c, next);
        } catch (Exception ignored) {}
    }

    /** 兜底闹钟送达：销掉对应的兜底期望。 */
    public static synchronized void noteBackstopDelivered(Context c, long armedForWall) {
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            boolean removed = false;
            for (Entry e : entries) {
                // Uses the wider 10-minute tolerance and removes every backstop entry inside it,
                // e.g. an entry armed for 07:30 is cleared by 07:38 but not by 07:41.
                if ("backstop".equals(e.kind)
                        && Math.abs(e.armedFor - armedForWall) <= MISS_GRACE_MS) removed = true;
                else next.add(e);
            }
            if (removed) save(c, next);
        } catch (Exception ignored) {}
    }

    private static synchronized void putEntry(Context c, Entry entry) {
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            for (Entry e : entries) {
                // Re-arming with the same key replaces the earlier entry instead of duplicating
                // it.
                if (e.key.equals(entry.key)) continue;
                // 同一线路的新窗口期望取代旧的
                if ("window".equals(entry.kind) && "window".equals(e.kind)
                        && e.routeId == entry.routeId) continue;
                next.add(e);
            }
            // New entries go at the end, so the list stays in insertion order and trimming index 0
            // drops the oldest.
            next.add(entry);
            while (next.size() > MAX_ENTRIES) next.remove(0);
            save(c, next);
        } catch (Exception ignored) {}
    }

    /** 这条线路的窗口期望作废。 */
    public static synchronized void clearExpectation(Context c, long routeId) {
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            boolean removed = false;
            for (Entry e : entries) {
                if ("window".equals(e.kind) && e.routeId == routeId) removed = true;
                else next.add(e);
            }
            if (removed) save(c, next);
        } catch (Exception ignored) {}
    }

    /** 清掉线路已不在给定列表里的窗口期望。 */
    public static synchronized void pruneExpectations(Context c, List<Long> routeIds) {
        // A null or empty list returns without touching anything, so an empty route list never
        // wipes all window expectations.
        if (routeIds == null || routeIds.isEmpty()) return;
        try {
            List<Entry> entries = load(c);
            List<Entry> next = new ArrayList<Entry>();
            boolean removed = false;
            for (Entry e : entries) {
                // Entries with a non-positive route id are kept, as are all backstop entries.
                if ("window".equals(e.kind) && e.routeId > 0
                        && !routeIds.contains(e.routeId)) removed = true;
                else next.add(e);
            }
            if (removed) save(c, next);
        } catch (Exception ignored) {}
    }

    // ========== 核对 ==========

    /** 核对所有已过 MISS_GRACE 的期望，按两态分别记账。 */
    public static synchronized void audit(Context c, String trigger) {
        try {
            long now = System.currentTimeMillis();
            List<Entry> entries = load(c);
            List<Entry> keep = new ArrayList<Entry>();
            List<Entry> check = new ArrayList<Entry>();
            /* 用户列表里现存的线路 id */
            List<Long> liveIds = new ArrayList<Long>();
            try {
                // If loading routes fails, liveIds stays empty and the route-existence filter
                // below is skipped rather than discarding every window entry.
                for (Route r : RouteStore.load(c)) liveIds.add(r.id);
            } catch (Exception ignored) {}
            /* 每条线路只核最新一条窗口期望 */
            Map<Long, Long> newestWall = new HashMap<Long, Long>();
            // Finds the newest armedFor per route across all window entries; older ones for the
            // same route are dropped below without being reported.
            for (Entry e : entries) {
                if (!"window".equals(e.kind)) continue;
                Long cur = newestWall.get(e.routeId);
                if (cur == null || e.armedFor > cur) newestWall.put(e.routeId, e.armedFor);
            }
            for (Entry e : entries) {
                // Example with now at 08:10: an entry armed for 08:00 goes to the check list
                // (08:00 + 10 min <= 08:10) and is reported 10 minutes late, while one armed for
                // 08:01 stays in keep. Entries older than 72 hours are dropped silently.
                if (now - e.armedFor > EXPIRE_MS) continue; // 过期丢弃
                if ("window".equals(e.kind) && e.routeId > 0 && !liveIds.isEmpty()
                        && !liveIds.contains(e.routeId)) continue; // 线路已不存在
                if ("window".equals(e.kind)) {
                    Long newest = newestWall.get(e.routeId);
                    if (newest != null && e.armedFor < newest) continue; // 非最新期望
                }
                if (e.armedFor + MISS_GRACE_MS <= now) check.add(e);
                else keep.add(e);
            }
            // Checked entries are not written back, so a later audit does not report them again.
            // This save also persists the expiry, route and superseded-entry filtering above.
            save(c, keep); // 只留下还没到核对点的期望

            for (Entry e : check) {
                // 系统里还有这条闹钟 = 被压后/冻结；没有 = 被整条清掉
                boolean stillInSystem;
                // The answer from Scheduler picks the event kind: still registered gives
                // alarm_missed, absent gives alarm_gone.
                if ("window".equals(e.kind)) stillInSystem = Scheduler.windowAlarmExists(c, e.routeId);
                else stillInSystem = Scheduler.backstopExists(c);
                // Whole minutes past the expected time, clamped at zero.
                long lateMin = Math.max(0, (now - e.armedFor) / 60000L);
                String station = (e.station == null || e.station.length() == 0)
                        ? ("线路 id=" + e.routeId) : e.station;
                String eventKind = stillInSystem ? "alarm_missed" : "alarm_gone";
                String msg = (stillInSystem
                        ? "闹钟到点没触发：系统里还留着这条闹钟（被压后了，或者进程被冻住没调度）"
                        : "闹钟到点没触发：系统里已经没有这条闹钟（被 ROM/清理工具整条清掉了）")
                        + "——" + ("backstop".equals(e.kind) ? "行程兜底" : "窗口")
                        + "闹钟，" + station
                        + "，设定 " + hhmm(e.armedFor)
                        + "，醒来时已晚 " + lateMin + " 分钟"
                        + "（阈值 " + (MISS_GRACE_MS / 60000L) + " 分钟）"
                        + "，排定于 " + (e.armWall > 0 ? hhmm(e.armWall) : "未知")
                        + "，排定时精确闹钟=" + (e.exact ? "已允许" : "未允许")
                        + "，系统下一个闹钟=" + nextAlarmClock(c)
                        + "，已开机=" + upText(uptimeMinutes())
                        + "，唤醒原因=" + trigger;
                TrackLog.log(c, "审计", msg);
                Diag.event(c, eventKind, msg);
                // Every overdue entry is logged and recorded, but notifyRomBlocked posts at most
                // one notification per 24 hours.
                notifyRomBlocked(c, station, lateMin, stillInSystem);
            }
        } catch (Exception ignored) {}
    }

    /** 系统里下一个闹钟的时间。 */
    private static String nextAlarmClock(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return "?";
            // Only alarms set as alarm clocks through AlarmManager appear here, so the "none" text
            // means no alarm clock is pending, not that no alarms exist.
            AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
            if (info == null) return "无（系统里连一条闹钟都没有）";
            return hhmm(info.getTriggerTime());
        } catch (Exception e) {
            return "?";
        }
    }

    // ========== 用户通知（24 小时最多一次） ==========

    private static void notifyRomBlocked(Context c, String station, long lateMin,
                                         boolean stillInSystem) {
        try {
            SharedPreferences sp = sp(c);
            long now = System.currentTimeMillis();
            // Returns if the last notification was under 24 hours ago; with no stored time, the
            // default 0 lets the first one through.
            if (now - sp.getLong("romNotifyAt", 0) < 24L * 3600000L) return;
            // The timestamp is saved before the notification is built, so a failure while posting
            // still uses up the 24-hour slot.
            sp.edit().putLong("romNotifyAt", now).apply();

            Notif.ensureChannels(c);
            Intent intent = new Intent(c, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT refreshes the existing pending intent for request code 7001, and
            // FLAG_IMMUTABLE supplies the mutability flag that newer Android versions require.
            PendingIntent pi = PendingIntent.getActivity(c, 7001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String detail = station + " 的提醒闹钟晚了 " + lateMin + " 分钟才把 App 叫醒。"
                    + (stillInSystem
                            ? "闹钟还在系统里但没被送进来（被冻结/压后）"
                            : "闹钟被系统整条清掉了") + "。"
                    + "请把「到站提醒」加进系统的 自启动 / 后台活动 白名单，"
                    + "否则下次还可能不响。";
            android.app.Notification n =
                    new NotificationCompat.Builder(c, "zenvomex_monitor")
                            .setSmallIcon(R.drawable.ic_stat)
                            .setContentTitle("提醒闹钟被系统拦掉了（晚 " + lateMin + " 分钟）")
                            .setContentText(station + "：点开把本 App 加入自启动白名单")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .build();
            // The fixed id makes each new notice replace the previous one instead of stacking.
            NotificationManagerCompat.from(c).notify(9101, n);
        } catch (Exception ignored) {}
    }

    // ========== 开机记账 ==========

    /** 记录开机：与上次记录的开机时刻相差 3 分钟以上就视为手机重启过。 */
    public static synchronized void reportBoot(Context c, String trigger) {
        try {
            // Derives the wall time at boot, e.g. now 09:00 with 60 minutes of elapsedRealtime
            // gives 08:00; within one boot it changes only when the wall clock is adjusted.
            long bootWall = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            SharedPreferences sp = sp(c);
            long prev = sp.getLong(KEY_BOOT, 0);
            // The new value is stored before the checks, so each call compares against the
            // previous call rather than the first one.
            sp.edit().putLong(KEY_BOOT, bootWall).apply();
            if (prev <= 0) return; // 首次只记录，不报
            long driftMs = bootWall - prev;
            // Differences under 3 minutes count as clock noise within the same boot. A restart
            // shifts the value by the gap between boots, e.g. from 08:00 to 13:20 gives 320
            // minutes.
            if (Math.abs(driftMs) < 3 * 60 * 1000L) return; // 差值太小，视为同一次开机
            long uptime = SystemClock.elapsedRealtime() / 60000L;
            String msg = "手机重新开过机：本次开机时间 " + hhmm(bootWall)
                    + "，与上次记录相差 " + (driftMs / 60000L) + " 分钟"
                    + "，当前已开机 " + upText(uptime)
                    + "，唤醒原因=" + trigger
                    + "（若开机广播没被放行，闹钟会全部丢失——这正是「早上不响」的常见原因）";
            TrackLog.log(c, "开机", msg);
            Diag.event(c, "boot", msg);
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 on failure, which upText shows as unknown.
     */
    public static long uptimeMinutes() {
        try { return SystemClock.elapsedRealtime() / 60000L; }
        catch (Exception e) { return -1; }
    }

    /**
     * Formats minutes, e.g. 45 gives "45 分钟" and 135 gives "2 小时 15 分".
     */
    static String upText(long minutes) {
        if (minutes < 0) return "未知";
        if (minutes < 60) return minutes + " 分钟";
        return (minutes / 60) + " 小时 " + (minutes % 60) + " 分";
    }

    // ========== 队列持久化 ==========

    private static List<Entry> load(Context c) {
        List<Entry> out = new ArrayList<Entry>();
        try {
            // Missing or unparseable data yields an empty list, which the next save overwrites;
            // array elements that are not objects, or that lack a key, are skipped.
            String raw = sp(c).getString(KEY_ENTRIES, "");
            if (raw == null || raw.length() == 0) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                Entry e = Entry.from(arr.optJSONObject(i));
                if (e != null) out.add(e);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void save(Context c, List<Entry> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : entries) arr.put(e.toJson());
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so the next load already sees this list.
            sp(c).edit().putString(KEY_ENTRIES, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Hour of day in 24-hour form and minute, in the device's default time zone.
     */
    private static String hhmm(long wall) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(wall);
        return Route.two(cal.get(Calendar.HOUR_OF_DAY)) + ":"
                + Route.two(cal.get(Calendar.MINUTE));
    }

    /**
     * One expectation. Window keys combine route and fire time and backstop keys hold only the
     * fire time, and putEntry uses the key to remove duplicates.
     */
    private static final class Entry {
        final String key;       // 去重键
        final String kind;      // "window" / "backstop"
        final long routeId;
        final long armedFor;    // 预期触发的墙钟
        final long armWall;     // 排定时的墙钟
        final boolean exact;    // 排定时是否持有精确闹钟权限
        final String station;   // 站名

        Entry(String key, String kind, long routeId, long armedFor,
              long armWall, boolean exact, String station) {
            this.key = key;
            this.kind = kind;
            this.routeId = routeId;
            this.armedFor = armedFor;
            this.armWall = armWall;
            this.exact = exact;
            // A null station is stored as empty, so audit falls back to the route id label.
            this.station = station == null ? "" : station;
        }

        JSONObject toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("k", key);
                o.put("kind", kind);
                o.put("routeId", routeId);
                o.put("armedFor", armedFor);
                o.put("armWall", armWall);
                o.put("exact", exact);
                o.put("station", station);
                return o;
            } catch (Exception e) {
                // An empty object has no key, so load drops it on the next read.
                return new JSONObject();
            }
        }

        static Entry from(JSONObject o) {
            if (o == null) return null;
            try {
                String key = o.optString("k", "");
                // Entries without a key are discarded. Missing fields default to window kind,
                // routeId -1, time 0 and exact true, and a time of 0 makes audit treat the entry
                // as expired.
                if (key.length() == 0) return null;
                return new Entry(key,
                        o.optString("kind", "window"),
                        o.optLong("routeId", -1),
                        o.optLong("armedFor", 0),
                        o.optLong("armWall", 0),
                        o.optBoolean("exact", true),
                        o.optString("station", ""));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
