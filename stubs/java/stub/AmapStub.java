package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 高德 Web 服务 API（restapi.amap.com 的 /v3/geocode/regeo、/v3/place/text、/v3/place/around）的替身，站点数据取自 stubs/data/stations.json。 */
public class AmapStub {
    private static final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    /** 在 127.0.0.1 的空闲端口启动，把 zenvomex.amap.host 指向它，返回其根地址。 */
    public static String start() throws IOException {
        if (rows.isEmpty()) load();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/v3/", AmapStub::handle);
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty("zenvomex.amap.host", base);
        return base;
    }

    /** 数据文件：从当前目录起逐级向上找 stubs/data/stations.json（Maven 在项目根目录跑测试）。 */
    private static void load() throws IOException {
        File f = null;
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null && (f == null || !f.isFile()); d = d.getParentFile())
            f = new File(d, "stubs/data/stations.json");
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Matcher o = Pattern.compile("\\{([^{}]*)\\}").matcher(text);
        while (o.find()) {
            Map<String, String> r = new HashMap<String, String>();
            Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(o.group(1));
            while (kv.find()) r.put(kv.group(1), kv.group(2));
            rows.add(r);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath(), body;
        try {
            // Any non-empty key is accepted here, whereas the real service checks the key against
            // a registered account and rejects unknown ones.
            if (q.getOrDefault("key", "").isEmpty()) body = error("INVALID_USER_KEY", "10001");
            else if (path.equals("/v3/geocode/regeo")) body = regeo(point(q.get("location")));
            else if (path.equals("/v3/place/text")) body = place(q, null);
            else if (path.equals("/v3/place/around")) body = place(q, point(q.get("location")));
            else body = error("INVALID_REQUEST", "20003");
        } catch (RuntimeException e) {
            body = error("INVALID_PARAMS", "20000");
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String error(String info, String infocode) {
        return "{\"status\":\"0\",\"info\":\"" + info + "\",\"infocode\":\"" + infocode + "\"}";
    }

    /** 逆地理：离该点最近的站所在城市的 adcode，与真服务一样放在 regeocode.addressComponent 里。 */
    private static String regeo(double[] at) {
        // The real reverse geocoder resolves the point's own administrative area and returns many
        // more address fields. This stub instead picks the nearest station in the data file and
        // returns only city, district and adcode.
        Map<String, String> best = null;
        for (Map<String, String> r : rows)
            if (best == null || meters(at, point(r.get("location"))) < meters(at, point(best.get("location")))) best = r;
        return "{\"status\":\"1\",\"regeocode\":{\"addressComponent\":{\"city\":\"" + best.get("cityname") + "\",\"district\":\""
                + best.get("adname") + "\",\"adcode\":\"" + best.get("adcode") + "\"}}}";
    }

    /** 关键字搜索（center 为 null）或周边搜索：全文匹配站名/地址，按类别前缀、城市或半径过滤，周边按距离排序，按 offset/page 分页。 */
    private static String place(Map<String, String> q, double[] center) {
        String kw = q.getOrDefault("keywords", ""), city = q.getOrDefault("city", "");
        String prefix = q.getOrDefault("types", "").replaceAll("(00)+$", "");
        int radius = Integer.parseInt(q.getOrDefault("radius", "5000"));
        List<Object[]> hits = new ArrayList<Object[]>();
        for (Map<String, String> r : rows) {
            if (!r.get("name").contains(kw) && !r.get("address").contains(kw)) continue;
            if (!r.get("typecode").startsWith(prefix)) continue;
            if (center == null && !city.isEmpty() && !city.equals(r.get("adcode")) && !city.equals(r.get("cityname"))) continue;
            long d = center == null ? -1 : Math.round(meters(center, point(r.get("location"))));
            if (d <= radius) hits.add(new Object[]{r, d});
        }
        if (center != null) hits.sort(Comparator.comparingLong(h -> (Long) h[1]));
        int offset = Integer.parseInt(q.getOrDefault("offset", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
        // Responses here carry only status and pois, without the count, info and infocode fields
        // the real service includes on success.
        StringBuilder sb = new StringBuilder("{\"status\":\"1\",\"pois\":[");
        for (int i = (page - 1) * offset; i < Math.min(hits.size(), page * offset); i++) {
            @SuppressWarnings("unchecked") Map<String, String> r = (Map<String, String>) hits.get(i)[0];
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append('{');
            for (String k : new String[]{"name", "type", "typecode", "address", "location", "cityname", "adname"})
                sb.append('"').append(k).append("\":\"").append(r.get(k)).append("\",");
            if (center != null) sb.append("\"distance\":\"").append(hits.get(i)[1]).append("\",");
            sb.setCharAt(sb.length() - 1, '}');
        }
        return sb.append("]}").toString();
    }

    /** "经度,纬度" → {lng, lat} */
    private static double[] point(String lngLat) {
        String[] p = lngLat.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    private static double meters(double[] a, double[] b) {
        double p1 = Math.toRadians(a[1]), p2 = Math.toRadians(b[1]), dl = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
