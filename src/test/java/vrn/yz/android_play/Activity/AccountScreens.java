/*
 * Gives the account-screen test classes shared setup, per-test scheduler wiring and small view
 * helpers. Each test gets a backend emptied of earlier data and RxJava io work redirected to the
 * calling thread. After each test the RxJava plugins are restored, so other test classes see
 * normal schedulers.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.BackendStandIn;

/**
 * Shared set-up of the account screens' tests: the backend stand-in, emptied before each test, and the
 * app's io work run on the test thread, so a click has made its request when it returns; its answer
 * reaches the screen when the main looper idles.
 */
public abstract class AccountScreens {

    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // Called before every test. reset() then clears whatever earlier tests left in it.
        backend = BackendStandIn.start();
        backend.reset();
        // Trampoline runs scheduled work immediately on the calling thread, so subscribeOn(io)
        // chains run inside the click.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Clears every RxJava hook, not only the io one set above.
        RxJavaPlugins.reset();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper delivers results posted back to the main thread, such as toasts
        // and field updates, before the click helper returns.
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        // Only the newest toast is returned. Earlier toasts from the same click are not visible
        // here.
        return ShadowToast.getTextOfLatestToast();
    }
}
