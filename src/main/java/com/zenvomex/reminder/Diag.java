package com.zenvomex.reminder;

import android.content.Context;

/** 诊断事件：带类别写进监控日志，随日志查看与上传。 */
public class Diag {
    public static void event(Context ctx, String kind, String text) {
        TrackLog.log(ctx, "诊断", kind + "：" + text);
    }
}
