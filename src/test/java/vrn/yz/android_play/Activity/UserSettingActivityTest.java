/*
 * Drives the settings screen's password and phone tabs against the backend object from
 * AccountScreens. Each test starts from loggedIn(), which registers account 13800000011 and saves
 * its phone and password locally before the screen is built. Success must change the backend and
 * the local copy together. Each failing check must stop with its toast, and the toast sequence
 * shows the order of the checks. Codes come from backend.smsCode after the matching get-code
 * click.
 */
package vrn.yz.android_play.Activity;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest extends AccountScreens {

    /** J11: a new password with the SMS code is sent, saved and the form emptied. */
    @Test
    public void changesPassword() {
        UserSettingActivity setting = loggedIn();
        type(setting, R.id.et_phone_1, "13800000011");
        click(setting, R.id.tv_get_zip_1);
        type(setting, R.id.et_zip_1, backend.smsCode("13800000011"));
        type(setting, R.id.et_pwd_1, "fresh");
        type(setting, R.id.et_pwd_11, "fresh");
        // The submit changes the password both on the backend and in local storage, and clears the
        // form.
        click(setting, R.id.btn_submit_1);

        assertEquals(setting.getString(R.string.pwUpdateSuc), toast());
        assertEquals("fresh", backend.account("13800000011").password);
        assertEquals("fresh", BaseActivty.getLocalUserPassword());
        assertEquals("", ((EditText) setting.findViewById(R.id.et_zip_1)).getText().toString());
    }

    /** J11 checks, in order: phone to send a code to, phone, the code sent to that phone, password equal to its repetition; then a refusal. */
    @Test
    public void passwordChecksInOrder() {
        UserSettingActivity setting = loggedIn();
        click(setting, R.id.tv_get_zip_1);
        assertEquals(setting.getString(R.string.toastPleaseInputPhone), toast());
        // Submitting with no phone fails on the phone check before any code is looked at.
        click(setting, R.id.btn_submit_1);
        assertEquals(setting.getString(R.string.phoneError), toast());
        type(setting, R.id.et_phone_1, "13800000012");
        click(setting, R.id.tv_get_zip_1);
        // A leading 0 turns the issued code into a wrong one.
        type(setting, R.id.et_zip_1, "0" + backend.smsCode("13800000012"));
        click(setting, R.id.btn_submit_1);
        assertEquals(setting.getString(R.string.yzmError), toast());
        type(setting, R.id.et_zip_1, backend.smsCode("13800000012"));
        type(setting, R.id.et_pwd_1, "fresh");
        // A repeat that differs by one character is refused with the pwNotEmpty toast.
        type(setting, R.id.et_pwd_11, "fresh!");
        click(setting, R.id.btn_submit_1);
        assertEquals(setting.getString(R.string.pwNotEmpty), toast());

        type(setting, R.id.et_pwd_11, "fresh");
        // the code sent to 13800000012 resets no other phone's password
        type(setting, R.id.et_phone_1, "13800000011");
        click(setting, R.id.btn_submit_1);
        assertEquals(setting.getString(R.string.yzmError), toast());
        // The refused code leaves the logged-in account's password unchanged.
        assertEquals("secret", backend.account("13800000011").password);
        type(setting, R.id.et_phone_1, "13800000012");
        click(setting, R.id.btn_submit_1);
        // Phone and code now match, but no account has that phone, so the server refuses and the
        // local password stays as it was.
        assertEquals("该手机号未注册", toast());
        assertEquals("secret", BaseActivty.getLocalUserPassword());
    }

    /** J12: the phone tab moves the account to the new phone with its SMS code. */
    @Test
    public void changesPhone() {
        UserSettingActivity setting = loggedIn();
        click(setting, R.id.tv_change_phone);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.change_phone_layout).getVisibility());
        type(setting, R.id.et_phone_2, "13900000011");
        click(setting, R.id.tv_get_zip_2);
        type(setting, R.id.et_zip_2, backend.smsCode("13900000011"));
        // The phone change keeps the account and its manager and moves it to the new phone; the
        // old phone then has no account.
        click(setting, R.id.btn_submit_2);

        assertEquals(setting.getString(R.string.phoneUpdateSuc), toast());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.tv_change_success).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.change_phone_layout).getVisibility());
        assertEquals("13900000011", BaseActivty.getLocalUserPhone());
        assertNull(backend.account("13800000011"));
        assertEquals("Zhang", backend.account("13900000011").manager);
    }

    /** J12 checks, in order: phone, the code sent to that phone; then a phone that another account has. */
    @Test
    public void phoneChecksInOrder() {
        // Another account already on this phone leads the final valid submit to the server's
        // refusal.
        backend.register("Li", "13900000012", "other");
        UserSettingActivity setting = loggedIn();
        click(setting, R.id.tv_change_phone);
        click(setting, R.id.btn_submit_2);
        assertEquals(setting.getString(R.string.phoneError), toast());
        type(setting, R.id.et_phone_2, "13900000012");
        click(setting, R.id.tv_get_zip_2);
        // A code was requested but none typed, so the code check fails.
        click(setting, R.id.btn_submit_2);
        assertEquals(setting.getString(R.string.yzmError), toast());

        type(setting, R.id.et_zip_2, backend.smsCode("13900000012"));
        type(setting, R.id.et_phone_2, "13900000013");
        // The code issued for ...012 does not pass for ...013.
        click(setting, R.id.btn_submit_2);
        assertEquals(setting.getString(R.string.yzmError), toast());
        type(setting, R.id.et_phone_2, "13900000012");
        click(setting, R.id.btn_submit_2);
        assertEquals("该手机号已注册", toast());
        // After the refusal the local phone is unchanged and the success line stays hidden.
        assertEquals("13800000011", BaseActivty.getLocalUserPhone());
        assertEquals(View.GONE, setting.findViewById(R.id.tv_change_success).getVisibility());
    }

    /** The screen as a logged-in user reaches it: account 13800000011 saved with its password. */
    private UserSettingActivity loggedIn() {
        backend.register("Zhang", "13800000011", "secret");
        SharedPreUtils prefs = new SharedPreUtils(RuntimeEnvironment.getApplication());
        prefs.setString("user_phone", "13800000011");
        prefs.setString("user_password", "secret");
        return Robolectric.buildActivity(UserSettingActivity.class).setup().get();
    }
}
