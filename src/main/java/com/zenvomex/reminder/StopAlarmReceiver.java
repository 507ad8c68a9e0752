package com.zenvomex.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the notification's stop/confirm action: stops the alarm and, in
 *  follow mode, confirms the current stop for the route. */
public class StopAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_STOP_ALARM = "com.zenvomex.reminder.STOP_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the intent or the extra is missing; that value still reaches confirmHere in
        // follow mode.
        long rid = intent != null ? intent.getLongExtra("routeId", -1) : -1;
        // Read before stop() is called, so it reflects the state when the action arrived.
        boolean follow = AlarmEngine.isFollowMode();
        TrackLog.log(context, "确认", follow ? "用户点通知栏「是这一站」" : "用户点了「我已下车」");
        Diag.event(context, follow ? "early_confirm_notif" : "alarm_ack",
                follow ? "通知栏点了「是这一站」，按当前停稳位置改终点站"
                        : "用户点了「我已下车」—— 确认收到过提醒");
        AlarmEngine.stop(context);
        if (follow) Feedback.confirmHere(context, rid);
    }
}
