/*
 * Shows the activity_policy layout and offers only a way back: the back view finishes the
 * activity, so the user returns to whichever screen started it.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

/**
 * The service agreement and privacy policy that the home screen asks the user to accept.
 */
public class PolicyActivity extends BaseActivty implements View.OnClickListener {

    /**
     * Starts it without extras; nothing is passed in or returned.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, PolicyActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
