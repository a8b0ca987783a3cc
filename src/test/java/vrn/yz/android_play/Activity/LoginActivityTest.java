package vrn.yz.android_play.Activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AccountScreens {

    /** J4: the backend accepts phone and password; the user is saved and the home screen opens. */
    @Test
    public void logsInWithPhoneAndPassword() {
        backend.register("Zhang", "13800000001", "secret").hallName = "Dragon Hall";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_user, "13800000001");
        type(login, R.id.et_pass, " secret ");
        click(login, R.id.btn_login);

        assertStarted(HomeActivity.class, login);
        assertTrue(login.isFinishing());
        assertEquals("13800000001", BaseActivty.getLocalUserPhone());
        assertEquals("secret", BaseActivty.getLocalUserPassword());
        assertEquals("Dragon Hall", BaseActivty.getLocalHallName());
        assertEquals(backend.account("13800000001").id, BaseActivty.getLocalUserId());
    }

    /** J4: saved credentials log in as the screen opens. */
    @Test
    public void logsInFromSavedCredentials() {
        backend.register("Zhang", "13800000001", "secret");
        SharedPreUtils prefs = new SharedPreUtils(RuntimeEnvironment.getApplication());
        prefs.setString("user_phone", "13800000001");
        prefs.setString("user_password", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertStarted(HomeActivity.class, login);
        assertEquals(backend.account("13800000001").id, BaseActivty.getLocalUserId());
    }

    /** J4 checks: an empty field asks for both; a refused or failed login shows the server's message or the failure and stays. */
    @Test
    public void emptyFieldsAndRefusalStayOnLogin() {
        backend.register("Zhang", "13800000001", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_user, "13800000001");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.toastLoginEmpty), toast());

        type(login, R.id.et_pass, "wrong");
        click(login, R.id.btn_login);
        assertEquals("密码错误", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", BaseActivty.getLocalUserId());

        // a failed login, by phone or by QQ, hides its loading indicator
        backend.setDown(true);
        click(login, R.id.btn_login);
        assertTrue(toast().startsWith(login.getString(R.string.requestTimeOut)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(login, R.id.iv_qq);
        assertEquals(login.getString(R.string.requestTimeOut), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** J5: QQ's openid goes to cThirdLogin; unbound, it opens the binding screen; once bound, it logs in. */
    @Test
    public void logsInWithQq() {
        backend.register("Zhang", "13800000001", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.iv_qq);
        Intent bind = assertStarted(RegisterActivity.class, login);
        assertEquals(RegisterActivity.ACTION_BOUND_USER, bind.getIntExtra("action_code", 0));
        assertEquals("qq_openid", bind.getStringExtra("third_way"));
        assertFalse(login.isFinishing());

        backend.account("13800000001").qqOpenid = bind.getStringExtra("open_id");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.iv_qq);
        assertStarted(HomeActivity.class, login);
        assertEquals("13800000001", BaseActivty.getLocalUserPhone());
        assertEquals("", BaseActivty.getLocalUserPassword());
    }

    static Intent assertStarted(Class<?> screen, android.app.Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
