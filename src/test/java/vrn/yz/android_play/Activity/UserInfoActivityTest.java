/*
 * Walks home, then the user centre, then the profile, passing each captured intent to the next
 * activity. The profile must show the saved user and open the settings. Logout empties the stored
 * id and password. The OK results are then handed back down the chain one at a time; only after
 * both arrive does home start LoginActivity and finish.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vrn.yz.android_play.Activity.LoginActivityTest.assertStarted;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /** J13: home → user centre → profile; it opens the settings, and logging out clears the user and brings the login. */
    @Test
    public void showsProfileAndLogsOut() {
        // Every value is written before HomeActivity is built, so each screen's setup reads the
        // saved user.
        SharedPreUtils prefs = new SharedPreUtils(RuntimeEnvironment.getApplication());
        prefs.setBoolean("agree_policy", true);
        prefs.setString("user_id", "7");
        prefs.setString("user_manager", "Zhang");
        prefs.setString("user_hall_name", "Dragon Hall");
        prefs.setString("user_address", "1 Long Road");
        prefs.setString("user_phone", "13812345678");
        prefs.setString("user_password", "secret");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_usercenter).performClick();
        // Each captured intent builds the next screen, and is kept for the later hand-back of
        // results.
        Intent toCenter = shadowOf(home).getNextStartedActivityForResult().intent;
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, toCenter).setup().get();
        center.findViewById(R.id.rl_user).performClick();
        Intent toInfo = shadowOf(center).getNextStartedActivityForResult().intent;
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, toInfo).setup().get();

        assertEquals("Zhang", text(info, R.id.tv_user_name));
        assertEquals("Dragon Hall", text(info, R.id.tv_hall_name));
        assertEquals("1 Long Road", text(info, R.id.tv_hall_addr));
        assertEquals("13812345678", text(info, R.id.tv_user_phone));
        info.findViewById(R.id.tv_setting).performClick();
        assertStarted(UserSettingActivity.class, info);

        info.findViewById(R.id.btn_logout).performClick();
        // Logout stores empty strings rather than removing the values.
        assertEquals("", BaseActivty.getLocalUserId());
        assertEquals("", BaseActivty.getLocalUserPassword());
        // Results go back in stack order: profile to centre, then centre to home.
        pass(info, center, toInfo);
        pass(center, home, toCenter);
        assertStarted(LoginActivity.class, home);
        assertTrue(home.isFinishing());
    }

    /**
     * Asserts the child finished with RESULT_OK, then delivers its result to the parent with the
     * request intent that started the child.
     */
    private static void pass(Activity child, Activity parent, Intent request) {
        ShadowActivity result = shadowOf(child);
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(parent).receiveResult(request, result.getResultCode(), result.getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
