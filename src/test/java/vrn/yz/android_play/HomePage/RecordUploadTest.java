/*
 * Plays a graded time round against a connected HitPad and follows one record through the backend
 * inherited from AccountScreens. A record accepted by the backend leaves no cache entry; a record
 * made while the backend is down is also kept under record_cache_ plus its key; opening
 * HomeActivity later sends it and shows the record dialog for it. tearDown brings the backend back
 * up, so a failing test still leaves it usable for the next.
 */
package vrn.yz.android_play.HomePage;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.HitPad;
import vrn.yz.android_play.Activity.AccountScreens;
import vrn.yz.android_play.Activity.GradedActivity;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J32: a new personal record is stored, cached and uploaded; a failed upload is sent again by the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest extends AccountScreens {

    @After
    public void tearDown() {
        backend.setDown(false);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newRecordIsUploadedOrKeptUntilHomeSendsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HitPad pad = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad.connectAll(pad);
        SharedPreUtils prefs = new SharedPreUtils(app);
        String key = "max_record_power_3";

        // the 考级 time mode keeps the hardest hit as record level 3
        app.getSharedPreferences("GradedActivity", Context.MODE_PRIVATE).edit().putInt("chooseNum", 30).commit();
        GradedActivity graded = Robolectric.buildActivity(GradedActivity.class).setup().get();
        graded.findViewById(R.id.mGradedPrepare).performClick();
        graded.findViewById(R.id.mGradedPlayAndPaused).performClick();
        // Idling a second runs what the prepare and play taps scheduled, so the hit lands in a
        // running round.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pad.hit(200);
        ShadowLooper.idleMainLooper();
        JsonObject sent = backend.records().get(0);
        assertEquals("1", sent.get("type").getAsString());
        assertEquals("3", sent.get("level").getAsString());
        assertEquals("200", sent.get("score").getAsString());
        // 200 is both the score sent and the stored best; with the upload accepted, no cache key
        // is left for it.
        assertEquals(200, prefs.getInteger(key));
        assertFalse(prefs.getAll().containsKey("record_cache_" + key));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog width is the screen width times 0.4, truncated to int; a 480-pixel-wide
        // display would give 192.
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 0.4), dialog.getWindow().getAttributes().width);
        assertEquals("恭喜你破最高纪录", text(dialog, R.id.tv_title));
        assertEquals("新创 [ 等级3级 ] 记录", text(dialog, R.id.tv_des));
        assertEquals("200", text(dialog, R.id.tv_score));

        backend.setDown(true);
        pad.hit(250);
        ShadowLooper.idleMainLooper();
        assertEquals(250, prefs.getInteger(key));
        // With the backend down, 250 becomes the new best and is also cached for a later send, the
        // backend still holds only the first record, and no new dialog replaces the first.
        assertEquals(250, prefs.getInteger("record_cache_" + key));
        assertEquals(1, backend.records().size());
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        backend.setDown(false);
        // agree_policy keeps the consent dialog away, and is_first_main is cleared as well, before
        // home opens.
        prefs.setBoolean("agree_policy", true);
        prefs.setBoolean("is_first_main", false);
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Home resends the cached 250, removes its cache key once the send is accepted, and shows
        // the record dialog with that score.
        assertEquals(2, backend.records().size());
        assertEquals("250", backend.records().get(1).get("score").getAsString());
        assertFalse(prefs.getAll().containsKey("record_cache_" + key));
        assertEquals("250", text(ShadowDialog.getLatestDialog(), R.id.tv_score));
    }
}
