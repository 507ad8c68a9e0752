/*
 * Checks a server for a newer app build and installs it when the user asks. check fetches version
 * JSON on a background thread from the first base in Api.bases() that answers 200. Back on the
 * main thread it compares that versionCode with the installed one and shows a dialog. Accepting
 * checks the install-unknown-apps permission, downloads the APK into the app's external files
 * directory behind a progress dialog, and hands it to the system installer through a FileProvider
 * URI. Network work runs on new threads, and dialog and toast updates are posted back to the main
 * looper.
 */
package com.zenvomex.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker {
    /**
     * The file name is fixed, so each download overwrites the previous one.
     */
    private static final String APK_NAME = "zenvomex-update.apk";

    /**
     * manual decides whether the failure and up-to-date toasts appear; automatic checks stay
     * silent unless an update exists.
     */
    public static void check(final Activity act, final boolean manual) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final JSONObject info = fetchVersion();
                main.post(new Runnable() {
                    public void run() {
                        if (info == null) {
                            if (manual) toast(act, "检查更新失败：网络不可用或服务器无响应");
                            return;
                        }
                        // A missing versionCode reads as 0. Example: remote 12 and local 11 open
                        // the dialog, while an equal or lower code only toasts when manual.
                        int remote = info.optInt("versionCode", 0);
                        String ver = info.optString("version", "");
                        int local = AppInfo.versionCode(act);
                        if (remote > local) {
                            showDialog(act, info, ver);
                        } else if (manual) {
                            toast(act, "已是最新版本 v" + AppInfo.versionName(act));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the parsed body of the first base that answers 200 with valid JSON; non-200 codes,
     * network errors and bad JSON move on to the next base, and null means all failed.
     */
    private static JSONObject fetchVersion() {
        for (String base : Api.bases()) {
            HttpURLConnection c = null;
            try {
                URL url = new URL(base + "/api/zenvomex/version");
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                int code = c.getResponseCode();
                if (code != 200) continue;
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                return new JSONObject(sb.toString());
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return null;
    }

    private static void showDialog(final Activity act, final JSONObject info, String ver) {
        long size = info.optLong("size", 0);
        String log = info.optString("updateLog", "");
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本：v").append(AppInfo.versionName(act));
        msg.append("\n最新版本：v").append(ver);
        // size is in bytes, so 5242880 shows as 5.0 MB; a missing or zero size leaves this part
        // out.
        if (size > 0) msg.append("（").append(String.format("%.1f", size / (1024.0 * 1024.0))).append(" MB）");
        if (log.length() > 0) msg.append("\n\n更新内容：\n").append(log);

        new AlertDialog.Builder(act)
                .setTitle("发现新版本 v" + ver)
                .setMessage(msg.toString())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        startUpdate(act, info);
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private static void startUpdate(final Activity act, final JSONObject info) {
        try {
            // canRequestPackageInstalls needs API 26 or later; if the call throws, the exception
            // is ignored and the download goes ahead.
            if (!act.getPackageManager().canRequestPackageInstalls()) {
                toast(act, "请先允许本应用安装未知来源应用");
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName()));
                // The download does not resume after the settings screen; the user has to tap
                // update again.
                act.startActivity(i);
                return;
            }
        } catch (Exception ignored) {
        }
        // The path is appended to each base in turn; a default path is used when the JSON has no
        // downloadUrl.
        String path = info.optString("downloadUrl", "/download/zenvomex.apk");
        download(act, path);
    }

    private static void download(final Activity act, final String path) {
        // The dialog cannot be cancelled, so it stays up until the worker posts the final result.
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("正在下载更新");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                File out = null;
                String err = null;
                for (String base : Api.bases()) {
                    HttpURLConnection c = null;
                    try {
                        URL url = new URL(base + path);
                        c = (HttpURLConnection) url.openConnection();
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(30000);
                        c.setRequestMethod("GET");
                        int code = c.getResponseCode();
                        if (code != 200) continue;
                        int total = c.getContentLength();
                        // The update folder is created under the external files dir if it is
                        // missing.
                        File dir = new File(act.getExternalFilesDir(null), "update");
                        if (!dir.exists()) dir.mkdirs();
                        out = new File(dir, APK_NAME);
                        InputStream in = c.getInputStream();
                        FileOutputStream fos = new FileOutputStream(out);
                        byte[] buf = new byte[16384];
                        long done = 0;
                        int n;
                        // A read returning 0 or -1 ends the copy.
                        while ((n = in.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Example: 8 MiB done of 16 MiB total gives 50; done is a long, so
                                // done * 100 does not overflow. An unknown length (-1) skips
                                // progress updates.
                                final int pct = (int) (done * 100 / total);
                                main.post(new Runnable() {
                                    public void run() {
                                        if (pd.isShowing()) pd.setProgress(pct);
                                    }
                                });
                            }
                        }
                        fos.flush();
                        fos.close();
                        in.close();
                        // A finished download clears any error from an earlier base and stops
                        // trying the others.
                        err = null;
                        break;
                    } catch (Exception e) {
                        // The message is kept for the failure toast, and out is reset so a partly
                        // written file is not installed.
                        err = e.getMessage();
                        out = null;
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
                final File apk = out;
                final String errMsg = err;
                main.post(new Runnable() {
                    public void run() {
                        if (pd.isShowing()) pd.dismiss();
                        // This also rejects a missing or empty file, such as one from a 200
                        // response with no body.
                        if (apk == null || !apk.exists() || apk.length() == 0) {
                            toast(act, "下载失败" + (errMsg == null ? "" : "：" + errMsg));
                            return;
                        }
                        install(act, apk);
                    }
                });
            }
        }).start();
    }

    private static void install(Activity act, File apk) {
        try {
            // The authority must match a FileProvider declared under this package name plus
            // ".fileprovider"; otherwise getUriForFile throws and a toast shows the error.
            Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (Exception e) {
            toast(act, "无法调起安装程序：" + e.getMessage());
        }
    }

    /**
     * Must run on the main thread; every caller here does so from a posted runnable or a dialog
     * callback.
     */
    private static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }
}
