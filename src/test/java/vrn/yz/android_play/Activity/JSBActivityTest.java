/*
 * Tests the two-sided pad game in which blue and red each have a bar and hits above the set weight
 * take from the side they land on, plus its settings screen. The pads a to d, connecting, opening,
 * clicking, typing, idling and the picker drag come from PadGames. begin() prepares, begins and
 * idles through the one-second ready sound; the bars are read as left:right. From the numbers here
 * one step is 5, and slots 3 and 4 count three steps per hit.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 竞赛宝: blue against red, hits above the weight drain the other side's bar; J28 its settings. */
@RunWith(RobolectricTestRunner.class)
public class JSBActivityTest extends PadGames {

    /**
     * Toast shown when settings, help or Bluetooth is tried while a game runs.
     */
    private static final String REFUSED = "比赛中不能进行设置！";
    private JSBActivity j;

    /** Prepare, begin, and the ready-go sound (a second). */
    private void begin() {
        click(j, R.id.iv_prepare);
        click(j, R.id.iv_begin);
        idle(1000);
    }

    private void openJsb() {
        j = open(JSBActivity.class, null);
        songLength(ReflectionHelpers.getField(j, "mMediaPlayer"));
    }

    private String bars() {
        return Lan.text(j, R.id.tv_left_num) + ":" + Lan.text(j, R.id.tv_right_num);
    }

    @Test
    public void namedSidesWithAvatarsLoseBarByTheOtherSlotsHitsAboveTheWeightUntilOneIsEmpty() throws Exception {
        // Four pads connected, so slots 3 and 4 are in play.
        connect(4);
        openJsb();
        type(j, R.id.et_name_left, "Li");
        type(j, R.id.et_name_right, "Wang");
        click(j, R.id.iv_left_icon);
        Intent gallery = shadowOf(j).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(j.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning a picture stores a path under jsb_left_pic_path that points to an existing
        // file.
        shadowOf(j).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(new File(new SharedPreUtils(j).getString("jsb_left_pic_path", "")).isFile());

        begin();
        a.hit(0); // not above the weight, 0kg
        a.hit(10);
        b.hit(10);
        c.hit(10);
        d.hit(10);
        // Blue loses 5 for a's hit and 15 for c's, so 100 - 20 = 80; red loses the same from b and
        // d.
        assertEquals("80:80", bars()); // slots 1 and 3 hit blue, 2 and 4 red; 3 and 4 count three steps
        for (int id : new int[]{R.id.iv_setting, R.id.iv_help, R.id.iv_bluetooth}) {
            click(j, id);
            assertEquals(REFUSED, toast());
        }
        assertNull(shadowOf(j).getNextStartedActivity());
        // Six more of c's hits take 6 × 15 = 90, more than the 80 left, so blue ends at 0 and red
        // takes the game.
        for (int i = 0; i < 6; i++) {
            c.hit(10);
        }
        assertEquals("0:80", bars());
        assertEquals("0:1", Lan.text(j, R.id.tv_score));
        // After the game ends, hits no longer change the bars.
        b.hit(10); // the game is over
        assertEquals("0:80", bars());
        click(j, R.id.iv_prepare);
        assertEquals("第二局", Lan.text(j, R.id.tv_numofgame));

        // The names typed earlier are restored when the screen is opened again.
        close(j);
        openJsb();
        assertEquals("Li Wang", Lan.text(j, R.id.et_name_left) + " " + Lan.text(j, R.id.et_name_right));
    }

    @Test
    public void beginNeedsTwoPadsTimeGivesTheGameToTheLongerBarAndThreeGamesMakeAMatch() {
        openJsb();
        click(j, R.id.iv_prepare);
        click(j, R.id.iv_begin);
        // Begin is refused with a toast while fewer than two pads are connected.
        assertEquals("设备未连接！", toast());
        click(j, R.id.iv_bluetooth);
        Intent list = shadowOf(j).getNextStartedActivity();
        connect(2);
        // Pads are connected while the Bluetooth list is open, and the list's result brings the
        // screen back.
        shadowOf(j).receiveResult(list, Activity.RESULT_OK, null);

        // Game one goes to red since blue was hit, game two has no hits and scores nobody, game
        // three goes to blue since red was hit; after the third game the label returns to the
        // first.
        String[] scores = {"0:1", "0:1", "1:1"};
        String[] next = {"第二局", "第三局", "第一局"};
        for (int game = 0; game < 3; game++) {
            begin();
            if (game == 0) {
                a.hit(10); // blue is shorter
            } else if (game == 2) {
                b.hit(10); // red is shorter
            }
            // With the default time a game ends at 60 s: at 59 s the score still shows the
            // previous game's result.
            idle(59_000);
            assertEquals(game == 0 ? "" : scores[game - 1], Lan.text(j, R.id.tv_score));
            idle(1000);
            assertEquals(scores[game], Lan.text(j, R.id.tv_score));
            click(j, R.id.iv_prepare);
            assertEquals(next[game], Lan.text(j, R.id.tv_numofgame));
        }
        // Starting a new match after three games resets the score to 0:0.
        assertEquals("0:0", Lan.text(j, R.id.tv_score));
    }

    @Test
    public void settingsPickTheTimeAndWeightStoreThemAndTheGameUsesThem() {
        connect(2);
        openJsb();
        click(j, R.id.iv_setting);
        Intent asked = shadowOf(j).getNextStartedActivity();
        JSBSettingActivity s = open(JSBSettingActivity.class, asked);
        // Index 1 on the time picker is 90 s; the weight picker is dragged to 30 kg.
        drag(s.findViewById(R.id.npv_d), 1); // 90 s
        drag(s.findViewById(R.id.npv_weights), 30); // 30 kg
        click(s, R.id.back);
        assertTrue(s.isFinishing());
        Intent result = shadowOf(s).getResultIntent();
        // The result carries the time as an int and the weight as text with its unit; both are
        // also saved in preferences.
        assertEquals("90 30kg", result.getIntExtra("jsb_time", 0) + " " + result.getStringExtra("jsb_weight"));
        SharedPreUtils prefs = new SharedPreUtils(s);
        assertEquals("90 30kg", prefs.getInteger("jsb_time", 0) + " " + prefs.getString("jsb_weight", ""));

        shadowOf(j).receiveResult(asked, Activity.RESULT_OK, result);
        // 90 seconds are shown as 01:30:00.
        assertEquals("01:30:00", Lan.text(j, R.id.tv_time));
        begin();
        // A hit equal to the weight does not count; 31 is above it and takes one step of 5.
        a.hit(30);
        assertEquals("100:100", bars());
        a.hit(31);
        assertEquals("95:100", bars());
        // The game now lasts 90 s, so no score shows at 89 s and blue's shorter bar loses at 90 s.
        idle(89_000);
        assertEquals("", Lan.text(j, R.id.tv_score));
        idle(1000);
        assertEquals("0:1", Lan.text(j, R.id.tv_score));
    }

    @Test
    public void testHitsBeforeAMatchEmptyABarButEndNoGame() {
        connect(2);
        openJsb();
        // Twenty hits of 5 take blue's whole 100 before any game has begun.
        for (int i = 0; i < 20; i++) {
            a.hit(10);
        }
        assertEquals("0:100", bars());
        // An emptied bar outside a game awards no score and does not move on to the next game.
        assertEquals("", Lan.text(j, R.id.tv_score));
        click(j, R.id.iv_prepare);
        assertEquals("第一局", Lan.text(j, R.id.tv_numofgame));
    }
}
