/*
 * Help menu screen that routes taps to other screens. Eight question rows each open WebActivity
 * with a localized title string and a fixed help page URL. An underlined policy label opens
 * PolicyActivity, and the back view closes the screen. The activity itself is the one click
 * listener for all of these views, and onClick dispatches on the tapped view's id.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Widget.MyTextView;

public class HelpActivity extends BaseActivty implements View.OnClickListener {
    /**
     * Entry point for callers: starts this screen from the given activity with no extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, HelpActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initView();
    }

    private void initView() {
        // Every view registered here shares this one listener. Any id added here also needs a case
        // in onClick, or tapping it does nothing.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.q1).setOnClickListener(this);
        findViewById(R.id.q2).setOnClickListener(this);
        findViewById(R.id.q3).setOnClickListener(this);
        findViewById(R.id.q4).setOnClickListener(this);
        findViewById(R.id.q5).setOnClickListener(this);
        findViewById(R.id.q6).setOnClickListener(this);
        findViewById(R.id.q7).setOnClickListener(this);
        findViewById(R.id.q8).setOnClickListener(this);

        MyTextView tv = (MyTextView) findViewById(R.id.tv_policy);
        // setFlags replaces the paint's whole flag set with the underline bit alone, rather than
        // adding underline to the flags already there.
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click from a view whose id has no case below falls through the switch and does
        // nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // Each question case passes a string resource as the page title and a fixed URL. To
            // add a question, add the row to the layout, register it in initView, and add a case
            // here.
            case R.id.q1:
                WebActivity.start(this, getString(R.string.helpList1),"http://help.sample.example/help-video.html");
                break;
            case R.id.q2:
                WebActivity.start(this, getString(R.string.helpList2),"http://help.sample.example/help-lyjc.html");
                break;
            case R.id.q3:
                WebActivity.start(this, getString(R.string.helpList3),"http://help.sample.example/help-tp.html");
                break;
            case R.id.q4:
                WebActivity.start(this, getString(R.string.helpList4),"http://help.sample.example/help.html");
                break;
            case R.id.q5:
                WebActivity.start(this, getString(R.string.helpList5),"http://help.sample.example/help-ly.html");
                break;
            case R.id.q6:
                WebActivity.start(this, getString(R.string.helpList6),"http://help.sample.example/help-jd.html");
                break;
            case R.id.q7:
                WebActivity.start(this, getString(R.string.helpList7),"http://help.sample.example/help-ll.html");
                break;
            case R.id.q8:
                WebActivity.start(this, getString(R.string.helpList8),"http://help.sample.example/feedback.html");
                break;
            case R.id.tv_policy:
                PolicyActivity.start(this);
                break;
        }
    }
}
