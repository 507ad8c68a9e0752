/*
 * Keeps an append-only text log in the app's private files directory and sends its unsent tail to
 * a server. log appends timestamped lines and, past about 96 KiB, rewrites the file to its newest
 * 200 lines; read and clear inspect or wipe it. uploadNow reads the bytes after a stored offset
 * and sends the complete lines as JSON to the first base from Api.bases() that answers 200. It
 * then saves the new offset and a status in shared preferences, and maybeUpload runs it on a new
 * thread, rate-limited by the last success time. File access shares the TrackLog class lock, and
 * both trimming and clear adjust the offset so it keeps pointing at the first unsent byte.
 */
package com.zenvomex.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local debug log kept in the app's files dir, with optional upload of new lines to the server. */
public class TrackLog {
    private static final String FILE_NAME = "monitor.log";
    /**
     * Only half of this is used: trimming keeps the newest MAX_LINES / 2 = 200 lines.
     */
    private static final int MAX_LINES = 400;
    /**
     * SimpleDateFormat is not thread-safe; it is only formatted inside the synchronized log
     * method, so calls never overlap.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);

    /** Appends one line. Never throws. Trims the file when it grows too large. */
    public static synchronized void log(Context ctx, String tag, String message) {
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            // Trimming starts once the file passes 96 KiB (98304 bytes), and happens before the
            // new line is appended.
            if (f.exists() && f.length() > 96 * 1024) {
                long before = f.length();
                List<String> all = read(ctx, MAX_LINES / 2);
                write(ctx, all);
                SharedPreferences sp = ctx.getSharedPreferences(UPLOAD_PREF, 0);   // 上传位置随砍掉的开头前移
                // Example: a file of 100000 bytes trimmed to 20000 moves an offset of 90000 back
                // to 10000, and an offset inside the removed part clamps to 0.
                sp.edit().putLong("offset", Math.max(0L, sp.getLong("offset", 0L) - (before - f.length()))).apply();
            }
            // Append mode; each entry is one UTF-8 line holding the month-day time, the bracketed
            // tag and the message.
            FileOutputStream out = new FileOutputStream(f, true);
            String line = FMT.format(new Date()) + " [" + tag + "] " + message + "\n";
            out.write(line.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // logging must never break anything
        }
    }

