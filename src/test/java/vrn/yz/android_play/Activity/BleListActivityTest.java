/*
 * Runs BleListActivity under Robolectric against simulated pads from HitPad. The tests cover the
 * location permission flow, tap-to-connect with its handshake, drop-out reporting, the four-device
 * limit, disconnecting, drag reordering, the first-run guide, and the Bluetooth checks. Each test
 * opens screens through open(), which records their controllers so closeScreens tears every one
 * down afterwards. The connected devices live in BaseApplication.connectedAllBleDevices, a static
 * list several tests read directly as well as through the screen's lists. Timing relies on idling
 * the main looper after each action. Work that runs off it is awaited with HitPad.waitFor.
 */
package vrn.yz.android_play.Activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework, resources and shadows these tests drive the activity
 * through.
 */
@RunWith(RobolectricTestRunner.class)
public class BleListActivityTest {

    /**
     * Both location permissions, in the order the permission result arrays below follow.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Every screen a test builds is kept here, including the two built by
     * theGuideShowsB1ToB3OnTheFirstRunOnly.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Takes each screen through the platform's teardown order of pause, stop, then
            // destroy.
            controller.pause().stop().destroy();
        }
    }

    private BleListActivity open(boolean permitted) {
        if (permitted) {
            // Granted before build, so the screen finds the permission already held when it
            // starts. Without this it asks for it, as the first test checks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        // setup() runs the screen through create, start, resume and visible in one call.
        ActivityController<BleListActivity> controller = Robolectric.buildActivity(BleListActivity.class).setup();
        opened.add(controller);
        // Flushes work the screen posted while starting, such as early scan results and toasts.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static List<String> names(BleListActivity activity, int listId) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        // The cast assumes both lists use BaseQuickAdapter with FastBleDeviceData rows. Any other
        // row type throws ClassCastException here.
        for (Object row : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            names.add(((FastBleDeviceData) row).getDeviceName());
        }
        return names;
    }

    @Test
    public void locationPermissionIsAskedAndItsAnswerDecidesTheScan() {
        // The pad is made before the screen opens, and only its name is checked in the scan list
        // later.
        new HitPad("PAD-A", "00:11:22:33:44:01");
        BleListActivity activity = open(false);
        // The same request code is passed back below, as the platform would after the permission
        // dialog.
        assertEquals(10101, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(10101, LOCATION, denied);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.refusePosition), ShadowToast.getTextOfLatestToast());
        // After a refusal the scan list stays empty even though PAD-A exists.
        assertTrue(names(activity, R.id.recycler_scanlist).isEmpty());

        // The permission is granted in the shadow as well as in the result array, so a later check
        // of the held permission agrees with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(10101, LOCATION, granted);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.positionOpenSuc), ShadowToast.getTextOfLatestToast());
        assertEquals("[PAD-A]", names(activity, R.id.recycler_scanlist).toString());
    }

    @Test
    public void aTappedPadIsConnectedAndShowsItsBatteryAfterTheHandshake() {
        HitPad pad = new HitPad("PAD-A", "00:11:22:33:44:01");
        // Level 3 is expected to appear as the power_three icon on the connected row.
        pad.setBattery(3);
        BleListActivity activity = open(true);
        assertEquals("[PAD-A]", names(activity, R.id.recycler_scanlist).toString());

        HitPad.tapRow(activity.findViewById(R.id.recycler_scanlist), pad.getAddress());
        ShadowLooper.idleMainLooper();
        assertTrue(pad.isConnected());
        // A connected pad leaves the scan list and shows up in the connect list.
        assertTrue(names(activity, R.id.recycler_scanlist).isEmpty());
        assertEquals("[PAD-A]", names(activity, R.id.recycler_connectlist).toString());
        FastBleDeviceData row = BaseApplication.connectedAllBleDevices.get(0);
        // The row exists before the handshake ends, but is not prepared until then.
        assertFalse(row.isPrepared());

        // Blocks until the pad reports it has started, which the prepared flag and battery level
        // depend on.
        HitPad.waitFor(pad::isStarted);
        assertTrue(row.isPrepared());
        assertEquals(3, row.getPower());
        RecyclerView connected = activity.findViewById(R.id.recycler_connectlist);
        // Without a layout pass the RecyclerView has no child views, and
        // findViewHolderForAdapterPosition would return null.
        HitPad.layOut(connected);
        View shown = connected.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.mipmap.power_three,
                shadowOf(((ImageView) shown.findViewById(R.id.iv_power)).getDrawable()).getCreatedFromResId());
        // Drawables are compared by the resource id the shadow recorded, not by pixels.
        assertEquals(R.drawable.ble_container_blue,
                shadowOf(shown.findViewById(R.id.iv_ble).getBackground()).getCreatedFromResId());
    }

    /** Umeng's agent, as far as this screen's release events go: the ones it is handed. */
    @Implements(value = MobclickAgent.class, isInAndroidSdk = false)
    public static class Releases {
        /**
         * Static, so it outlives a single test. The test using it clears it first.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String id, Map<String, String> map) {
            // Only release events are recorded. Any other event id passed to this shadow is
            // ignored.
            if (id.equals("bt_release_event")) {
                // Stored as name, space, remark, so a drop from PAD-A reads "PAD-A 被动断开".
                events.add(map.get("bt_name") + " " + map.get("remark"));
            }
        }
    }

    /**
     * The shadow replaces MobclickAgent only because instrumentedPackages makes Robolectric
     * instrument the Umeng package. Without it the real static onEvent would run.
     */
    @Test
    @Config(shadows = Releases.class, instrumentedPackages = "com.umeng.analytics")
    public void aPadThatDropsOutLeavesTheListAndItsReleaseIsReported() {
        Releases.events.clear();
        HitPad pad = new HitPad("PAD-A", "00:11:22:33:44:01");
        BleListActivity activity = open(true);
        HitPad.tapRow(activity.findViewById(R.id.recycler_scanlist), pad.getAddress());
        HitPad.waitFor(pad::isStarted);
        // The pad goes away on its own, a disconnect the screen did not start.
        pad.switchOff();
        ShadowLooper.idleMainLooper();
        assertTrue(names(activity, R.id.recycler_connectlist).isEmpty());
        assertEquals("[PAD-A 被动断开]", Releases.events.toString());
    }

