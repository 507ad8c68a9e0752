/*
 * Keeps every route as one JSON array string in a private SharedPreferences file, together with a
 * map API key and the last picked coordinates. Nothing is cached in memory: each reader calls
 * load, which parses the stored string afresh, and each writer changes that list and hands the
 * whole list back to save. So find, upsert, delete, setEnabled and the merge methods all follow a
 * load, modify, save pattern. The two migrations keep their done-flags in a separate preference
 * file so that each runs once.
 */
package com.zenvomex.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线路持久化：所有线路以一个 JSON 数组字符串存进 SharedPreferences。
 * 另含一次性迁移、重复线路的合并，以及高德 Key 和上次选点的存取。
 */
public class RouteStore {
    /**
     * Every key below lives in this one file, while the migration flags use the separate
     * "zenvomex_migrate" file.
     */
    private static final String PREF = "zenvomex_store";
    private static final String KEY_ROUTES = "routes";
    /**
     * Only load writes this key, holding the raw string that failed to parse; nothing in this
     * class reads it back.
     */
    private static final String KEY_ROUTES_BAD = "routes_bad";
    private static final String KEY_AMAP = "amap_key";
    private static final String KEY_LAST_LAT = "last_pick_lat";
    private static final String KEY_LAST_LNG = "last_pick_lng";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Always returns a new, non-null list. A broken entry only drops that entry: for an array of
     * five where entry two is a plain number, optJSONObject gives null, bad becomes 1 and four
     * routes come back. If the whole string fails to parse, the list is empty.
     */
    public static List<Route> load(Context ctx) {
        List<Route> list = new ArrayList<>();
        String json = null;
        try {
            // The "[]" default makes a first launch parse to an empty array instead of failing.
            json = sp(ctx).getString(KEY_ROUTES, "[]");
            JSONArray arr = new JSONArray(json);
            int bad = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) { bad++; continue; }
                try {
                    Route r = Route.fromJson(o);
                    r.persisted = true;   // 从磁盘读的就是已落库的
                    list.add(r);
                } catch (Exception e) {
                    bad++;   // 单条字段损坏只跳过这条，其余线路照常工作
                }
            }
            if (bad > 0) {
                TrackLog.log(ctx, "存储", "有 " + bad + " 条线路数据损坏已跳过，其余 "
                        + list.size() + " 条正常");
            }
        } catch (Exception e) {
            // JSONArray 解析直接失败：把原始串另存到 routes_bad，供人工恢复
            if (json != null && json.length() > 2) {
                // This point is reached only for a string longer than two characters, so the empty
                // "[]" is never backed up; each later failed load overwrites the previous backup.
                try {
                    sp(ctx).edit().putString(KEY_ROUTES_BAD, json).apply();
                    TrackLog.log(ctx, "存储", "线路数据解析失败，原始内容已备份（可在「监控日志」查看）");
                } catch (Exception ignored) {}
            }
        }
        // After a total parse failure the empty list is returned, while the unparsed string stays
        // under KEY_ROUTES until the next save replaces it.
        return list;
    }

    /**
     * 版本迁移（一次性）：清空所有线路的旧到站样本（旧样本记的是响的时刻，
     * 偏早），让预测回到线路里配置的到站时间，之后按真实进圈时间重新学习。
     */
    public static void migrateBiasedSamples(Context ctx) {
        try {
            SharedPreferences mig = ctx.getSharedPreferences("zenvomex_migrate", Context.MODE_PRIVATE);
            // The flag is written only after the clearing and saving succeed, so an exception
            // before that line leaves the migration to run again on a later call.
            if (mig.getBoolean("learn_v2", false)) return;
            List<Route> list = load(ctx);
            int cleared = 0;
            for (Route r : list) {
                if (!r.arrivalHistory.isEmpty()) {
                    r.arrivalHistory.clear();
                    cleared++;
                }
            }
            // Saving is skipped when no route had samples, but the flag below is still set.
            if (cleared > 0) save(ctx, list);
            mig.edit().putBoolean("learn_v2", true).apply();
            StringBuilder sb = new StringBuilder();
            for (Route r : list) {
                // The summary lists only enabled routes that have a location; the clearing above
                // touched every route.
                if (!r.enabled || !r.hasLocation) continue;
                if (sb.length() > 0) sb.append("；");
                // The value is split as total minutes into hours and minutes, so 505 prints as
                // "08:25".
                int arriveMin = r.arriveMinutes();
                sb.append(r.stationName()).append(" 配置 ")
                  .append(String.format(Locale.US, "%02d:%02d", arriveMin / 60, arriveMin % 60));
            }
            TrackLog.log(ctx, "学习", "已清空 " + cleared + " 条线路的旧到站样本"
                    + "（旧样本记的是响的时刻，偏早），回到线路里配置的到站时间："
                    + sb);
            Diag.event(ctx, "learn_migrate", "清空旧到站样本 " + cleared
                    + " 条线路，改为按真实进圈时间学习；当前按配置的到站时间："
                    + sb);
        } catch (Exception ignored) {}
    }

    /**
     * 版本迁移（一次性）：提前量不足 2 分钟的线路提到 2 分钟，改完置标志，
     * 之后用户可随时再调。
     */
    public static void migrateGuardDefaults(Context ctx) {
        try {
            SharedPreferences mig = ctx.getSharedPreferences("zenvomex_migrate", Context.MODE_PRIVATE);
            if (mig.getBoolean("guard_v2", false)) return;
            List<Route> list = load(ctx);
            StringBuilder sb = new StringBuilder();
            for (Route r : list) {
                int old = r.guardMinutes;
                // Only values under two are raised: 0 becomes 2, while 5 stays 5.
                if (old < 2) r.guardMinutes = 2;   // 已是 2+ 的用户的偏好不动
                if (sb.length() > 0) sb.append("；");
                sb.append(r.stationName()).append(" ").append(old).append("→")
                  .append(r.guardMinutes).append(" 分钟");
            }
            // Saves even when no value changed, which rewrites the list in the current toJson
            // form.
            save(ctx, list);
            mig.edit().putBoolean("guard_v2", true).apply();
            TrackLog.log(ctx, "迁移", "提前量统一改为 2 分钟（宁早不要晚）：" + sb);
            Diag.event(ctx, "guard_migrate", "提前量统一改为 2 分钟：" + sb);
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the whole stored array. apply writes to disk in the background, but the in-memory
     * preferences update at once, so a load right after this sees the new list.
     */
    public static void save(Context ctx, List<Route> list) {
        JSONArray arr = new JSONArray();
        for (Route r : list) arr.put(r.toJson());
        sp(ctx).edit().putString(KEY_ROUTES, arr.toString()).apply();
    }

    /**
     * Returns a freshly parsed copy, so changing it has no effect until it goes through upsert.
     */
    public static Route find(Context ctx, long id) {
        for (Route r : load(ctx)) if (r.id == id) return r;
        return null;
    }

    public static void upsert(Context ctx, Route route) {
        if (route == null) return;
        List<Route> list = load(ctx);
        // The persisted flag, which load sets and upsert sets, decides between editing in place
        // and adding a new route.
        if (route.persisted) {
            // 编辑已有线路：按 id 原地覆盖，找不到则追加
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id == route.id) { list.set(i, route); found = true; break; }
            }
            if (!found) list.add(route);
        } else {
            // 新建线路：id 与已有线路冲突时换一个不冲突的新 id
            for (Route existing : list) {
                if (existing.id == route.id) {
                    // Only a new route can have its id replaced, so a caller holding the id from
                    // before this call must read route.id again afterwards.
                    route.id = nextUniqueId(list);
                    break;
                }
            }
            list.add(route);
        }
        // Marking the object persisted makes a second upsert of the same object overwrite it by id
        // instead of adding it again.
        route.persisted = true;
        save(ctx, list);
    }

    /**
     * 合并完全重复的线路（dupKey 相同）：保留每组里最先出现的那条，把其余的
     * 历史样本、启用/自动学习标志并进去后删除。返回被删线路的 id 列表。
     */
    public static List<Long> dedupe(Context ctx) {
        List<Long> removed = new ArrayList<>();
        List<Route> list = load(ctx);
        if (list.size() < 2) return removed;
        // The map finds the first route for each key, and kept holds those first routes in their
        // stored order, so saving kept drops every later copy.
        Map<String, Route> keep = new LinkedHashMap<>();
        List<Route> kept = new ArrayList<>();
        for (Route r : list) {
            String key = dupKey(r);
            Route master = keep.get(key);
            if (master == null) {
                keep.put(key, r);
                kept.add(r);
            } else {
                // 把副本样本并进保留者
                for (Integer s : r.arrivalHistory) {
                    if (s != null && !master.arrivalHistory.contains(s)) {
                        master.arrivalHistory.add(s);
                    }
                }
                // After sorting, index 0 is the smallest sample, so trimming drops the smallest
                // values: 23 merged samples lose their three lowest.
                Collections.sort(master.arrivalHistory);
                while (master.arrivalHistory.size() > 20) {
                    master.arrivalHistory.remove(0);
                }
                // A merged group stays enabled or learning if any member was.
                master.enabled = master.enabled || r.enabled;
                master.autoLearn = master.autoLearn || r.autoLearn;
                removed.add(r.id);
            }
        }
        if (!removed.isEmpty()) {
            save(ctx, kept);
            TrackLog.log(ctx, "存储", "已合并 " + removed.size() + " 条重复线路（历史保存 bug 造成）");
        }
        return removed;
    }

    /** 精确重复 key：nearKey 再加上到站时间。 */
    private static String dupKey(Route r) {
        // Two routes that differ only in arrival time share nearKey but not this key, so dedupe
        // leaves them to nearDuplicates.
        return nearKey(r) + "|" + trim(r.arriveTime);
    }

    /** 近似重复 key：名称、目的地、坐标（保留 5 位小数）和周期都相同。 */
    private static String nearKey(Route r) {
        // Null strings count as empty, and coordinates round to five decimals, so 31.123456 and
        // 31.123459 both become 31.12346.
        return trim(r.name) + "|" + trim(r.destName) + "|"
                + String.format(Locale.US, "%.5f,%.5f", r.lat, r.lng)
                + "|" + r.daysMask;
    }

    /**
     * 找出所有「近似重复」组：同 nearKey 下到站时间不全相同（完全相同的
     * 由 dedupe 自动合并）。这类需要用户确认后再合并。
     */
    public static List<List<Route>> nearDuplicates(Context ctx) {
        List<Route> list = load(ctx);
        Map<String, List<Route>> byKey = new LinkedHashMap<>();
        for (Route r : list) {
            String k = nearKey(r);
            List<Route> g = byKey.get(k);
            if (g == null) { g = new ArrayList<>(); byKey.put(k, g); }
            g.add(r);
        }
        List<List<Route>> out = new ArrayList<>();
        for (List<Route> g : byKey.values()) {
            // Single routes are skipped, and groups whose times all match are left to dedupe.
            if (g.size() < 2) continue;
            boolean diffTime = false;
            for (int i = 1; i < g.size(); i++) {
                if (!trim(g.get(0).arriveTime).equals(trim(g.get(i).arriveTime))) {
                    diffTime = true;
                    break;
                }
            }
            if (diffTime) out.add(g);
        }
        return out;
    }

    /**
     * 按用户确认合并：保留组内 id 最大（最新）的一条，把其余样本并进去、
     * 启用/自动学习标志取或，其余删除。返回被删线路的 id 列表。
     */
    public static List<Long> mergeKeepingNewest(Context ctx, List<Route> keepGroup) {
        List<Long> removed = new ArrayList<>();
        // A group of fewer than two routes has nothing to merge, so storage is not read.
        if (keepGroup == null || keepGroup.size() < 2) return removed;
        List<Route> list = load(ctx);
        Set<Long> ids = new HashSet<>();
        for (Route r : keepGroup) ids.add(r.id);
        Route keep = null;
        for (Route r : list) {
            if (!ids.contains(r.id)) continue;
            // The kept route is the one with the largest id among those still in storage, not the
            // one the caller passed in.
            if (keep == null || r.id > keep.id) keep = r;
        }
        // This is null when none of the group's ids are still stored, for example after a delete
        // in between.
        if (keep == null) return removed;
        for (Route r : list) {
            // The reference check spares the kept route itself, while other stored routes under a
            // group id are merged in.
            if (r == keep || !ids.contains(r.id)) continue;
            for (Integer s : r.arrivalHistory) {
                if (s != null && !keep.arrivalHistory.contains(s)) {
                    keep.arrivalHistory.add(s);
                }
            }
            keep.enabled = keep.enabled || r.enabled;
            keep.autoLearn = keep.autoLearn || r.autoLearn;
            removed.add(r.id);
        }
        // Sorting and trimming once after all merges keeps the 20 largest samples.
        Collections.sort(keep.arrivalHistory);
        while (keep.arrivalHistory.size() > 20) {
            keep.arrivalHistory.remove(0);
        }
        // Walks backwards so that removing an element does not shift the next candidate past the
        // index. The kept route stays even when an older save left another route under its id.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) != keep && removed.contains(list.get(i).id)) list.remove(i);
        }
        // Saves even when nothing was removed.
        save(ctx, list);
        if (!removed.isEmpty()) {
            TrackLog.log(ctx, "存储", "用户确认合并：保留 id=" + keep.id
                    + "（" + keep.arriveTime + "），删除 " + removed.size() + " 条");
        }
        return removed;
    }

    /**
     * Treating null as empty lets routes with a missing name or time compare equal in the keys.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }

    /**
     * Starts at the current millisecond and steps forward on a clash: if T and T+1 are taken, it
     * returns T+2. After 1000 clashes it falls back to System.nanoTime.
     */
    private static long nextUniqueId(List<Route> list) {
        long id = System.currentTimeMillis();
        for (int guard = 0; guard < 1000; guard++) {
            boolean clash = false;
            for (Route r : list) {
                if (r.id == id) { clash = true; break; }
            }
            if (!clash) return id;
            id++;   // 毫秒被占：往后推 1ms，仍是时间戳
        }
        return System.nanoTime();
    }

    /**
     * Walking backwards removes every route with this id without skipping an index; the list is
     * saved even when the id is absent.
     */
    public static void delete(Context ctx, long id) {
        List<Route> list = load(ctx);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) list.remove(i);
        }
        save(ctx, list);
    }

    /**
     * find returns a persisted copy, so upsert overwrites it in place by id.
     */
    public static void setEnabled(Context ctx, long id, boolean enabled) {
        Route r = find(ctx, id);
        if (r == null) return;
        r.enabled = enabled;
        upsert(ctx, r);
    }

    /** 高德 Key，未设置时为空串。 */
    public static String getAmapKey(Context ctx) {
        return sp(ctx).getString(KEY_AMAP, "");
    }

    public static void setAmapKey(Context ctx, String key) {
        // A null key is stored as an empty string, which matches what getAmapKey returns when the
        // key is unset.
        sp(ctx).edit().putString(KEY_AMAP, key == null ? "" : key.trim()).apply();
    }

    /** 上次选中的位置 {lat, lng}；未保存过（均为 0）则返回 null。 */
    public static double[] getLastPick(Context ctx) {
        // Doubles are kept as their long bit patterns because SharedPreferences has no double
        // type. A point at exactly (0, 0) reads back as null, so it cannot be remembered.
        double lat = Double.longBitsToDouble(sp(ctx).getLong(KEY_LAST_LAT, Double.doubleToLongBits(0)));
        double lng = Double.longBitsToDouble(sp(ctx).getLong(KEY_LAST_LNG, Double.doubleToLongBits(0)));
        if (lat == 0 && lng == 0) return null;
        return new double[] {lat, lng};
    }

    /**
     * The raw bit patterns round-trip exactly through longBitsToDouble in getLastPick.
     */
    public static void setLastPick(Context ctx, double lat, double lng) {
        sp(ctx).edit()
                .putLong(KEY_LAST_LAT, Double.doubleToRawLongBits(lat))
                .putLong(KEY_LAST_LNG, Double.doubleToRawLongBits(lng))
                .apply();
    }
}
