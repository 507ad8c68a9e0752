/*
 * Runs a keyword station search on a background thread and hands the result to a callback on the
 * main looper. search builds its list in stages: city-limited text pages, a nearby search around
 * the current position, then fallbacks. Each stage merges through mergeAll, which uses
 * containsSimilar to drop near-duplicates, and filterAndSort then narrows the list to station
 * types and name matches and orders it. The city adcode is cached in SharedPreferences with the
 * time it was stored. The position comes from the newest last-known GPS or network fix, or else
 * from RouteStore's last pick. Requests go through fetchJson, which throws ApiException when the
 * status is not "1"; fetchWithRetry retries once on rate-limit codes, fetchTextPages and
 * fetchAroundQuiet swallow failures, and a shared deadline stops further stages.
 */
package com.zenvomex.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Searches metro / train / bus stations by keyword over the AMap Web API. */
public class StationSearch {

    /**
     * Base URL used by buildUrl unless the system property "zenvomex.amap.host" overrides it.
     */
    private static final String AMAP_HOST = "https://restapi.amap.com";
    /** POI 类别码（交通类）；子类 150500 地铁站 150200 火车站 150700 公交站（用于加权排序）, 150501 地铁口 */
    private static final String TYPES_TRANSPORT = "150000";
    /**
     * SharedPreferences file that holds the cached city adcode (KEY_CITY) and the time in
     * milliseconds when it was stored (KEY_CITY_AT).
     */
    private static final String PREF = "zenvomex_search";
    private static final String KEY_CITY = "city_adcode";
    private static final String KEY_CITY_AT = "city_at";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; resolveCity reuses a cached adcode only while it is younger
     * than this.
     */
    private static final long CITY_TTL = 30L * 60 * 1000;
    /** 总预算：超过后不再发起新的补充查询和文本搜索翻页 */
    private static final long SEARCH_DEADLINE_MS = 15_000L;
    /** 类别搜索结果少于该数量时，再做一次全类别补充查询 */
    private static final int MIN_TYPED_RESULTS = 5;

    /**
     * One search result, filled by fetch from a POI object, with coordinates already converted
     * back to WGS84 as lat, lng.
     */
    public static class Item {
        public String name = "";
        public String address = "";
        public String city = "";
        public String district = "";
        public String type = "";
        public String typecode = "";
        public double lat;
        public double lng;
        /** 距当前位置的距离（米），-1 表示未知 */
        public int distance = -1;
        /** 站名是否包含用户输入的关键词（未命中的是可能误报的候选） */
        public boolean nameMatched = true;

        /**
         * True only for the three station typecodes, so a metro entrance coded 150501 does not
         * count as a station here; filterAndSort uses this to prefer stations.
         */
        public boolean isStation() {
            return "150500".equals(typecode) || "150200".equals(typecode) || "150700".equals(typecode);
        }

        /** 排序权重：地铁站 > 火车站 > 公交站 > 其它 */
        public int rank() {
            // A lower rank sorts first in filterAndSort; every other typecode, entrances included,
            // gets 9 and falls behind all three station kinds.
            if ("150500".equals(typecode)) return 0;
            if ("150200".equals(typecode)) return 1;
            if ("150700".equals(typecode)) return 2;
            return 9;
        }

        /** 选择界面展示用：名称（地区·类型·距离），不显示完整地址 */
        public String display() {
            // Builds "name（region·kind·distance）", opening the full-width bracket before the first
            // non-empty part and putting "·" before each later part; when all three parts are
            // empty, the bare name is returned.
            StringBuilder sb = new StringBuilder(name);
            boolean open = false;
            String region = regionLabel();
            if (region.length() > 0) {
                sb.append("（").append(region);
                open = true;
            }
            String kind = kindLabel();
            if (kind.length() > 0) {
                if (!open) { sb.append("（"); open = true; } else sb.append("·");
                sb.append(kind);
            }
            if (distance >= 0) {
                if (!open) { sb.append("（"); open = true; } else sb.append("·");
                // Example: 850 gives "850米"; 12345 gives 12345/100.0 = 123.45, which rounds to
                // 123, then /10.0 = 12.3, so "12.3公里"; exactly 1000 gives "1.0公里".
                if (distance < 1000) sb.append(distance).append("米");
                else sb.append(Math.round(distance / 100.0) / 10.0).append("公里");
            }
            if (open) sb.append("）");
            return sb.toString();
        }