    @Test
    public void connectAllTakesFourPadsAndAFifthTapIsRefused() {
        List<HitPad> pads = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Names PAD-1 to PAD-5 with addresses ending 01 to 05, so the number in a name maps to
            // index number - 1.
            pads.add(new HitPad("PAD-" + i, "00:11:22:33:44:0" + i));
        }
        BleListActivity activity = open(true);
        activity.findViewById(R.id.tv_connect_all).performClick();
        // The connect-all click stops adding at four devices. The test waits for that count.
        HitPad.waitFor(() -> BaseApplication.connectedAllBleDevices.size() == 4);
        List<String> left = names(activity, R.id.recycler_scanlist);
        assertEquals(1, left.size());

        // Which pad is left over is not fixed, so its number is read from the name. For "PAD-3",
        // substring(4) gives "3", which maps to pads index 2.
        HitPad fifth = pads.get(Integer.parseInt(left.get(0).substring(4)) - 1);
        HitPad.tapRow(activity.findViewById(R.id.recycler_scanlist), fifth.getAddress());
        ShadowLooper.idleMainLooper();
        // The fifth tap is refused with a toast. The shared list stays at four.
        assertEquals(activity.getString(R.string.tooMuchDevices), ShadowToast.getTextOfLatestToast());
        assertFalse(fifth.isConnected());
        assertEquals(4, BaseApplication.connectedAllBleDevices.size());
    }

