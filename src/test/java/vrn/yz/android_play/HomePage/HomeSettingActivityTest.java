/*
 * Checks HomeSettingActivity against connected HitPad devices. On opening, the screen queries the
 * chosen pad; a beat test writes back the two settings that pad replied with; only the chosen
 * pad's hits above its threshold are listed. It also covers the music switch and a screen with no
 * pad. Every controller is kept in opened, so that closeScreens can take each screen still alive
 * through pause, stop and destroy after the test. Frames a pad received are read with last(),
 * counting back from the newest, and listed hits come from the strike list's adapter as name=power
 * strings.
 */
package vrn.yz.android_play.HomePage;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Model.BeatTestData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.fastBleUtils.FastBleUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingActivityTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // A test may destroy a screen itself, as theMusicSwitchIsStoredAndHonoured does, so
            // destroyed ones are skipped rather than torn down twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private HomeSettingActivity open() {
        ActivityController<HomeSettingActivity> controller = Robolectric.buildActivity(HomeSettingActivity.class).setup();
        opened.add(controller);
        // Idling lets work the screen posted during setup run before a test looks at the pad's
        // frames.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xAA or 0xFF become the negative byte values
            // Java stores for them and compare equal to the sent frame.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] last(HitPad pad, int back) {
        List<byte[]> frames = pad.received();
        // back 0 is the newest frame and back 1 the one before it; asking further back than the
        // pad has frames makes List.get throw.
        return frames.get(frames.size() - 1 - back);
    }

    private static List<String> hits(HomeSettingActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_strike_list);
        List<String> hits = new ArrayList<>();
        for (Object row : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            hits.add(((BeatTestData) row).getName() + "=" + ((BeatTestData) row).getPower());
        }
        return hits;
    }

    /** A tap on the picker's lower row: the next value. */
    private static void pickNext(View picker) {
        // The picker is laid out first, because an unmeasured view reports zero height and width,
        // which would put the tap at y = -2 and x = 0.
        HitPad.layOut(picker);
        float y = picker.getHeight() - 2;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp and position, so the picker sees a tap with no
            // movement.
            MotionEvent event = MotionEvent.obtain(now, now, action, picker.getWidth() / 2f, y, 0);
            picker.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void beatTest(HomeSettingActivity activity, HitPad pad) {
        int before = pad.received().size();
        activity.findViewById(R.id.btn_beat_test).performClick();
        // The test waits for the canBeat toast, then expects exactly two new frames: the two
        // settings writes that last(pad, 1) and last(pad, 0) read.
        HitPad.waitFor(() -> activity.getString(R.string.canBeat).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 2, pad.received().size());
    }

    @Test
    public void theBeatTestSendsTheRepliedSettingsAndListsTheChosenPadsHitsAboveTheThreshold() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad b = new HitPad("PAD-B", "00:11:22:33:44:02");
        HitPad.connectAll(a, b);
        HomeSettingActivity activity = open();
        // Only pad a is queried on opening, because the picker starts on the first pad connected.
        assertArrayEquals(FastBleUtils.queryMultiple, last(a, 0));

        beatTest(activity, a);
        // the pad's reply (times 100, vpts 255) set both values; each frame carries its CRC-16/MODBUS
        assertArrayEquals(bytes(0xAA, 0xBB, 0x00, 0x16, 0x00, 0x04, 0x00, 0x00, 0x00, 0x64, 0xB8, 0x97), last(a, 1));
        assertArrayEquals(bytes(0xAA, 0xBB, 0x00, 0x24, 0x00, 0x04, 0x00, 0x00, 0x00, 0xFF, 0xD0, 0xC5), last(a, 0));

        // The threshold here is 100, the value in the first write: 100 itself is left out and 101
        // counts, so only hits strictly above it are listed, and b's 300 is dropped because b is
        // not the chosen pad.
        a.hit(100);
        a.hit(101);
        b.hit(300);
        a.hit(250);
        assertEquals("[PAD-A=101, PAD-A=250]", hits(activity).toString());
    }

    @Test
    public void choosingAnotherPadQueriesItAndItsSettingsAreUsed() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad b = new HitPad("PAD-B", "00:11:22:33:44:02");
        b.setSettings(7, 30);
        HitPad.connectAll(a, b);
        HomeSettingActivity activity = open();
        // The lower row moves the picker from a to b, and choosing b sends the query to b.
        pickNext(activity.findViewById(R.id.devicePicker));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(FastBleUtils.queryMultiple, last(b, 0));

        beatTest(activity, b);
        // Byte 9 is the value byte of each write, as 0x64 and 0xFF were in the full frames above;
        // 30 goes out first here, as 100 did for pad a.
        assertEquals(0x1E, last(b, 1)[9]);
        assertEquals(0x07, last(b, 0)[9]);
        // 31 is just above b's threshold of 30, and a's 99 is not listed even though it is below
        // a's own threshold, because a is no longer chosen.
        b.hit(31);
        a.hit(99);
        assertEquals("[PAD-B=31]", hits(activity).toString());
    }

    @Test
    public void withoutAPadTheBeatTestDoesNothing() {
        HomeSettingActivity activity = open();
        activity.findViewById(R.id.btn_beat_test).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theMusicSwitchIsStoredAndHonoured() {
        // Built directly rather than with open() so it can be destroyed by hand before reopening;
        // it is still added to opened, and closeScreens skips it once it is destroyed.
        ActivityController<HomeSettingActivity> settings = Robolectric.buildActivity(HomeSettingActivity.class).setup();
        opened.add(settings);
        assertTrue(BaseApplication.mediaPlayer.isPlaying());
        settings.get().findViewById(R.id.iv_sound).performClick();
        assertFalse(BaseApplication.mediaPlayer.isPlaying());
        settings.pause().stop().destroy();
        // The value is read back with true as its default, so false here can only come from the
        // tap being stored.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("android_play", 0).getBoolean("playMusic", true));

        HomeSettingActivity again = open();
        assertFalse(BaseApplication.mediaPlayer.isPlaying());
        assertEquals(R.drawable.voice_off,
                shadowOf(((ImageView) again.findViewById(R.id.iv_sound)).getDrawable()).getCreatedFromResId());
    }
}