        /** 地区：城市与区县互为前缀时取较长者，否则拼接；缺一则用另一个 */
        public String regionLabel() {
            String c = city == null ? "" : city.trim();
            String d = district == null ? "" : district.trim();
            if (d.length() == 0) return c;
            if (c.length() == 0) return d;
            // Example: "深圳市" and "南山区" are not prefixes of each other, so the result is "深圳市南山区";
            // when both are equal, c is returned.
            if (d.startsWith(c) || c.startsWith(d)) return d.length() > c.length() ? d : c;
            return c + d;
        }

        public String kindLabel() {
            if ("150500".equals(typecode)) return "地铁站";
            if ("150200".equals(typecode)) return "火车站";
            if ("150700".equals(typecode)) return "公交站";
            if ("150501".equals(typecode)) return "地铁口";
            // For other typecodes, the last semicolon-separated segment of type is used, but only
            // if it is 1 to 6 characters long; longer segments give no label.
            if (type != null && type.length() > 0) {
                int i = type.lastIndexOf(';');
                String k = i >= 0 ? type.substring(i + 1) : type;
                if (k.length() > 0 && k.length() <= 6) return k;
            }
            return "";
        }
    }

    public interface Callback {
        /** 在主线程回调；error 非 null 表示有错误信息 */
        void onResult(List<Item> items, String error);
    }

    /**
     * Carries the API infocode so callers can branch on it; a null infocode becomes "" so the
     * equals checks never see null.
     */
    private static class ApiException extends Exception {
        final String infocode;
        ApiException(String msg, String infocode) {
            super(msg);
            this.infocode = infocode == null ? "" : infocode;
        }
        /**
         * These codes control both the single retry in fetchWithRetry and the rate-limit message
         * chosen in friendly.
         */
        boolean isRateLimited() {
            return "10021".equals(infocode) || "10019".equals(infocode) || "10020".equals(infocode);
        }
    }