    @Test
    public void aPadIsDisconnectedByItsRowAndAllByTheTitle() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad b = new HitPad("PAD-B", "00:11:22:33:44:02");
        HitPad c = new HitPad("PAD-C", "00:11:22:33:44:03");
        // The pads are connected before the screen opens, and the screen must list them.
        HitPad.connectAll(a, b, c);
        BleListActivity activity = open(true);
        // Advancing the looper clock by 3 seconds also runs anything the screen posted with a
        // delay up to then.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the scan runs out
        assertEquals("[PAD-A, PAD-B, PAD-C]", names(activity, R.id.recycler_connectlist).toString());

        RecyclerView connected = activity.findViewById(R.id.recycler_connectlist);
        HitPad.layOut(connected);
        // Position 1 is PAD-B. Its delete icon disconnects only that pad.
        connected.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(b.isConnected());
        assertEquals("[PAD-A, PAD-C]", names(activity, R.id.recycler_connectlist).toString());
        // A pad disconnected from its row goes back to the scan list.
        assertEquals("[PAD-B]", names(activity, R.id.recycler_scanlist).toString());

        // A tap on the title disconnects every remaining pad and empties the shared list.
        activity.findViewById(R.id.tv_title).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isConnected() || c.isConnected());
        assertTrue(BaseApplication.connectedAllBleDevices.isEmpty());
    }

    @Test
    public void draggingARowReordersTheSlots() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad b = new HitPad("PAD-B", "00:11:22:33:44:02");
        HitPad.connectAll(a, b);
        BleListActivity activity = open(true);
        RecyclerView connected = activity.findViewById(R.id.recycler_connectlist);
        HitPad.layOut(connected);
        View first = connected.findViewHolderForAdapterPosition(0).itemView;
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // The press comes before the long click, so the drag starts from this touch point.
        touch(connected, MotionEvent.ACTION_DOWN, x, y);
        first.findViewById(R.id.ll_item_connect).performLongClick();
        for (int step = 1; step <= 4; step++) {
            // Moves in half-row steps down to two rows below. The layout after each step lets the
            // list place rows at their new positions.
            touch(connected, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.5f);
            HitPad.layOut(connected);
        }
        touch(connected, MotionEvent.ACTION_UP, x, y + 2 * first.getHeight());
        // One second of looper time lets the drop settle before the order is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[PAD-B, PAD-A]", names(activity, R.id.recycler_connectlist).toString());
        // The new order reaches the shared list too, not only the adapter.
        assertEquals(b.getAddress(), BaseApplication.connectedAllBleDevices.get(0).getBleDevice().getMac());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event carries no meta state. It is recycled once dispatched, since the view has
        // already handled it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theGuideShowsB1ToB3OnTheFirstRunOnly() {
        BleListActivity activity = open(true);
        // The guide shows on this first open because Robolectric starts each test with fresh app
        // storage.
        ImageView guide = activity.findViewById(R.id.iv_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        int[] pages = {R.drawable.pic_guide_b1, R.drawable.pic_guide_b2, R.drawable.pic_guide_b3};
        for (int page : pages) {
            assertEquals(page, shadowOf(guide.getDrawable()).getCreatedFromResId());
            // Each click moves to the next page. After the third click the guide is hidden.
            guide.performClick();
        }
        assertEquals(View.GONE, guide.getVisibility());
        // A second screen opened in the same test finds the guide already seen and keeps it
        // hidden.
        assertEquals(View.GONE, open(true).findViewById(R.id.iv_guide).getVisibility());
    }

    @Test
    public void bluetoothOffOrLeMissingGivesTheCodesToasts() {
        HitPad.bluetoothOn();
        // The adapter is on but LE support is reported missing, which must bring the LE toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        open(true);
        assertEquals("该设备不支持Ble蓝牙模块！", ShadowToast.getTextOfLatestToast());

        // LE is still reported missing here. With the adapter switched off, the latest toast must
        // be the Bluetooth-switch one.
        shadowOf(HitPad.bluetoothOn()).setEnabled(false);
        open(true);
        assertEquals("请先打开蓝牙开关！", ShadowToast.getTextOfLatestToast());
    }
}
