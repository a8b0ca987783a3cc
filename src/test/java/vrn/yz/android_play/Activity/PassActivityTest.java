/*
 * Tests the level game from the level menu through a round with one pad to its result screens.
 * Rounds are built straight from the extras the menu sends, and one second of idling covers the
 * ready-go sound before any hit counts. Each hit adds its power divided by 100 to the score: ten
 * hits of 500 make 50. The tests idle past the level's time so the round asks for a result screen.
 * That screen is built, one of its buttons is tapped, and its result is handed back to the round,
 * so pass, fail and final outcomes can be followed into the stored stars and the next level.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Srvice.BackGroundService;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 综合闯关: level menu, a round with the pad, the result screens. */
@RunWith(RobolectricTestRunner.class)
public class PassActivityTest extends AccountScreens {

    /**
     * The address every round is told to listen to, the same one given to pad.
     */
    private static final String MAC = "00:11:22:33:44:01";
    /**
     * The context for reading strings, colours and preferences and for checking which services
     * were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HitPad pad;

    @Before
    public void setUp() throws Exception {
        // A fresh pad each test; tests decide for themselves whether it is connected.
        pad = new HitPad("PAD-A", MAC);
    }

    /**
     * Lays the list out first, because findViewHolderForAdapterPosition returns holders only for
     * rows that were laid out.
     */
    private static void tapLevel(Activity menu, int position) {
        RecyclerView list = menu.findViewById(R.id.mRecyclerView);
        HitPad.layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next activity started for a result; each call consumes one, and the result is null
     * when none was started.
     */
    private static ShadowActivity.IntentForResult nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Opens a screen with the home music stopped, as the home tiles do before a game (HomePagerFragment). The
     * app starts that music whenever it comes to the front; left on, it loops, and Robolectric's looping player
     * doubles its events every loop, which floods the long rounds.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Stops the music only after setup, because the app starts it while the screen comes to
        // the front.
        BaseApplication.getInstance().stopHomeBgMusic();
        return controller;
    }

    /** The level's round as PassMainActivty starts it. */
    private PassActivity round(int level, int hits, int seconds) {
        return roundScreen(level, hits, seconds).get();
    }

    /**
     * Supplies the extras the menu's start request carries: the pad's address, the level, the hits
     * needed, the seconds allowed and the isdialog flag.
     */
    private ActivityController<PassActivity> roundScreen(int level, int hits, int seconds) {
        Bundle extras = new Bundle();
        extras.putString("blemac", MAC);
        extras.putInt("number", level);
        extras.putInt("curpassnumber", hits);
        extras.putInt("curpasstime", seconds);
        extras.putInt("isdialog", 1);
        return open(PassActivity.class, new Intent(app, PassActivity.class).putExtras(extras));
    }

