/*
 * Runs the WeChat login flow between LoginActivity, WXEntryActivity and the accounts backend
 * inherited from AccountScreens. Before each test a fresh login screen is built. request() taps
 * its WeChat icon and returns the intent sent to WeChat's app; weChat turns that intent into an
 * approval, a refusal or a cancel, and open() delivers the answer to a new WXEntryActivity. The
 * code exchange runs off the main thread, so awaitStarted alternates sleeping with idling the main
 * looper until LoginActivity starts the expected screen.
 */
package vrn.yz.android_play.wxapi;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.HitPad;
import standin.WeChatStandIn;
import vrn.yz.android_play.Activity.AccountScreens;
import vrn.yz.android_play.Activity.LoginActivity;
import vrn.yz.android_play.Activity.RegisterActivity;
import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 with the real WeChat SDK and the WeChat stand-in (its app on the device and its token server): WeChat's answer
 * reaches WXEntryActivity through the SDK's own channel, and LoginActivity exchanges the code at WeChat's server.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest extends AccountScreens {

    private final Application app = RuntimeEnvironment.getApplication();
    private WeChatStandIn weChat;
    private LoginActivity login;

    @Before
    public void installWeChat() throws Exception {
        weChat = WeChatStandIn.start(app);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** J6: the code of an approved login becomes the user's openid; unbound, it opens the binding screen; once bound, it logs in. */
    @Test
    public void weChatLoginBindsThenLogsIn() throws Exception {
        // The account exists but has no WeChat openid yet, so the first approved login has to go
        // to binding.
        backend.register("Li", "13800000007", "secret");
        Intent approved = weChat.approve(app, request(), "wx-user-1");
        WXEntryActivity entry = open(approved);
        assertTrue(entry.isFinishing());
        Intent bind = awaitStarted(RegisterActivity.class);
        assertEquals(RegisterActivity.ACTION_BOUND_USER, bind.getIntExtra("action_code", 0));
        assertEquals("wx_openid", bind.getStringExtra("third_way"));
        assertEquals(weChat.openid("wx-user-1"), bind.getStringExtra("open_id"));
        // The login screen stays open underneath the binding screen.
        assertFalse(login.isFinishing());

        // the same answer again: WeChat's server refuses the used code, gives no openid, and nothing opens
        open(approved);
        // waitFor polls until the failure toast shows, because the refused exchange answers off
        // the main thread.
        HitPad.waitFor(() -> login.getString(R.string.toastLoginFailed).equals(toast()));
        assertEquals(login.getString(R.string.toastLoginFailed), toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Storing the openid on the account binds it, so the next approved login finds this user.
        backend.account("13800000007").wxOpenid = bind.getStringExtra("open_id");
        // A fresh approval brings a new code; the used one would be refused again, as above.
        open(weChat.approve(app, request(), "wx-user-1"));
        awaitStarted(HomeActivity.class);
        // The bound account's phone is now the local user, so the login went to that account.
        assertEquals("13800000007", BaseActivty.getLocalUserPhone());
    }

    /** J6 checks: a refusal or a cancel in WeChat shows its toast and logs in nobody. */
    @Test
    public void refusedOrCancelledShowsToast() {
        // Refusal and cancel involve no server call, so each toast is read right after open() with
        // no waiting.
        open(weChat.refuse(app, request()));
        assertEquals(login.getString(R.string.accreditReject), toast());
        open(weChat.cancel(app, request()));
        assertEquals(login.getString(R.string.accreditCancel), toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The login request that the WeChat icon sends to WeChat's app. */
    private Intent request() {
        click(login, R.id.iv_wechat);
        Intent toWeChat = shadowOf(login).getNextStartedActivity();
        // Rebuilding SendAuth.Req from the intent's extras reads back what the SDK packed into the
        // request.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        return toWeChat;
    }

    private static WXEntryActivity open(Intent delivered) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, delivered).setup().get();
        ShadowLooper.idleMainLooper();
        return entry;
    }

    /** Waits for the token exchange (on OkHttp's thread) and the login that follows it to start a screen. */
    private Intent awaitStarted(Class<?> screen) throws InterruptedException {
        Intent started = null;
        // Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so the
        // callbacks posted from OkHttp's thread run.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so a later call sees only
            // screens started after it; that is why the null check after the refused code holds.
            started = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
