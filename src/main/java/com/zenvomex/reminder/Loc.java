/*
 * Fetches a single location and hands it to a callback. It checks permission, then takes the
 * newest last-known fix across enabled providers and returns it at once if it is under five
 * minutes old. Otherwise one listener is registered for both GPS and network along with a 30 s
 * timer. A shared done flag lets whichever of the listener or the timer fires first deliver the
 * result and unregister, and the later one does nothing. The callback receives null when there is
 * no manager, no permission, or no fix within 30 s and no last-known fix.
 */
package com.zenvomex.reminder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * 一次性定位：5 分钟内的最后已知位置直接使用；否则同时注册 GPS 与网络定位，
 * 取最先回来的一个，30 秒内都没有则回调最后已知位置。
 */
public class Loc {

    public interface Callback { void onLocation(android.location.Location loc); }

    /** 回调可能为 null（没权限 / 没有任何定位），调用方自行兜底。 */
    public static void requestOnce(Context c, Callback cb) {
        final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        final Handler h = new Handler(Looper.getMainLooper());
        // In these early exits, null is delivered synchronously on the calling thread.
        if (lm == null) { cb.onLocation(null); return; }
        boolean fine = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) { cb.onLocation(null); return; }

        // 最后已知位置：5 分钟内的直接用，否则作为兜底
        android.location.Location last = null;
        try {
            for (String p : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(p);
                // Null entries are skipped, and the newest fix by getTime wins across all enabled
                // providers.
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            }
        } catch (Exception e) { TrackLog.log(c, "定位", "读取最后已知位置失败：" + e.getClass().getSimpleName()); }
        final android.location.Location fallback = last;
        // A fix 4 minutes old is returned immediately; one 6 minutes old is kept only as the
        // fallback.
        if (fallback != null && System.currentTimeMillis() - fallback.getTime() < 5 * 60_000L) {
            cb.onLocation(fallback); return;
        }

        // 并行注册 GPS + 网络定位的更新，谁先回来用谁
        final boolean[] done = {false};
        // Both slots hold the same listener li, and removeUpdates on it stops both the GPS and the
        // network updates.
        final LocationListener[] holders = new LocationListener[2];
        final LocationListener li = new LocationListener() {
            @Override public void onLocationChanged(android.location.Location l) {
                if (done[0]) return; done[0] = true;
                try { for (LocationListener o : holders) if (o != null) lm.removeUpdates(o); }
                catch (Exception ignored) {}
                cb.onLocation(l != null ? l : fallback);
            }
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
        };
        // If one provider fails to register, the other can still answer. If both fail, only the
        // timer delivers the fallback.
        try { holders[0] = li; lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, li, Looper.getMainLooper()); }
        catch (Exception e) { TrackLog.log(c, "定位", "注册 GPS 监听失败：" + e.getClass().getSimpleName()); }
        try { holders[1] = li; lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, li, Looper.getMainLooper()); }
        catch (Exception e) { TrackLog.log(c, "定位", "注册网络定位监听失败：" + e.getClass().getSimpleName()); }
        // 30 秒内仍无定位则用兜底位置
        h.postDelayed(new Runnable() { @Override public void run() {
            if (done[0]) return; done[0] = true;
            try { for (LocationListener o : holders) if (o != null) lm.removeUpdates(o); } catch (Exception ignored) {}
            cb.onLocation(fallback);
        }}, 30_000L);
    }
}
