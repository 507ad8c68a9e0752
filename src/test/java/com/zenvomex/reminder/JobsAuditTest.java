package com.zenvomex.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.SystemClock;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsAuditTest {
    static JobParameters params(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }
    @Test public void probe() {
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PROBE now=" + System.currentTimeMillis() + " elapsed=" + SystemClock.elapsedRealtime() + " tz=" + java.util.TimeZone.getDefault().getID());
        Route r = new Route(); r.destName = "西直门"; r.hasLocation = true; r.lat = 39.9; r.lng = 116.3;
        r.daysMask = Route.MASK_EVERYDAY;
        Calendar c = Calendar.getInstance(); c.add(Calendar.MINUTE, 70);
        r.arriveTime = Route.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Route.two(c.get(Calendar.MINUTE));
        RouteStore.upsert(app, r);
        KeepAliveJobService s = Robolectric.buildService(KeepAliveJobService.class).create().get();
        System.out.println("PROBE ret=" + s.onStartJob(params(4711)) + " fin=" + shadowOf(s).getIsJobFinished());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (Object a : shadowOf(am).getScheduledAlarms()) System.out.println("PROBE alarm " + a);
        System.out.println("PROBE started " + shadowOf(app).getNextStartedService());
        for (String l : TrackLog.read(app, 100)) System.out.println("PROBE log " + l);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(71));
        System.out.println("PROBE now=" + System.currentTimeMillis() + " elapsed=" + SystemClock.elapsedRealtime());
        s.onStartJob(params(4711));
        for (String l : TrackLog.read(app, 100)) System.out.println("PROBE log2 " + l);
    }
}
