/*
 * Drives HomeActivity through Robolectric and checks what the user sees and what gets started: the
 * consent dialog and the stored agree_policy flag, the first-run guide, and the view pager with
 * its tabs, tab icons and game tiles, page by page. Each test opens a fresh activity with open().
 * What must carry across screens lives outside the activity, so a second open() in the same test
 * sees what the first one left. Tile taps rely on sinceLastTap() clearing the static
 * lastClickTime, and pager checks rely on frame() letting the scroll finish first.
 */
package vrn.yz.android_play.HomePage;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import vrn.yz.android_play.Activity.DGWActivity;
import vrn.yz.android_play.Activity.GradedActivity;
import vrn.yz.android_play.Activity.JSBActivity;
import vrn.yz.android_play.Activity.JudgeActivity;
import vrn.yz.android_play.Activity.PKActivity;
import vrn.yz.android_play.Activity.PassMainActivty;
import vrn.yz.android_play.Activity.PsActivity;
import vrn.yz.android_play.Activity.QuickLegActivityCompetition;
import vrn.yz.android_play.Activity.SkillMatchNewTestActivity;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.HomePage.fragment.HomePagerFragment;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 consent dialog, J3 first-run guide, and the home pager with its nine game tiles. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * setup() runs create, start and resume before returning, so the dialog and the guide shown by
     * those callbacks are already there when the tests look.
     */
    private HomeActivity open() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Lets the pager's scroll run out and draws one frame, as the screen would. */
    private static void frame(HomeActivity home) {
        // One second of main-looper time lets the pager's scroll settle before its current item or
        // tab icons are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    /** The tiles ignore a tap within a second (wall clock) of the last one: let that second pass. */
    private static void sinceLastTap() {
        // With zero as the last tap time, any wall-clock now is more than a second past it, so the
        // next tap is taken.
        ReflectionHelpers.setStaticField(HomePagerFragment.class, "lastClickTime", 0L);
    }

    @Test
    public void consentDialogNeedsTheTickedBoxAndDecliningClosesHome() {
        HomeActivity home = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.policy_title), shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请先阅读并勾选上述条款", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(new SharedPreUtils(home).getBoolean("agree_policy", false));

        ((CheckBox) dialog.findViewById(R.id.ckb_policy)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new SharedPreUtils(home).getBoolean("agree_policy", false));
        // Agreeing keeps home running; only the negative button, as in decliningConsentClosesHome,
        // finishes it.
        assertFalse(home.isFinishing());

        // once agreed, a later home screen asks no more
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningConsentClosesHome() {
        HomeActivity home = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs anything the click posted to the main thread before the finishing state is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        assertFalse(dialog.isShowing());
        assertFalse(new SharedPreUtils(home).getBoolean("agree_policy", false));
    }

    @Test
    public void firstRunGuideStepsThroughThreeImagesOnce() {
        HomeActivity home = open();
        View guide = home.findViewById(R.id.iv_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide keeps the drawable id of its current image in its tag, which is how the test
        // tells which of the three is showing.
        assertEquals(R.drawable.pic_guide_a1, guide.getTag());
        guide.performClick();
        assertEquals(R.drawable.pic_guide_a2, guide.getTag());
        guide.performClick();
        assertEquals(R.drawable.pic_guide_a3, guide.getTag());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        // A second open in the same test keeps the guide hidden, so finishing it is remembered
        // beyond the activity that showed it.
        assertEquals(View.GONE, open().findViewById(R.id.iv_guide).getVisibility());
    }

    @Test
    public void pagerTabsAndNineTilesOpenTheirGames() {
        HomeActivity home = open();
        ViewPager pager = home.findViewById(R.id.viewpager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());

        ImageView game = home.findViewById(R.id.iv_game);
        ImageView competition = home.findViewById(R.id.iv_competition);
        home.findViewById(R.id.tv_game).performClick();
        frame(home);
        assertEquals(1, pager.getCurrentItem());
        // Drawables cannot be compared by resource id directly, so the shadow's
        // getCreatedFromResId is used to check which icon each tab shows.
        assertEquals(R.drawable.yl_click, shadowOf(game.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ss_normal, shadowOf(competition.getDrawable()).getCreatedFromResId());
        competition.performClick();
        frame(home);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.ss_click, shadowOf(competition.getDrawable()).getCreatedFromResId());

        // games[page][i] is the activity that tile i on that page must start; the last page holds
        // one game, so its loop taps only iv_pic1.
        Class<?>[][] games = {
                {QuickLegActivityCompetition.class, JudgeActivity.class, GradedActivity.class, PsActivity.class},
                {PKActivity.class, PassMainActivty.class, SkillMatchNewTestActivity.class, JSBActivity.class},
                {DGWActivity.class}};
        int[] tiles = {R.id.iv_pic1, R.id.iv_pic2, R.id.iv_pic3, R.id.iv_pic4};
        int[] names = {R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4};
        String[] page0 = {home.getString(R.string.home_kt), home.getString(R.string.title_judge),
                home.getString(R.string.graded), home.getString(R.string.ps)};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            // Tiles are looked up in the page fragment's own view rather than through home,
            // because every page reuses the same tile ids and an activity-wide lookup could land
            // on another page.
            View view = adapter.getItem(page).getView();
            for (int i = 0; i < games[page].length; i++) {
                if (page == 0) {
                    assertEquals(page0[i], ((TextView) view.findViewById(names[i])).getText().toString());
                }
                // Music is restarted before every tap, so the isPlaying check after it shows that
                // this tap stopped the music.
                BaseApplication.getInstance().startHomeBgMusic();
                sinceLastTap();
                view.findViewById(tiles[i]).performClick();
                assertEquals(games[page][i].getName(),
                        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
                assertFalse(BaseApplication.mediaPlayer.isPlaying());
            }
        }
        // the empty slots of the last page open nothing; a second tap within a second is ignored
        View last = adapter.getItem(2).getView();
        sinceLastTap();
        // DGWActivity still starts on the first iv_pic1 tap right after this one, so a tap on an
        // empty slot does not open the one-second window; only the second iv_pic1 tap falls inside
        // it.
        last.findViewById(R.id.iv_pic2).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        last.findViewById(R.id.iv_pic1).performClick();
        last.findViewById(R.id.iv_pic1).performClick();
        assertEquals(DGWActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
