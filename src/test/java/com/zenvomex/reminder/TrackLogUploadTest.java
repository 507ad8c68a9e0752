/*
 * Checks that log upload sends each complete line once. Two logged lines upload, and a repeat
 * upload reports nothing new. A third line followed by an unterminated fragment then uploads as
 * one line. The stub's per-device file ends with exactly those three lines.
 */
package com.zenvomex.reminder;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class TrackLogUploadTest {
    @Test public void uploadSendsOnlyNewCompleteLines() throws Exception {
        AppServerStub.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // The stub server appends the lines it receives to this per-device file, so the test reads
        // it to see what actually arrived.
        File got = AppServerStub.logFile(AppInfo.deviceId(ctx));
        TrackLog.log(ctx, "测试", "一");
        TrackLog.log(ctx, "测试", "二");
        assertEquals("已上传 2 行", TrackLog.uploadNow(ctx, "manual"));
        assertEquals("日志没有新增内容", TrackLog.uploadNow(ctx, "manual"));

        TrackLog.log(ctx, "测试", "三");
        // Append mode keeps the lines already logged, and no newline is written, so the expected
        // count of 1 shows the fragment is held back from upload.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "monitor.log"), true)) {
            out.write("半行".getBytes("UTF-8"));   // a line still being written
        }
        assertEquals("已上传 1 行", TrackLog.uploadNow(ctx, "manual"));
        List<String> lines = Files.readAllLines(got.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith("[测试] 一"));
        assertTrue(lines.get(1).endsWith("[测试] 二"));
        assertTrue(lines.get(2).endsWith("[测试] 三"));
    }
}
