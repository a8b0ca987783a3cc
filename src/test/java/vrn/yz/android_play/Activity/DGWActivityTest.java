/*
 * Drives the monster screen under Robolectric with HitPad hits and checks the bar, its number
 * label and the monster picture. setUp connects one pad and stores difficulty position 5 before
 * the activity is built, so the value is already in preferences when the screen starts. start()
 * clears, begins and idles through the one-second ready sound, then waits for the refill timer's
 * first message. Each test asserts on the bar straight after a hit, so a counted hit has changed
 * it by the time hit returns.
 */
package vrn.yz.android_play.Activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import standin.HitPad;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 打怪物: hits above the threshold drain the monster's bar, which refills over time. */
@RunWith(RobolectricTestRunner.class)
public class DGWActivityTest {

    private HitPad pad;
    private DGWActivity game;
    private ProgressBar bar;

    @Before
    public void setUp() {
        pad = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad.connectAll(pad);
        // Must come before buildActivity; the first test's defeated picture, dgw5, is checked
        // under this setting.
        new SharedPreUtils(RuntimeEnvironment.getApplication()).setInteger("dgw_diffPosition", 5);
        game = Robolectric.buildActivity(DGWActivity.class).setup().get();
        bar = game.findViewById(R.id.progress);
    }

    /** Clear, start, and the ready-go sound ends: the round runs. */
    private void start() {
        game.findViewById(R.id.iv_clear).performClick();
        game.findViewById(R.id.iv_begin).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the refill timer has ticked once, as before any real hit (stopping it needs a tick's message)
        HitPad.waitFor(() -> ReflectionHelpers.getField(game, "msg") != null);
    }

    private Drawable monster() {
        return ((ImageView) game.findViewById(R.id.gifImageView)).getDrawable();
    }

    @Test
    public void hitsWithThePadBeatTheMonster() throws Exception {
        start();
        // A fresh round starts with the bar at 1000.
        assertEquals(1000, bar.getProgress());
        // Every counted hit takes 10 whatever its power, as the second test shows, so 100 hits of
        // 200 take 100 × 10 = 1000 and leave exactly 0.
        for (int i = 0; i < 100; i++) {
            pad.hit(200);
        }
        assertEquals(0, bar.getProgress());
        assertEquals("0", ((TextView) game.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(R.drawable.dgw5, shadowOf(monster()).getCreatedFromResId());
        // Sleeping and then idling gives the refill timer time to run; the bar staying at 0 shows
        // that an emptied bar is not refilled.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void onlyHitsAboveTheThresholdCountAndTheBarRefills() throws Exception {
        start();
        int before = bar.getProgress();
        // A power of 50 is not above the threshold and is ignored.
        pad.hit(50);
        // PAD-B was never passed to connectAll, so even a strong hit from it is ignored.
        new HitPad("PAD-B", "00:11:22:33:44:02").hit(900);
        assertEquals(before, bar.getProgress());
        pad.hit(51);
        // 51 is the first counted power here, and it takes the fixed 10.
        assertEquals(before - 10, bar.getProgress());

        // a monster picture per band of the bar
        assertTrue(monster() instanceof GifDrawable);
        // The band for index b is left once the bar drops below 800 - 200·b: under 800 shows dgw1,
        // under 600 dgw2, under 400 dgw3, and under 200 the animated picture returns, marked here
        // by 0.
        int[] bands = {R.drawable.dgw1, R.drawable.dgw2, R.drawable.dgw3, 0};
        for (int band = 0; band < 4; band++) {
            while (bar.getProgress() >= 800 - band * 200) {
                pad.hit(400);
            }
            if (bands[band] == 0) {
                assertTrue(monster() instanceof GifDrawable);
            } else {
                assertEquals(bands[band], shadowOf(monster()).getCreatedFromResId());
            }
        }
        // The bar is now just under 200 while the round still runs, so the refill timer is still
        // live.
        int low = bar.getProgress();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After 300 ms the bar has risen above its low value, so refilling goes on between hits.
        assertTrue(bar.getProgress() > low);
    }

    @Test
    public void theDeviceCannotBeChangedDuringARound() {
        // Before a round the device button opens the Bluetooth list.
        game.findViewById(R.id.iv_ble).performClick();
        assertEquals(BleListActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        start();
        // Once the round runs, the same button only shows the refusal toast and starts nothing.
        game.findViewById(R.id.iv_ble).performClick();
        assertEquals("比赛进行中，禁止更换设备！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
