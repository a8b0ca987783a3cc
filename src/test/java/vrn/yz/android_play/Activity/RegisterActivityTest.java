/*
 * Tests the register screen's three actions against the backend object from AccountScreens:
 * registering, resetting a password and binding a phone to an openid. Each flow begins on the
 * login screen and checks the action_code of the intent it sends. It builds RegisterActivity from
 * that intent and fills the form with the SMS code the backend issued, then submits. Finally it
 * hands the OK result back to the login screen, whose main looper must run before HomeActivity is
 * checked as started.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vrn.yz.android_play.Activity.LoginActivityTest.assertStarted;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends AccountScreens {

    /** J7: register with the SMS code; the login screen then logs the new account in. */
    @Test
    public void registersWithSmsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        // The activity is built from the login screen's own intent, so it runs in the register
        // mode that intent names.
        RegisterActivity register = open(requested(login, RegisterActivity.ACTION_REGISTER_USER));
        type(register, R.id.et_manager, "Zhang");
        fill(register, "13800000002", "secret");
        click(register, R.id.btn_submit);

        assertEquals("Zhang", backend.account("13800000002").manager);
        returnTo(login, register);
        assertStarted(HomeActivity.class, login);
    }

    /** J7 checks, in the code's order: manager, phone, the code sent to that phone, password; then the server's refusal, a failure. */
    @Test
    public void registerChecksInOrder() {
        // An account already on this phone makes the final valid submit reach the server's
        // refusal.
        backend.register("Li", "13800000003", "other");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Asking for a code with no phone typed is refused before anything is sent.
        click(register, R.id.tv_get_zip);
        assertEquals(register.getString(R.string.toastPleaseInputPhone), toast());

        // Each submit stops at the first failing check, so the toast after each added field shows
        // the order of the checks.
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.toastInputFZR), toast());
        type(register, R.id.et_manager, "Zhang");
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.phoneError), toast());
        type(register, R.id.et_phone, "13800000003");
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.yzmError), toast());
        click(register, R.id.tv_get_zip);
        // A prefixed character makes a wrong code for a phone that did get one.
        type(register, R.id.et_zip, "x" + backend.smsCode("13800000003"));
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.yzmError), toast());
        type(register, R.id.et_zip, backend.smsCode("13800000003"));
        // A correct code typed under another phone is refused, so a code is valid only for the
        // phone it was sent to.
        type(register, R.id.et_phone, "13800000009");
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.yzmError), toast());
        type(register, R.id.et_phone, "13800000003");
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.toastInputPW), toast());

        type(register, R.id.et_pwd, "secret");
        click(register, R.id.btn_submit);
        assertEquals("该手机号已注册", toast());
        // A refused registration keeps the screen open and leaves the existing password untouched.
        assertFalse(register.isFinishing());
        assertEquals("other", backend.account("13800000003").password);

        // a request that fails hides its loading indicator
        backend.setDown(true);
        // With the backend down the same submit fails; the timeout toast appears and the loading
        // dialog is left hidden.
        click(register, R.id.btn_submit);
        assertEquals(register.getString(R.string.requestTimeOut), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J8: reset the password (no manager asked; an unknown phone refused); the login screen logs in with it. */
    @Test
    public void resetsPassword() {
        backend.register("Zhang", "13800000004", "old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_pwd);
        Intent request = requested(login, RegisterActivity.ACTION_RESET_PWD);
        RegisterActivity unknown = open(request);
        fill(unknown, "13800000005", "new");
        click(unknown, R.id.btn_submit);
        assertEquals("该手机号未注册", toast());

        // The same request intent builds a second, fresh activity, so the refused attempt leaves
        // nothing behind.
        RegisterActivity register = open(request);
        assertEquals(View.GONE, register.findViewById(R.id.fl_manager).getVisibility());
        fill(register, "13800000004", "new");
        click(register, R.id.btn_submit);
        assertEquals("new", backend.account("13800000004").password);
        returnTo(login, register);
        assertStarted(HomeActivity.class, login);
    }

    /** J9: bind a phone to a WeChat openid; the login screen then logs in with that phone and password. */
    @Test
    public void bindsPhoneToOpenid() {
        backend.register("Zhang", "13800000006", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The static launcher is called directly with the openid extra, standing in for what a
        // WeChat login would pass.
        RegisterActivity.startForResult(login, RegisterActivity.ACTION_BOUND_USER, "wx_openid", "oWX42");
        RegisterActivity register = open(requested(login, RegisterActivity.ACTION_BOUND_USER));
        fill(register, "13800000006", "secret");
        click(register, R.id.btn_submit);
        assertEquals("oWX42", backend.account("13800000006").wxOpenid);
        returnTo(login, register);
        assertStarted(HomeActivity.class, login);
        // After the bind, the login screen saves the bound phone as the local user.
        assertEquals("13800000006", BaseActivty.getLocalUserPhone());
    }

    /**
     * Takes the next intent the login screen started for a result; the action_code check defaults
     * to 0, so a missing extra fails for any nonzero action.
     */
    private static Intent requested(Activity login, int action) {
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getIntExtra("action_code", 0));
        return intent;
    }

    private static RegisterActivity open(Intent request) {
        return Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
    }

    /** Asks for a code, then types the code that the text message brought and the password. */
    private void fill(RegisterActivity register, String phone, String password) {
        type(register, R.id.et_phone, phone);
        click(register, R.id.tv_get_zip);
        type(register, R.id.et_zip, backend.smsCode(phone));
        type(register, R.id.et_pwd, password);
    }

    /**
     * Delivers register's result with register's own intent as the request, then idles the looper
     * so the login screen can act on it.
     */
    private static void returnTo(Activity login, RegisterActivity register) {
        ShadowActivity result = shadowOf(register);
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(login).receiveResult(register.getIntent(), result.getResultCode(), result.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