    /** The ready-go sound ends, the pad hits, the level's time runs out: the result screen's request. */
    private ShadowActivity.IntentForResult play(PassActivity pass, int seconds, int... powers) {
        // One second covers the ready-go sound; hits sent before it ends are not counted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int power : powers) {
            pad.hit(power);
        }
        // One second more than the level's time, so the last tick that ends the round is sure to
        // have run.
        ShadowLooper.idleMainLooper(seconds + 1, TimeUnit.SECONDS);
        return nextScreen(pass);
    }

    /** Taps a button of a result screen and hands its answer back to the round. */
    private static Activity answer(PassActivity pass, ShadowActivity.IntentForResult shown, int button) throws Exception {
        // Builds the result screen named by the round's request, rather than a fixed class, so
        // pass, fail and final screens all go through here.
        Class<? extends Activity> screen = Class.forName(shown.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity result = Robolectric.buildActivity(screen, shown.intent).setup().get();
        result.findViewById(button).performClick();
        // The tapped button must have finished the result screen, or there would be no result to
        // deliver.
        assertTrue(result.isFinishing());
        // Hands the round the result code and data the result screen set, as if returning from the
        // screen it started.
        shadowOf(pass).receiveResult(shown.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        return result;
    }

    /**
     * For example, times(10, 300) gives ten hits of power 300, worth 30 points.
     */
    private static int[] times(int n, int power) {
        int[] powers = new int[n];
        java.util.Arrays.fill(powers, power);
        return powers;
    }

    /**
     * Follows level 1 from menu to result: 10 hits of 500 score 50, earn 2 stars and a new
     * 20-second record, and unlock level 2.
     */
    @Test
    public void levelOneWithThePadPassesStoresStarsAndUnlocksLevelTwo() throws Exception {
        HitPad.connectAll(pad);
        ActivityController<PassMainActivty> controller = open(PassMainActivty.class, null);
        PassMainActivty menu = controller.get();
        assertEquals("PAD-A", text(menu, R.id.mBleName));
        // The menu starts the music service with music 5, and the round later starts it with music
        // 1.
        assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("music", 0));

        tapLevel(menu, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("10次/20秒", text(dialog, R.id.passtitle));
        dialog.findViewById(R.id.sure).performClick();
        ShadowActivity.IntentForResult start = nextScreen(menu);
        // 1004 is the request code the menu uses to start a round.
        assertEquals(1004, start.requestCode);
        assertEquals(MAC, start.intent.getStringExtra("blemac"));
        // The round is built from the menu's own intent, so it gets the menu's extras unchanged.
        PassActivity pass = Robolectric.buildActivity(PassActivity.class, start.intent).setup().get();
        controller.pause().stop();
        // Putting the menu in the background stops the music service.
        assertEquals(BackGroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once the ready-go second has passed, the round's music starts.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("music", 0));
        for (int i = 0; i < 10; i++) {
            pad.hit(500);
        }
        // The score shows at once, before any idling: each 500 hit adds 5.
        assertEquals("50", text(pass, R.id.mScore));
        // After 19 seconds the round is still running; one more second ends it.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertNull(nextScreen(pass)); // the round lasts the level's 20 s
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The clock stops on the level's full 20 seconds.
        assertEquals("00:20:00", text(pass, R.id.mTime));

        ShadowActivity.IntentForResult shown = nextScreen(pass);
        assertEquals(BackGroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PassSuccessActivty.class.getName(), shown.intent.getComponent().getClassName());
        // 50 points on level 1 earn 2 stars, while 30 earn 1 and 60 earn 3.
        assertEquals(2, shown.intent.getIntExtra("starnum", 0));
        assertEquals(10, shown.intent.getIntExtra("curhitnum", 0));
        assertEquals(50, shown.intent.getIntExtra("curscore", 0));
        SharedPreUtils prefs = new SharedPreUtils(app);
        // Level 1's stars and the highest level passed are stored in shared preferences.
        assertEquals(2, prefs.getInteger("Pass_One"));
        assertEquals(1, prefs.getInteger("Cur_Psss"));
        // a new best for 20 s: toast, uploaded, the cache entry gone
        assertEquals(app.getString(R.string.congratulationsRecord), ShadowToast.getTextOfLatestToast());
        // Lets the upload that was queued run before the backend's records are read.
        ShadowLooper.idleMainLooper();
        JsonObject record = backend.records().get(0);
        assertEquals("2", record.get("type").getAsString());
        assertEquals("50", record.get("score").getAsString());
        assertEquals(50, prefs.getInteger("max_record_speed_20_20"));
        // After a successful upload the cached entry is removed.
        assertFalse(prefs.getAll().containsKey("record_cache_max_record_speed_20_20"));

        // Next: level 2's dialog in the same round screen
        answer(pass, shown, R.id.mPlayNext);
        // Choosing Next on the result screen opens level 2's rules dialog inside the same round
        // screen.
        assertEquals("15次/20秒", text(ShadowDialog.getLatestDialog(), R.id.passtitle));

        // Restarting the menu reloads the list, so level 1 now shows its stars.
        controller.restart().resume();
        RecyclerView list = menu.findViewById(R.id.mRecyclerView);
        HitPad.layOut(list);
        View one = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, one.findViewById(R.id.mStarLayout).getVisibility());
        assertEquals("1", ((TextView) one.findViewById(R.id.mText)).getText().toString());
        tapLevel(menu, 1);
        assertEquals("15次/20秒", text(ShadowDialog.getLatestDialog(), R.id.passtitle));
    }

    @Test
    public void levelMenuRefusesWithoutADeviceAndBeyondTheNextLevelAndShowsTheDifficulty() {
        // With no pad connected, tapping any level shows the not-connected dialog and starts
        // nothing.
        PassMainActivty bare = Robolectric.buildActivity(PassMainActivty.class).setup().get();
        tapLevel(bare, 0);
        assertEquals(app.getString(R.string.ble_noconnect), text(ShadowDialog.getLatestDialog(), R.id.content));
        assertNull(nextScreen(bare));

        HitPad.connectAll(pad);
        SharedPreUtils prefs = new SharedPreUtils(app);
        // With 9 levels passed, position 10, which is level 11, is two levels beyond the last one
        // passed and is refused.
        prefs.setInteger("Cur_Psss", 9);
        PassMainActivty menu = Robolectric.buildActivity(PassMainActivty.class).setup().get();
        tapLevel(menu, 10);
        assertEquals("第 10 关尚未通过", text(ShadowDialog.getLatestDialog(), R.id.content));

        int yellow = app.getResources().getColor(R.color.colorYellow);
        int red = app.getResources().getColor(R.color.colorRed);
        // Each row holds a list position, its number of green difficulty bars and the colour of
        // the difficulty label.
        int[][] levels = {{0, 1, yellow}, {3, 2, yellow}, {6, 3, yellow}, {9, 4, red}};
        for (int[] level : levels) {
            tapLevel(menu, level[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView degree = dialog.findViewById(R.id.passdegree);
            assertEquals("难度", degree.getText().toString());
            assertEquals(level[2], degree.getCurrentTextColor());
            int[] bars = {R.id.iv_diff1, R.id.iv_diff2, R.id.iv_diff3, R.id.iv_diff4};
            for (int i = 0; i < 4; i++) {
                // The first bars up to the level's count are green and the rest are white.
                assertEquals(i < level[1] ? R.drawable.pass_dia_dif_green : R.drawable.pass_dia_dif_white,
                        shadowOf(dialog.findViewById(bars[i]).getBackground()).getCreatedFromResId());
            }
            // Back closes each dialog without starting a round, so no screen is started later.
            dialog.findViewById(R.id.back).performClick();
            assertFalse(dialog.isShowing());
        }
        // The latest dialog is still level 10's, even though it was dismissed.
        assertEquals("55次/50秒", text(ShadowDialog.getLatestDialog(), R.id.passtitle));
        assertNull(nextScreen(menu));
    }

    @Test
    public void roundFailsBelowTheCountAndStarsFollowTheScore() throws Exception {
        // A second pad is connected next to the one the round listens to.
        HitPad other = new HitPad("PAD-B", "00:11:22:33:44:02");
        HitPad.connectAll(pad, other);
        PassActivity pass = round(1, 10, 20);
        pad.hit(900); // before ready-go ends: not counted
        other.hit(900);
        // Nine hits of 300 make 27 points, one hit short of level 1's ten.
        ShadowActivity.IntentForResult shown = play(pass, 20, times(9, 300));
        assertEquals(PassFailActivity.class.getName(), shown.intent.getComponent().getClassName());
        assertEquals(9, shown.intent.getIntExtra("curhitnum", 0));
        assertEquals(27, shown.intent.getIntExtra("curscore", 0));
        // A failed round stores no stars.
        assertEquals(0, new SharedPreUtils(app).getInteger("Pass_One"));

        // again from the fail screen: the rules dialog, then a new round from zero
        answer(pass, shown, R.id.mPlayAgain);
        // Choosing Again resets the score to 0 before the rules dialog is confirmed.
        assertEquals("0", text(pass, R.id.mScore));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        shown = play(pass, 20, times(10, 300));
        // Ten hits of 300 make 30 points: enough to pass with one star.
        assertEquals(1, shown.intent.getIntExtra("starnum", 0));
        answer(pass, shown, R.id.mPlayAgain);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // Ten hits of 600 make 60 points: three stars.
        shown = play(pass, 20, times(10, 600));
        assertEquals(3, shown.intent.getIntExtra("starnum", 0));
        // The stored stars follow the latest pass, now 3.
        assertEquals(3, new SharedPreUtils(app).getInteger("Pass_One"));

        // home: the round closes and tells the menu
        answer(pass, shown, R.id.mPlayHome);
        assertTrue(pass.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pass).getResultCode());
        // Going home from a round where the pad stayed connected reports isdisconnect 0 to the
        // menu.
        assertEquals(0, shadowOf(pass).getResultIntent().getIntExtra("isdisconnect", -1));
    }

    @Test
    public void passingLevelTwelveShowsTheFinalScreen() throws Exception {
        HitPad.connectAll(pad);
        // Level 12 asks for 65 hits in 50 seconds; 65 hits of 100 are enough to pass it.
        PassActivity pass = round(12, 65, 50);
        ShadowActivity.IntentForResult shown = play(pass, 50, times(65, 100));
        assertEquals(PassAllActivity.class.getName(), shown.intent.getComponent().getClassName());
        SharedPreUtils prefs = new SharedPreUtils(app);
        // Passing the last level sets its own flag and records 12 levels passed.
        assertEquals(1, prefs.getInteger("Pass_twelve"));
        assertEquals(12, prefs.getInteger("Cur_Psss"));
        answer(pass, shown, R.id.mHome);
        assertTrue(pass.isFinishing());
    }

    @Test
    public void leavingDuringTheReadySoundStartsNoRound() {
        // The screen's own round opener stops the home music, which would otherwise loop through
        // the long idle.
        ActivityController<PassActivity> controller = roundScreen(1, 10, 20);
        // Back is pressed within the one second the ready-go sound takes.
        controller.get().findViewById(R.id.back).performClick();
        controller.pause().stop().destroy();
        // 22 seconds cover the ready-go second, the 20-second round and a margin.
        ShadowLooper.idleMainLooper(22, TimeUnit.SECONDS);
        // No round music was started and no result screen was requested after leaving.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nextScreen(controller.get()));
    }

    @Test
    public void levelMenuFollowsItsCollapsedPanelAndThePadsLoss() {
        HitPad.connectAll(pad);
        PassMainActivty menu = open(PassMainActivty.class, null).get();
        // Taps the panel to collapse it; levels must still open their dialog afterwards.
        menu.findViewById(R.id.relativeLayout).performClick();   // the panel collapsed
        tapLevel(menu, 0);
        assertEquals("10次/20秒", text(ShadowDialog.getLatestDialog(), R.id.passtitle));
        pad.switchOff();
        // Lets the loss of the connection reach the menu before the next tap.
        ShadowLooper.idleMainLooper();
        tapLevel(menu, 0);
        assertEquals(app.getString(R.string.ble_noconnect), text(ShadowDialog.getLatestDialog(), R.id.content));
    }

    @Test
    public void padLostDuringARoundLeavesTheMenuWithoutDevice() throws Exception {
        HitPad.connectAll(pad);
        ActivityController<PassMainActivty> controller = open(PassMainActivty.class, null);
        tapLevel(controller.get(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        ShadowActivity.IntentForResult start = nextScreen(controller.get());
        // The round is built from the menu's request, so the result can later be handed back to
        // the menu.
        PassActivity pass = Robolectric.buildActivity(PassActivity.class, start.intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The pad goes off after the ready-go second, in the middle of the round.
        pad.switchOff();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        // The round still runs its full 20 seconds and asks for a result screen.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        answer(pass, nextScreen(pass), R.id.mPlayHome);

        // Hands the round's result to the menu as its answer to request 1004, which marks the menu
        // as having no device.
        shadowOf(controller.get()).receiveResult(start.intent, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
        tapLevel(controller.get(), 0);
        assertEquals(app.getString(R.string.ble_noconnect), text(ShadowDialog.getLatestDialog(), R.id.content));

        HitPad.connectAll(pad);           // connected again through the device list
        // Opens the device list; the pad was connected again just before.
        controller.get().findViewById(R.id.iv_ble).performClick();
        // An OK answer from the device list makes the menu see the connected pad again.
        shadowOf(controller.get()).receiveResult(nextScreen(controller.get()).intent, Activity.RESULT_OK, new Intent());
        tapLevel(controller.get(), 0);
        assertEquals("10次/20秒", text(ShadowDialog.getLatestDialog(), R.id.passtitle));
    }
}
