package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.R;
import vrn.yz.android_play.SocketMoreUtil.MoreClient;
import vrn.yz.android_play.SocketMoreUtil.MoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support for the referee LAN: host and judges are this machine, at its loopback address. */
final class Lan {
    static final String HOST = "127.0.0.1";

    /** The active network is of this type; on Wi-Fi the connection has this machine's loopback address. */
    static void network(int type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(HOST));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Opens a game screen as the home page's tile does, which stops the home music first. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        BaseApplication.getInstance().stopHomeBgMusic();   // (here it starts with the first screen)
        return controller;
    }

    /** Runs the main looper's due tasks (socket threads post to it) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the host's MoreServer listens on port 8000. */
    static void awaitServer() throws InterruptedException {
        await(() -> ReflectionHelpers.getField(MoreServer.getInstance(), "server") != null);
    }

    /** Lines the judge's MoreClient receives from now on. */
    static List<String> linesToJudge() {
        return linesTo(MoreClient.getInstance(HOST));
    }

    /** Another tablet's pad: a MoreClient of its own that connects to the host; the lines it receives. */
    static List<String> otherJudge() {
        return linesTo(ReflectionHelpers.callConstructor(MoreClient.class, ReflectionHelpers.ClassParameter.from(String.class, HOST)));
    }

    private static List<String> linesTo(MoreClient client) {
        final List<String> lines = new CopyOnWriteArrayList<>();
        client.addListener(new MoreClient.SocketClientListener() {
            @Override public void writerFailed(String msgStr) { }
            @Override public void connectFailed(String msgStr) { }
            @Override public void serverdisconnect(String msgStr) { }
            @Override public void getServerMsg(String msgStr) { lines.add(msgStr); }
        });
        return lines;
    }

    /** The host's back button with these judges' pads connected: each is told "500" once and the host's screen closes. */
    @SafeVarargs
    static void hostLeaves(Activity host, List<String>... pads) throws InterruptedException {
        host.findViewById(R.id.back).performClick();
        for (List<String> pad : pads) {
            await(() -> pad.contains("500"));
            assertEquals(1, Collections.frequency(pad, "500"));
        }
        assertTrue(host.isFinishing());
    }

    /** A judge's connection that a failed test left open, closed through MoreClient's own close. */
    static void closeJudge() {
        MoreClient client = ReflectionHelpers.getStaticField(MoreClient.class, "moreClient");
        if (client != null) {
            client.close();
        }
    }

    static boolean dialogShown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(R.id.content);
            if (content instanceof TextView && text.equals(((TextView) content).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    static String latestDialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on the picker's lower row: its next value. */
    static void pickNext(View picker) {
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 10000, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 10000, 0));
    }
}
