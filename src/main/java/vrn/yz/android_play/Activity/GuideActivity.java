/*
 * Shows a splash screen with a five-second countdown label and then opens HomeActivity, either
 * when the label is tapped or when the timer runs out. Both paths go through IntentToMain, which
 * first cancels and clears the shared timer field so that only one launch happens. It then picks
 * how to start HomeActivity based on whether a local user id is stored, and finishes itself.
 * onDestroy also cancels the timer, so leaving the screen early stops any later launch.
 */
package vrn.yz.android_play.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

public class GuideActivity extends BaseActivty {

    /**
     * Used only in the countdown label. It starts at 5 to match the 5000 ms timer below.
     */
    private int recLen = 5;
    TextView textView;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        textView = findViewById(R.id.gdtime);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentToMain();
            }
        });
        // Five-second countdown with one-second ticks. The first tick comes at once and shows 5;
        // recLen drops by one after each tick's label. When it finishes, it moves on as if the
        // label was tapped.
        timer = new CountDownTimer(5 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                textView.setText(recLen + " " + getResources().getString(R.string.goahead));
                recLen--;
            }

            public void onFinish() {
                IntentToMain();
            }
        }.start();

    }

    /**
     * Cancelling first means a tap stops the pending onFinish from starting HomeActivity a second
     * time. An empty or missing local user id takes the plain Intent path; any other id goes
     * through HomeActivity.start. finish() takes this screen off the back stack, so Back from home
     * does not return to the countdown.
     */
    private void IntentToMain() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (TextUtils.isEmpty(getLocalUserId())) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        } else {
            HomeActivity.start(this);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, a timer still running after the user leaves would fire onFinish and
        // start HomeActivity from a destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