    /**
     * 异步搜索。策略：当前城市（坐标逆地理编码，有缓存）+ 类别偏好 + 周边搜索，遇限流重试，
     * 补充查询受 SEARCH_DEADLINE_MS 预算约束；没有结果时返回空列表 + 提示。
     */
    public static void search(final Context ctx, final String keyword, final Callback cb) {
        // The Handler is bound to the main looper, so onResult runs on the UI thread even though
        // all requests run on the worker thread below.
        final Handler main = new Handler(Looper.getMainLooper());
        final String kw = keyword == null ? "" : keyword.trim();
        // The deadline is fixed before the thread starts, so slow early stages leave less time for
        // later ones; a request already in flight still runs to its own 8 s timeouts.
        final long deadline = System.currentTimeMillis() + SEARCH_DEADLINE_MS;
        new Thread(new Runnable() {
            @Override public void run() {
                List<Item> out = new ArrayList<Item>();
                String error = null;
                try {
                    // Single-element array used as an out-parameter, so filterAndSort can report
                    // how many stations it dropped for not containing the keyword.
                    int[] unmatched = new int[1];
                    if (kw.length() == 0) {
                        error = "请输入车站名称";
                    } else {
                        // With an empty key, the search goes only to the proxy URL when one is
                        // set, and that result skips the staged fallbacks and filterAndSort.
                        String key = MapConfig.AMAP_KEY.trim();
                        if (key.length() <= 0) {
                            if (MapConfig.PROXY_URL.trim().length() > 0) {
                                out = fetchWithRetry(MapConfig.PROXY_URL.trim() + "?kw=" + URLEncoder.encode(kw, "UTF-8"));
                            } else {
                                error = "该功能未启用。请改用「当前位置」或「地图选点」。";
                            }
                        } else {
                            // 语境：当前坐标（GCJ-02）+ 当前城市（坐标逆地理编码，有 30min 缓存）
                            double[] wgs = currentWgs(ctx);
                            // gcj stays null when no position is known, and that turns off every
                            // nearby-search stage below.
                            double[] gcj = wgs == null ? null : Geo.wgs84ToGcj02(wgs[0], wgs[1]);
                            // sanitizeCity turns any non-numeric value into null, so later stages
                            // test city == null to decide whether a city filter can be used.
                            String city = sanitizeCity(resolveCity(ctx));
                            // 1) 当前城市 + 交通类别
                            out = city == null ? new ArrayList<Item>() : fetchTextPages(kw, TYPES_TRANSPORT, city, 2, deadline);
                            // 2) 周边搜索（中心点=当前位置）
                            if (gcj != null && !outOfTime(deadline)) {
                                // fetchAroundQuiet returns an empty list when it fails, so an
                                // error in nearby search never ends the whole search.
                                mergeAll(out, fetchAroundQuiet(kw, gcj));
                            }
                            // 3) 没解析到城市（定位失败）时：用结果里最多的城市做补充查询
                            if (city == null && !out.isEmpty() && !outOfTime(deadline)) {
                                // Example: if cityname is 深圳市 three times and 广州市 once, 深圳市 is
                                // chosen; here a city name, not an adcode, is sent as the city
                                // parameter.
                                String domCity = dominantCity(out);
                                if (domCity != null && domCity.length() > 0) {
                                    mergeAll(out, fetchTextPages(kw, TYPES_TRANSPORT, domCity, 1, deadline));
                                }
                            }
                            // 4) 结果很少 → 当前城市全类别再查 1 页
                            if (out.size() < MIN_TYPED_RESULTS && city != null && !outOfTime(deadline)) {
                                // A null types drops the category filter, so POIs of any type that
                                // match the keyword can come back; filterAndSort still prefers
                                // stations later.
                                mergeAll(out, fetchTextPages(kw, null, city, 1, deadline));
                            }
                            // 5) 完全没结果 → 关键字加上站点类后缀再试
                            if (out.isEmpty()) {
                                // Tries kw + "地铁站" first, then kw + "站", and stops at the first
                                // suffix that yields anything; each try first sleeps 400 ms to
                                // space out requests.
                                String[] variants = new String[]{"地铁站", "站"};
                                for (String suffix : variants) {
                                    if (outOfTime(deadline)) break;
                                    sleepQuiet(400);
                                    if (gcj != null) mergeAll(out, fetchAroundQuiet(kw + suffix, gcj));
                                    if (out.isEmpty() && city != null) mergeAll(out, fetchTextPages(kw + suffix, TYPES_TRANSPORT, city, 1, deadline));
                                    if (out.isEmpty() && city != null) mergeAll(out, fetchTextPages(kw + suffix, null, city, 1, deadline));
                                    if (!out.isEmpty()) break;
                                }
                            }
                            // 6) 仍完全没结果 → 降级：不限城市文本搜索
                            if (out.isEmpty() && !outOfTime(deadline)) {
                                // Last resort: one page with neither a city nor a type filter,
                                // after a short pause from the previous request.
                                sleepQuiet(300);
                                mergeAll(out, fetchTextPages(kw, null, null, 1, deadline));
                            }
                            // On the keyed path, everything collected passes through
                            // filterAndSort, and unmatched[0] receives the count of items removed
                            // for a name mismatch.
                            out = filterAndSort(out, kw, unmatched);
                        }
                    }
                    // An empty result with no error gets a hint; the wording depends on whether
                    // candidates existed but were dropped for not containing the keyword.
                    if (error == null && out.isEmpty()) {
                        if (unmatched[0] > 0) {
                            error = "没有站名含「" + kw + "」的站点。\n\n"
                                  + "① 换成更完整的站名再试，例如「" + kw + "地铁站」「" + kw + "站」\n"
                                  + "② 或者改用「当前位置」/「地图选点」确定车站";
                        } else {
                            error = "没有找到「" + kw + "」相关站点。\n\n"
                                  + "① 可以带上城市名再试，例如「深圳" + kw + "」\n"
                                  + "② 地铁站建议带上「地铁站」三个字，例如「" + kw + "地铁站」\n"
                                  + "③ 或者改用「当前位置」/「地图选点」确定车站";
                        }
                    }
                } catch (ApiException e) {
                    // On the keyed path every helper catches its own exceptions, so an
                    // ApiException arrives here from the proxy request.
                    error = friendly(e);
                } catch (Exception e) {
                    error = "查询失败：" + e.getMessage();
                }
                // Copied into finals for the anonymous Runnable; after any caught exception, out
                // is still a non-null list, so the callback receives an empty list rather than
                // null.
                final List<Item> items = out;
                final String err = error;
                main.post(new Runnable() { @Override public void run() { cb.onResult(items, err); } });
            }
        }).start();
    }

