/*
 * Shows a full-screen arrival alarm, built entirely in code, that lights and unlocks the screen
 * and lets the user answer it. The "mode" extra picks one of two variants. The ordinary one offers
 * three feedback buttons that pass a kind to Feedback.record. The "follow" one offers confirm,
 * keep-following and already-arrived actions. Every answer, and the back key, calls
 * AlarmEngine.stop before the screen closes, and a later alarm arriving while the screen is open
 * only replaces the announcement text.
 */
package com.zenvomex.reminder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 到点后弹出的全屏提醒界面。
 */
public class AlarmActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 点亮屏，盖在锁屏和普通界面上，并保持常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 0x00200000
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED      // 0x00080000
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD      // 0x00400000
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      // 0x00000080

        // Read once here, and the follow-mode confirm button keeps this captured value even if
        // onNewIntent later swaps the intent; it is -1 when the extra is missing.
        final long routeId = getIntent().getLongExtra("routeId", -1);
        // Any mode other than exactly "follow", including a missing extra, gives the ordinary
        // feedback screen, since equals with a null argument returns false.
        final boolean follow = "follow".equals(getIntent().getStringExtra("mode"));

        float density = getResources().getDisplayMetrics().density;
        // Converts 20 dp into pixels, e.g. density 2.0 gives 40 px; the top padding below is three
        // times that, 120 px.
        int paddingSmall = (int) (20 * density);

        // 纯代码布局，无需 res/layout xml
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(paddingSmall, paddingSmall * 3, paddingSmall, paddingSmall);
        container.setBackgroundColor(Color.rgb(255, 243, 224));

        TextView heading = new TextView(this);
        heading.setText(follow ? "到站确认" : "到站提醒");
        heading.setTextSize(30);
        heading.setGravity(Gravity.CENTER);
        heading.setTextColor(Color.rgb(216, 67, 21));
        container.addView(heading);

        message = new TextView(this);
        message.setText(announce());
        message.setTextSize(34);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.rgb(26, 35, 126));
        message.setPadding(0, paddingSmall, 0, paddingSmall);
        container.addView(message);

        TextView sub = new TextView(this);
        sub.setText(follow
                ? "你点了「太早了」，我一直在跟着你。\n如果就是这一站，确认后我把终点站改到这里，以后就在这站提醒你。"
                : "这一次提醒怎么样？（点一下，以后按你的反馈自动校准）");
        sub.setTextSize(15);
        sub.setGravity(Gravity.CENTER);
        sub.setTextColor(Color.rgb(93, 64, 55));
        container.addView(sub);

        // The button set is fixed here and onNewIntent does not rebuild it, so the mode of the
        // first intent decides the buttons for the life of this screen.
        if (follow) {
            addActionButton(container, "✅ 是这一站，以后就在这提醒", new Runnable() {
                @Override public void run() {
                    // Records through Feedback before stopping the alarm and shows whatever
                    // message it returns; an exception here is swallowed by addActionButton and
                    // leaves the screen open.
                    String msg = Feedback.confirmHere(AlarmActivity.this, routeId);
                    AlarmEngine.stop(AlarmActivity.this);
                    Toast.makeText(AlarmActivity.this, msg, Toast.LENGTH_LONG).show();
                    finish();
                }
            }, paddingSmall);
            addActionButton(container, "➡️ 还没到，继续跟着我", new Runnable() {
                @Override public void run() {
                    Feedback.continueFollow(AlarmActivity.this);
                    AlarmEngine.stop(AlarmActivity.this);
                    Toast.makeText(AlarmActivity.this, "好，我继续跟着；你下次停稳我再问一次", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, paddingSmall);
            addActionButton(container, "😅 错过了，早都到了", new Runnable() {
                @Override public void run() {
                    Feedback.alreadyArrived(AlarmActivity.this);
                    AlarmEngine.stop(AlarmActivity.this);
                    Toast.makeText(AlarmActivity.this, "明白，是我问晚了。下次这条线我更早认你下车（走着也算）", Toast.LENGTH_LONG).show();
                    finish();
                }
            }, paddingSmall);
        } else {
            addFeedbackButton(container, "👍 非常好，谢谢", "good", paddingSmall);
            addFeedbackButton(container, "⏰ 太早了，晚一点提醒", "early", paddingSmall);
            addFeedbackButton(container, "🚶 太晚了，我都下车了", "late", paddingSmall);
        }

        setContentView(container);
    }

    /** 提醒屏还开着时后来的闹钟（singleTop）从这里到达：换用它的 intent，文字也换成它的。 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only the message text changes; the heading, subtitle and buttons still reflect the mode
        // read in onCreate.
        message.setText(announce());
    }

    /**
     * Reads the current intent: a blank or whitespace-only "dest" falls back to a generic station
     * word, and a blank "announce" falls back to the destination plus a fixed suffix. E.g. dest
     * "A" with no announce gives "A 到了，请下车".
     */
    private String announce() {
        String dest = getIntent().getStringExtra("dest");
        if (dest == null || dest.trim().length() == 0) {
            dest = "提醒站";
        }
        String announce = getIntent().getStringExtra("announce");
        if (announce == null || announce.trim().length() == 0) {
            announce = dest + " 到了，请下车";
        }
        return announce;
    }

    private void addFeedbackButton(LinearLayout parent, String label, final String kind, int margin) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(19);
        button.setAllCaps(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than in onCreate, so feedback goes to the route of
                // whichever intent is current after onNewIntent.
                long recordedRouteId = getIntent().getLongExtra("routeId", -1);
                String msg = Feedback.record(AlarmActivity.this, recordedRouteId, kind);
                AlarmEngine.stop(AlarmActivity.this);
                Toast.makeText(AlarmActivity.this, msg, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Half the base padding spaces the stacked buttons, e.g. 40 px gives 20 px.
        params.topMargin = margin / 2;
        parent.addView(button, params);
    }

    private void addActionButton(LinearLayout parent, String label, final Runnable onClick, int margin) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(19);
        button.setAllCaps(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the action is dropped, so a failure before finish leaves the
                // alarm screen showing.
                try {
                    onClick.run();
                } catch (Exception ignored) {
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin / 2;
        parent.addView(button, params);
    }

    @Override
    public void onBackPressed() {
        // Back dismisses the alarm without recording any feedback; stopping first ends the alarm
        // before the activity finishes.
        AlarmEngine.stop(this);
        super.onBackPressed();
    }
}
