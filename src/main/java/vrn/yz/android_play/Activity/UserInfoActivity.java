/*
 * Shows the profile from the inherited local-user getters and routes three buttons. onCreate binds
 * the views once. onResume fills them each time the screen comes back to the front. onClick either
 * finishes, opens the settings screen on top, or logs out. Only logout sets a result; the back
 * view finishes with the default RESULT_CANCELED, so the caller can tell the two apart in
 * onActivityResult under request code 1.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.ImageLoader;

/**
 * The signed-in user's profile. Opens UserSettingActivity to change the password or phone, and
 * logs out: the stored user is cleared and RESULT_OK goes back, so the caller can show the login.
 */
public class UserInfoActivity extends BaseActivty implements View.OnClickListener {

    ImageView iv_icon;
    TextView tv_user_name, tv_hall_name, tv_hall_addr, tv_user_phone;

    /**
     * Takes an Activity rather than a Context because only an Activity can receive the result; the
     * request code is 1.
     */
    public static void startForResult(Activity context) {
        Intent starter = new Intent(context, UserInfoActivity.class);
        context.startActivityForResult(starter, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_hall_name = (TextView) findViewById(R.id.tv_hall_name);
        tv_hall_addr = (TextView) findViewById(R.id.tv_hall_addr);
        tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a phone changed in UserSettingActivity shows on return.
        ImageLoader.withCircle(this, iv_icon, getLocalUserLogoPath());
        tv_user_name.setText(getLocalUserName());
        tv_hall_name.setText(getLocalHallName());
        tv_hall_addr.setText(getLocalHallAddr());
        tv_user_phone.setText(getLocalUserPhone());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_setting:
                // Opened on top without a result; this screen stays in the stack and refreshes
                // itself in onResume when the user returns.
                UserSettingActivity.start(this);
                break;
            case R.id.btn_logout:
                // Clearing comes before setResult and finish, so the caller already finds no
                // stored user when it sees RESULT_OK.
                clearLocalUserInfo();
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }
}
