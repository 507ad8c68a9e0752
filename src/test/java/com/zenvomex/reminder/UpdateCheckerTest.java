/*
 * Drives the update check against the local app-server stub. With the served version file, a
 * dialog titled for v1.1 appears, and confirming it downloads the stub APK and starts an install
 * view through the FileProvider. With the version code forced to the installed one, a "latest
 * version" toast shows and no dialog appears. With the API pointed where no stub listens, a
 * failure toast shows. Results are polled through await because the checks run on background
 * threads.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private Activity act;

    @Before public void setUp() throws Exception {
        AppServerStub.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The override is a static field, so resetting it keeps a forced version code from leaking
     * into the next test.
     */
    @After public void tearDown() { AppServerStub.versionCode = null; }

    /** Idles the main looper until the value appears (background threads post to it). */
    static <T> T await(Supplier<T> s) throws InterruptedException {
        // This polls up to 200 rounds of 50 ms, about ten seconds. Each round idles the main
        // looper first so anything posted by background work has run before the value is read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test public void newerVersionDownloadsAndInstallsThroughFileProvider() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateChecker.check(act, true);
        AlertDialog d = (AlertDialog) await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("发现新版本 v1.1", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent i = await(() -> shadowOf(act).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content", i.getData().getScheme());
        assertEquals("com.zenvomex.reminder.fileprovider", i.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", i.getType());
        File apk = new File(act.getExternalFilesDir(null), "update/zenvomex-update.apk");
        // Matching the byte length of the served stubs/data file shows the whole APK landed at the
        // expected path.
        assertEquals(new File("stubs/data/zenvomex.apk").length(), apk.length());
    }

    @Test public void sameVersionAndNoServer() throws Exception {
        AppServerStub.versionCode = AppInfo.versionCode(act);
        UpdateChecker.check(act, true);
        assertTrue(await(ShadowToast::getTextOfLatestToast).startsWith("已是最新版本"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowToast.reset();
        // This replaces the stub address that setUp installed. Because setUp calls
        // AppServerStub.start again, the next test gets the stub back even though this property is
        // never cleared.
        System.setProperty("zenvomex.api", "http://127.0.0.1:9");
        UpdateChecker.check(act, true);
        assertTrue(await(ShadowToast::getTextOfLatestToast).startsWith("检查更新失败"));
    }
}
