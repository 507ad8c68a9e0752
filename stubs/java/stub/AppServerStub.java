/*
 * Starts one loopback HTTP server per class loader on a free port and stores its base URL in the
 * zenvomex.api system property. The server returns stubs/data/version.json, with versionCode
 * replaced whenever that field is set, and streams the APK file from the same folder. It appends
 * POSTed log lines to a temp-directory file per device, which logFile names.
 */
package stub;

// 代替应用自家服务器（Api.bases()）：更新检查 /api/zenvomex/version、APK 下载、日志上传 /api/zenvomex/log。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServerStub {
    private static final File DATA = new File(System.getProperty("user.dir"), "stubs/data");
    private static final File LOGS = new File(System.getProperty("java.io.tmpdir"), "zenvomex-logs");
    /** 不为 null 时代替 version.json 里的 versionCode。 */
    public static volatile Integer versionCode;
    private static String base;

    /** 启动（每个类加载器一次），把 zenvomex.api 指向它并返回基地址。 */
    public static synchronized String start() throws IOException {
        if (base == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/api/zenvomex/version", AppServerStub::version);
            s.createContext("/download/zenvomex.apk", ex -> {
                File apk = new File(DATA, "zenvomex.apk");
                ex.sendResponseHeaders(200, apk.length());
                try (OutputStream os = ex.getResponseBody()) { Files.copy(apk.toPath(), os); }
            });
            s.createContext("/api/zenvomex/log", AppServerStub::log);
            s.start();
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        }
        System.setProperty("zenvomex.api", base);
        return base;
    }

    /** 收到的某设备日志行所在文件。 */
    public static File logFile(String deviceId) {
        return new File(LOGS, deviceId.replaceAll("[^\\w-]", "_") + ".log");
    }

    private static void version(HttpExchange ex) throws IOException {
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(DATA, "version.json").toPath()), StandardCharsets.UTF_8));
            if (versionCode != null) o.put("versionCode", versionCode.intValue());
            send(ex, 200, o.toString());
        } catch (Exception e) {
            send(ex, 500, "{}");
        }
    }

    private static void log(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "{}"); return; }
        JSONArray lines;
        String id;
        try {
            JSONObject o = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            id = o.getString("deviceId");
            lines = o.getJSONArray("lines");
            if (id.isEmpty() || !"zenvomex".equals(o.getString("app"))) throw new IllegalArgumentException();
        } catch (Exception e) {
            send(ex, 400, "{\"ok\":false}");
            return;
        }
        synchronized (AppServerStub.class) {
            LOGS.mkdirs();
            try (FileOutputStream out = new FileOutputStream(logFile(id), true)) {
                for (int i = 0; i < lines.length(); i++) out.write((lines.optString(i) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        send(ex, 200, "{\"ok\":true,\"received\":" + lines.length() + "}");
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