    /**
     * Strictly greater, so a check made exactly at the deadline still counts as in time.
     */
    private static boolean outOfTime(long deadline) {
        return System.currentTimeMillis() > deadline;
    }

    /** 结果里出现最多的城市（用于定位失败时的城市兜底） */
    private static String dominantCity(List<Item> items) {
        if (items == null || items.isEmpty()) return null;
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Item it : items) {
            // Items without a cityname are skipped; among tied counts, whichever entry HashMap
            // iteration reaches first wins, so the winner of a tie is not fixed.
            if (it.city == null || it.city.length() == 0) continue;
            Integer c = counts.get(it.city);
            counts.put(it.city, c == null ? 1 : c + 1);
        }
        String best = null;
        int max = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() > max) { max = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    /** 当前位置（WGS84）：取最新的可用定位；都没有则回落到 RouteStore 记录的上次选点。 */
    private static double[] currentWgs(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // A value of 0,0 means "unknown", so a fix at exactly lat 0, lng 0 is treated as no
            // fix.
            double lat = 0, lng = 0;
            if (lm != null) {
                // 取所有可用 provider 里 getTime() 最新的一次
                Location best = null;
                // Each provider is queried in its own try, so an exception from one (for example,
                // without location permission) does not hide the other's fix.
                for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    try {
                        Location l = lm.getLastKnownLocation(p);
                        // The newer fix by getTime wins, whatever its accuracy.
                        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                    } catch (Exception ignored) {}
                }
                if (best != null) { lat = best.getLatitude(); lng = best.getLongitude(); }
            }
            if (lat == 0 && lng == 0) {
                // Used only when neither provider gave a fix; the pair is read in the same lat,
                // lng order.
                double[] pick = RouteStore.getLastPick(ctx);
                if (pick != null && (pick[0] != 0 || pick[1] != 0)) { lat = pick[0]; lng = pick[1]; }
            }
            if (lat == 0 && lng == 0) return null;
            return new double[]{lat, lng};
        } catch (Exception e) { return null; }
    }

    /** 是否与已有结果"同一个站"：同名 + 同类型(若都有) + 纬度贴近（<0.0005°≈50m 容差），抗坐标微抖动 */
    private static boolean containsSimilar(List<Item> list, Item it) {
        for (Item y : list) {
            // Names must match exactly, so "X站" and "X地铁站" remain separate items.
            if (y.name == null || it.name == null || !y.name.equals(it.name)) continue;
            // Typecodes only tell items apart when both are non-empty; an item with no typecode
            // can match a same-named item of any type.
            if (y.typecode != null && it.typecode != null && y.typecode.length() > 0 && it.typecode.length() > 0
                    && !y.typecode.equals(it.typecode)) continue;
            // Only latitude is compared; 0.0005° of latitude is about 55 m.
            if (Math.abs(y.lat - it.lat) < 0.0005) return true;
        }
        return false;
    }

    /**
     * 当前城市 adcode（逆地理编码，按 30min 缓存）。命中缓存不发网络；过期/无效才查。
     */
    private static String resolveCity(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String cachedCity = sp.getString(KEY_CITY, null);
            long at = sp.getLong(KEY_CITY_AT, 0L);
            // A cached value is reused only if it is all digits and younger than CITY_TTL; an
            // expired one stays in cachedCity as a fallback for when no position is available.
            if (cachedCity != null && isNumeric(cachedCity)
                    && System.currentTimeMillis() - at < CITY_TTL) {
                return cachedCity;   // 缓存命中：完全不发网络
            }
            // Non-numeric cached values are purged here, so they can never be returned.
            if (cachedCity != null && !isNumeric(cachedCity)) {
                cachedCity = null;
                sp.edit().remove(KEY_CITY).remove(KEY_CITY_AT).apply();
            }
            double[] wgs = currentWgs(ctx);
            if (wgs == null) return cachedCity;   // 拿不到坐标：用旧缓存（可能为 null）
            double[] gcj = Geo.wgs84ToGcj02(wgs[0], wgs[1]);
            // The location parameter is lng,lat, which is why gcj[1] goes first.
            JSONObject j = fetchJson(buildUrl("/v3/geocode/regeo", new String[][]{
                    {"output", "JSON"}, {"key", MapConfig.AMAP_KEY.trim()},
                    {"location", gcj[1] + "," + gcj[0]}}));
            JSONObject regeo = j.optJSONObject("regeocode");
            if (regeo != null) {
                JSONObject ac = regeo.optJSONObject("addressComponent");
                Object v = ac == null ? null : ac.opt("adcode");
                // Any non-string adcode value is treated as missing.
                String adcode = v instanceof String ? (String) v : "";
                // An invalid adcode clears the cache and returns null instead of the stale value,
                // unlike the no-position path above.
                if (adcode.length() <= 0 || !isNumeric(adcode)) {
                    if (cachedCity != null && cachedCity.length() > 0) {
                        sp.edit().remove(KEY_CITY).remove(KEY_CITY_AT).apply();
                    }
                    return null;
                }
                // The timestamp is written only on a successful lookup, so failures never extend
                // the cache's lifetime.
                sp.edit().putString(KEY_CITY, adcode).putLong(KEY_CITY_AT, System.currentTimeMillis()).apply();
                return adcode;
            }
        } catch (Exception ignored) {}
        // Reached when regeocode is absent or on any exception, including an ApiException thrown
        // by fetchJson.
        return null;
    }

    /**
     * Null or empty is not numeric; only ASCII '0' to '9' qualify, so signs, spaces or full-width
     * digits fail.
     */
    private static boolean isNumeric(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') return false;
        }
        return true;
    }

    /** 只接受数字城市编码，其它值一律视为无城市。 */
    private static String sanitizeCity(String value) {
        return isNumeric(value) ? value : null;
    }

    private static void sleepQuiet(long ms) {
        // Restores the interrupt flag so the thread's interruption is not lost; the sleep just
        // ends early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** 单次请求，遇限流(QPS)再等 1.5s 重试 1 次，其余错误不重试。 */
    private static List<Item> fetchWithRetry(String url) throws Exception {
        // At most two requests; whatever the second attempt throws propagates to the caller.
        try {
            return fetch(url);
        } catch (ApiException e) {
            if (!e.isRateLimited()) throw e;   // 非限流错误不重试
            sleepQuiet(1500);
            return fetch(url);
        }
    }

    /** 文本搜索翻页（预算内最多 maxPages 页）；任一页失败则返回已得结果并停止翻页，不抛异常。 */
    private static List<Item> fetchTextPages(String kw, String types, String city, int maxPages, long deadline) {
        List<Item> acc = new ArrayList<Item>();
        for (int p = 1; p <= maxPages; p++) {
            // The deadline counts only once something has been collected, so the first page is
            // always tried even after the budget is spent.
            if (outOfTime(deadline) && !acc.isEmpty()) break;
            List<Item> page;
            try {
                page = fetchWithRetry(buildUrl("/v3/place/text", amapParams(kw, types, city, p)));
            } catch (Exception e) {
                break;   // 已拿到的结果保留
            }
            // An empty page ends paging, and later pages are not requested.
            if (page.isEmpty()) break;
            mergeAll(acc, page);
        }
        return acc;
    }

    /** 周边搜索（半径 20km、按距离排序）；失败返回空，不抛异常。 */
    private static List<Item> fetchAroundQuiet(String kw, double[] gcj) {
        try {
            // gcj holds lat, lng, so the two are swapped here to pass lng first and lat second.
            return fetchWithRetry(buildUrl("/v3/place/around", amapAroundParams(kw, TYPES_TRANSPORT, gcj[1], gcj[0])));
        } catch (Exception e) {
            return new ArrayList<Item>();
        }
    }

    /**
     * Deduplicates against acc as it grows, so duplicates inside add are dropped too, and the
     * first occurrence keeps its place.
     */
    private static void mergeAll(List<Item> acc, List<Item> add) {
        if (add == null) return;
        for (Item x : add) {
            if (!containsSimilar(acc, x)) acc.add(x);
        }
    }

    /** 发请求并校验 status；非成功状态抛出带 infocode 的 ApiException。 */
    private static JSONObject fetchJson(String url) throws Exception {
        // Both timeouts are 8 s; the body is read as UTF-8 and its lines are joined without
        // separators before JSON parsing.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("GET");
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONObject root = new JSONObject(sb.toString());
            // Any status other than the string "1", including a missing field (optString gives
            // ""), counts as failure.
            if (!"1".equals(root.optString("status"))) {
                throw new ApiException(root.optString("info", "未知错误"), root.optString("infocode", ""));
            }
            return root;
        } finally {
            // disconnect runs in finally, so it also happens when reading or parsing throws.
            c.disconnect();
        }
    }

    /** 把 AMap 错误映射为给用户看的友好文案。 */
    private static String friendly(ApiException e) {
        // The rate-limit check comes before the specific codes; any unlisted code shows the API's
        // own info text.
        if (e.isRateLimited()) return "查询太频繁，请等几秒再试。";
        if ("10003".equals(e.infocode)) return "今日查询额度已用完，明天再试。";
        if ("10001".equals(e.infocode) || "10002".equals(e.infocode)) return "地图服务 Key 无效或已过期。";
        if ("10009".equals(e.infocode)) return "地图 Key 类型不匹配（需「Web 服务」类型）。";
        return "地图接口返回错误：" + e.getMessage();
    }

    private static String buildUrl(String path, String[][] kv) throws Exception {
        // Each value is URL-encoded as UTF-8, with null sent as empty; keys are appended as they
        // are.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvomex.amap.host", AMAP_HOST)).append(path).append('?');
        for (int i = 0; i < kv.length; i++) {
            if (i > 0) sb.append('&');
            sb.append(kv[i][0]).append('=')
              .append(URLEncoder.encode(kv[i][1] == null ? "" : kv[i][1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Convenience overload that requests page 1.
     */
    private static String[][] amapParams(String kw, String types, String city) {
        return amapParams(kw, types, city, 1);
    }

    /**
     * 20 results per page; city is added only when non-empty and types only when non-null, so a
     * null types means no category filter and no city means a nationwide search.
     */
    private static String[][] amapParams(String kw, String types, String city, int page) {
        List<String[]> p = new ArrayList<String[]>();
        p.add(new String[]{"output", "JSON"});
        p.add(new String[]{"offset", "20"});
        p.add(new String[]{"page", String.valueOf(page)});
        p.add(new String[]{"extensions", "base"});
        p.add(new String[]{"key", MapConfig.AMAP_KEY.trim()});
        p.add(new String[]{"keywords", kw});
        // city 为城市编码（当前城市，坐标逆地理获得）
        if (city != null && city.length() > 0) {
            p.add(new String[]{"city", city});
        }
        if (types != null) p.add(new String[]{"types", types});
        return p.toArray(new String[p.size()][]);
    }

    /** 周边搜索参数：中心点（GCJ-02 经,纬）+ 半径 + 按距离排序。 */
    private static String[][] amapAroundParams(String kw, String types, double centerLng, double centerLat) {
        List<String[]> p = new ArrayList<String[]>();
        p.add(new String[]{"output", "JSON"});
        // A single page of up to 50 nearby results within 20 km, sorted by distance.
        p.add(new String[]{"offset", "50"});
        p.add(new String[]{"page", "1"});
        p.add(new String[]{"extensions", "base"});
        p.add(new String[]{"key", MapConfig.AMAP_KEY.trim()});
        p.add(new String[]{"keywords", kw});
        p.add(new String[]{"location", centerLng + "," + centerLat});   // AMap 要求 经度,纬度
        p.add(new String[]{"radius", "20000"});
        p.add(new String[]{"sortrule", "distance"});
        if (types != null) p.add(new String[]{"types", types});
        return p.toArray(new String[p.size()][]);
    }

    /**
     * Each POI with a parseable "lng,lat" location becomes an Item; an entry with a missing
     * location, no comma or non-numeric parts is skipped instead of failing the whole response.
     */
    private static List<Item> fetch(String url) throws Exception {
        JSONObject root = fetchJson(url);
        List<Item> out = new ArrayList<Item>();
        JSONArray pois = root.optJSONArray("pois");
        if (pois == null) return out;
        for (int i = 0; i < pois.length(); i++) {
            JSONObject o = pois.optJSONObject(i);
            if (o == null) continue;
            String loc = o.optString("location", "");
            if (loc.length() == 0 || loc.indexOf(',') < 0) continue;
            String[] xy = loc.split(",");
            double gcjLng, gcjLat;
            try { gcjLng = Double.parseDouble(xy[0]); gcjLat = Double.parseDouble(xy[1]); }
            catch (Exception e) { continue; }
            // Called with lat first, lng second; the result is read as lat at [0] and lng at [1].
            double[] wgs = Geo.gcj02ToWgs84(gcjLat, gcjLng);
            Item it = new Item();
            it.name = o.optString("name", "");
            it.address = o.optString("address", "");
            it.city = o.optString("cityname", "");
            it.district = o.optString("adname", "");
            it.type = o.optString("type", "");
            it.typecode = o.optString("typecode", "");
            // A missing or unparseable distance leaves -1, which both display and the sort treat
            // as unknown.
            try { String d = o.optString("distance", ""); if (d.length() > 0) it.distance = Integer.parseInt(d.trim()); }
            catch (Exception ignore) { }
            it.lat = wgs[0];
            it.lng = wgs[1];
            out.add(it);
        }
        return out;
    }

    /**
     * 站名匹配过滤 + 排序：AMap 文本搜索是「全文检索」，会混入只是地址等含该词的非站点 POI。
     * 这里先优先保留站点类（无站点类则全留），再收窄为「站名包含关键词」的条目并标记 nameMatched。
     * unmatchedOut 输出被过滤掉的站名不含关键词的条数。
     * 排序：① 类型权重（地铁站>火车站>公交站）
     *       ② 双方都有距离则按距离升序、否则按站名（中文排序规则）升序。
     */
    private static List<Item> filterAndSort(List<Item> items, String kw, int[] unmatchedOut) {
        // Reset first, so the caller sees 0 on the early empty return.
        if (unmatchedOut != null && unmatchedOut.length > 0) unmatchedOut[0] = 0;
        if (items == null || items.isEmpty()) return new ArrayList<Item>();
        List<Item> stations = new ArrayList<Item>();
        for (Item it : items) if (it.isStation()) stations.add(it);
        // If any item has a station typecode, all non-station items, entrances included, are
        // dropped; everything is kept only when none has one.
        if (stations.isEmpty()) stations = new ArrayList<Item>(items);   // 没站点类就全留
        final String k = kw == null ? "" : kw.trim();
        List<Item> matched = new ArrayList<Item>();
        int unmatched = 0;
        for (Item it : stations) {
            // An item that fails the name test is counted and left out, and only matched is
            // returned.
            if (k.length() == 0 || nameContains(it.name, k)) { it.nameMatched = true; matched.add(it); }
            else { it.nameMatched = false; unmatched++; }
        }
        if (unmatchedOut != null && unmatchedOut.length > 0) unmatchedOut[0] = unmatched;
        // The Locale.CHINA collator orders names by Chinese collation rules rather than by raw
        // character codes.
        final Collator coll = Collator.getInstance(Locale.CHINA);
        Collections.sort(matched, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                int ra = a.rank(), rb = b.rank();
                if (ra != rb) return ra < rb ? -1 : 1;       // 类型加权：地铁 > 火车 > 公交
                boolean ha = a.distance >= 0, hb = b.distance >= 0;
                // Example: two metro stations at 300 m and 1200 m put 300 first; if either
                // distance is -1, names decide.
                if (ha && hb && a.distance != b.distance) return a.distance < b.distance ? -1 : 1;
                String na = a.name == null ? "" : a.name, nb = b.name == null ? "" : b.name;
                return coll.compare(na, nb);                 // 同类同距 → 站名
            }
        });
        return matched;
    }

    /** 站名是否与用户输入「一致」：站名包含关键词，或包含去掉「站/地铁站」等后缀后的核心词。 */
    private static boolean nameContains(String name, String kw) {
        if (name == null || name.length() == 0) return false;
        // Example: kw "深圳北站" has core "深圳北", so the name "深圳北地铁站" matches through the core even
        // though it lacks "深圳北站".
        if (name.contains(kw)) return true;
        String core = coreKeyword(kw);
        return core.length() > 0 && !core.equals(kw) && name.contains(core);
    }

    /** 去掉常见站点类后缀得到核心词（如「深圳北站」→「深圳北」），用于放宽匹配。 */
    private static String coreKeyword(String s) {
        String t = s == null ? "" : s.trim();
        String[] suf = {"地铁站", "公交站", "火车站", "轻轨站", "站"};
        for (String x : suf) {
            // Suffixes are tried longest first, so "地铁站" is removed whole rather than just "站"; a
            // keyword equal to a suffix, such as "站", stays whole because its length must exceed
            // the suffix's.
            if (t.length() > x.length() && t.endsWith(x)) return t.substring(0, t.length() - x.length());
        }
        return t;
    }
}