    /**
     * Returns the newest max lines, oldest first, or all lines when there are fewer; an empty list
     * when the file is absent, and only the lines read so far if reading fails.
     */
    public static synchronized List<String> read(Context ctx, int max) {
        List<String> lines = new ArrayList<String>();
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            if (!f.exists()) return lines;
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) lines.add(line);
            br.close();
        } catch (Exception ignored) {
        }
        // The tail is copied into a new list, so the result does not depend on the full list
        // through subList.
        if (lines.size() > max) {
            lines = new ArrayList<String>(lines.subList(lines.size() - max, lines.size()));
        }
        return lines;
    }

    /**
     * Holds the class lock, so deletion cannot interleave with an append or with uploadNow's byte
     * read.
     */
    public static synchronized void clear(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            if (f.exists()) f.delete();
            ctx.getSharedPreferences(UPLOAD_PREF, 0).edit().remove("offset").apply();  // 新日志从头上传
        } catch (Exception ignored) {
        }
    }

    // ---- upload to server ----
    private static final String UPLOAD_PREF = "zenvomex_log_upload";
    /**
     * Appended to each base returned by Api.bases().
     */
    private static final String UPLOAD_PATH = "/api/zenvomex/log";
    private static final int UPLOAD_MAX_LINES = 400;
    /**
     * At most 200 KiB of new bytes are read per upload; any unsent bytes before that window are
     * skipped.
     */
    private static final int UPLOAD_MAX_BYTES = 200 * 1024;
    /**
     * Set while uploadNow runs; compareAndSet lets only one caller in, and the finally block
     * clears it.
     */
    private static final AtomicBoolean UPLOADING = new AtomicBoolean(false);

    /**
     * Time in ms of the last successful upload, 0 if none; only a 200 response writes it.
     */
    public static long lastUploadAt(Context ctx) {
        try { return ctx.getSharedPreferences(UPLOAD_PREF, 0).getLong("lastAt", 0L); }
        catch (Exception e) { return 0L; }
    }

    /**
     * Status text written by every uploadNow outcome except the busy case; empty before the first
     * attempt.
     */
    public static String lastUploadInfo(Context ctx) {
        try { return ctx.getSharedPreferences(UPLOAD_PREF, 0).getString("lastInfo", ""); }
        catch (Exception e) { return ""; }
    }

    /** Upload in background if at least minIntervalMs passed since last upload. Returns immediately. */
    public static void maybeUpload(final Context ctx, final String reason, long minIntervalMs) {
        try {
            // Failures never set lastAt, so a failed attempt does not delay the next one.
            if (System.currentTimeMillis() - lastUploadAt(ctx) < minIntervalMs) return;
        } catch (Exception ignored) {
        }
        // The thread holds the application context when available rather than the caller's
        // context.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // The status string uploadNow returns is dropped here; it stays readable later through
        // lastUploadInfo.
        new Thread(new Runnable() {
            public void run() {
                uploadNow(app, reason);
            }
        }).start();
    }

    /** Uploads unsent new lines synchronously and returns a status String.
     *  Only one upload runs at a time; at most the last 400 new lines are sent. */
    public static String uploadNow(Context ctx, String reason) {
        // A second concurrent caller gets a busy message at once and does not wait.
        if (!UPLOADING.compareAndSet(false, true)) return "正在上传中，请稍后";
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            if (!f.exists()) {
                remember(ctx, "没有本地日志可上传");
                return "没有本地日志可上传";
            }
            SharedPreferences sp = ctx.getSharedPreferences(UPLOAD_PREF, 0);
            long offset = sp.getLong("offset", 0L);
            long len = f.length();
            if (len < offset) offset = 0L;  // log was trimmed (clear() resets the offset itself)
            // Fewer than 8 new bytes count as nothing new.
            if (len - offset < 8) {
                remember(ctx, "日志没有新增内容");
                return "日志没有新增内容";
            }
            // read at most UPLOAD_MAX_BYTES of new data
            int start = (int) offset;
            // Example: len 300000 and offset 0 give start 300000 - 204800 = 95200, so only the
            // newest 200 KiB are read.
            if (len - start > UPLOAD_MAX_BYTES) start = (int) (len - UPLOAD_MAX_BYTES);
            final byte[] bytes;
            // The read holds the class lock, so log cannot append to or trim the file while the
            // bytes are copied.
            synchronized (TrackLog.class) {
                bytes = new byte[(int) (len - start)];
                readBytes(f, start, bytes);
            }
            String block = new String(bytes, "UTF-8");
            // only send COMPLETE lines; hold back a trailing partial line for the next sweep
            int cut = block.lastIndexOf('\n');
            String complete = cut >= 0 ? block.substring(0, cut) : "";
            // Example: a block "a\nbc\nde" gives cut 4, complete "a\nbc" and newOffset start + 5,
            // so "de" waits for the next upload.
            long newOffset = start + (cut >= 0 ? complete.getBytes("UTF-8").length + 1 : 0);

            List<String> lines = new ArrayList<String>();
            if (complete.length() > 0) {
                // Blank lines are dropped, but the offset still moves past them.
                for (String l : complete.split("\n")) { if (l.length() > 0) lines.add(l); }
            }
            // Only the newest 400 lines are sent, yet newOffset covers all complete lines, so the
            // older ones are not sent later either.
            if (lines.size() > UPLOAD_MAX_LINES) {
                lines = new ArrayList<String>(lines.subList(lines.size() - UPLOAD_MAX_LINES, lines.size()));
            }
            if (lines.isEmpty()) {
                remember(ctx, "日志没有新增内容");
                return "日志没有新增内容";
            }
            String body = buildUploadBody(ctx, reason, lines);

            // Bases are tried in order; a non-200 code or an exception moves on to the next one,
            // and the first 200 ends the upload.
            for (String base : Api.bases()) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(base + UPLOAD_PATH).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        synchronized (TrackLog.class) {  // 本条记录不算新增，除非后面还有未发的内容
                            long before = f.length();
                            log(ctx, "上传", "日志已上传到服务器：" + lines.size() + " 行（原因=" + reason + "）");
                            // log re-enters the same class lock. Comparing the length before that
                            // write with newOffset tells whether the sent block reached the end of
                            // the file.
                            if (before == newOffset) newOffset = f.length();
                        }
                        // Offset, time and status are saved only after a 200, so a failed attempt
                        // resends the same bytes next time.
                        sp.edit().putLong("offset", newOffset)
                                  .putLong("lastAt", System.currentTimeMillis())
                                  .putString("lastInfo", "已上传 " + lines.size() + " 行")
                                  .apply();
                        return "已上传 " + lines.size() + " 行";
                    }
                } catch (Exception e) {
                    // try next base
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            // Reached when every base failed; offset and lastAt stay unchanged.
            remember(ctx, "上传失败（网络或服务器不可用）");
            return "上传失败（网络或服务器不可用）";
        } catch (Exception e) {
            remember(ctx, "上传异常：" + e.getClass().getSimpleName());
            return "上传异常：" + e.getClass().getSimpleName();
        } finally {
            // Runs on every return path, including the early ones, so a later call can upload
            // again.
            UPLOADING.set(false);
        }
    }

    /** Read exactly buf.length bytes from file starting at offset (handles short reads). */
    private static void readBytes(File f, int offset, byte[] buf) {
        // If the file ends early or an error occurs, the rest of buf keeps its prior content,
        // which is zeros for the new array uploadNow passes.
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            long skipped = 0;
            while (skipped < offset) {
                long s = in.skip(offset - skipped);
                // skip may return 0, so the loop stops instead of spinning.
                if (s <= 0) break;
                skipped += s;
            }
            int pos = 0;
            while (pos < buf.length) {
                int n = in.read(buf, pos, buf.length - pos);
                if (n < 0) break;
                pos += n;
            }
        } catch (Exception ignored) {
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Records only lastInfo, not lastAt, so failures never count toward maybeUpload's interval.
     */
    private static void remember(Context ctx, String info) {
        try { ctx.getSharedPreferences(UPLOAD_PREF, 0).edit().putString("lastInfo", info).apply(); }
        catch (Exception ignored) {}
    }

    /**
     * Wraps the lines with device and app details in one JSON object; any failure yields "{}".
     */
    private static String buildUploadBody(Context ctx, String reason, List<String> lines) {
        try {
            JSONObject o = new JSONObject();
            o.put("deviceId", AppInfo.deviceId(ctx));
            o.put("app", "zenvomex");
            o.put("reason", reason == null ? "" : reason);
            o.put("appVersion", AppInfo.versionName(ctx));
            o.put("versionCode", AppInfo.versionCode(ctx));
            // Build fields fall back to "unknown" when null.
            o.put("androidVersion", Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE);
            o.put("manufacturer", Build.MANUFACTURER == null ? "unknown" : Build.MANUFACTURER);
            o.put("model", Build.MODEL == null ? "unknown" : Build.MODEL);
            o.put("ts", System.currentTimeMillis());
            JSONArray arr = new JSONArray();
            for (String l : lines) arr.put(l);
            o.put("lines", arr);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Truncates the file and writes each line back with a trailing newline; its only caller is
     * log, which holds the class lock.
     */
    private static void write(Context ctx, List<String> lines) {
        try {
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE_NAME), false);
            for (String l : lines) out.write((l + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Exception ignored) {
        }
    }
}
