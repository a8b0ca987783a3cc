/*
 * Plays the power match screen through the PadGames helpers with two pads, each feeding its own
 * lane list. Pickers set the hits per lane, the time limit and whether scores show totals or
 * averages. Play starts a match that ends when every lane is full or time runs out. Medals, the
 * best record and the uploaded record follow the end. Without Play, hits fill lanes in test mode,
 * and filling them ends nothing.
 */
package vrn.yz.android_play.Activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J20 功力赛: a lane per pad lists its hit powers; counts, time, ranking, medals and the record. */
@RunWith(RobolectricTestRunner.class)
public class SkillMatchNewTestActivityTest extends PadGames {

    /**
     * The one activity reused across both plays of the second test.
     */
    private SkillMatchNewTestActivity s;

    private void openWithTwoPads() {
        connect(2);
        s = open(SkillMatchNewTestActivity.class, null);
    }

    /** Prepare, Play, and the ready-go sound (a second). */
    private void play() {
        click(s, R.id.mSkPrepare);
        click(s, R.id.mSkPlay);
        idle(1000);
    }

    /**
     * Reads each row's mPlayNumbers text in child order after HitPad.layOut has run on the list,
     * so only rows that layout produced are counted.
     */
    private List<String> lane(int id) {
        RecyclerView list = s.findViewById(id);
        HitPad.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.mPlayNumbers)).getText().toString());
        }
        return rows;
    }

    @Test
    public void eachLaneListsItsPadsPowersUntilAllHaveTheCountThenMedalsAndTheRecord() {
        openWithTwoPads();
        assertEquals("PAD-B", Lan.text(s, R.id.mSkTwoName));
        assertEquals(View.VISIBLE, s.findViewById(R.id.mSkTwoLayout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.mSkThreeLayout).getVisibility());
        drag(s.findViewById(R.id.mSkTimePicker), 1); // two hits a lane
        play();
        // Lane one keeps 100 and 51 and ignores the later 70, so its total is 151 and its average
        // 151/2 = 75.5; lane two's single 30 averages to 30.0.
        a.hit(100);
        a.hit(51);
        b.hit(30);
        a.hit(70); // lane one already has its two
        assertEquals(Arrays.asList("1st：100", "2st：51"), lane(R.id.mSkOneRecyclerView));
        assertEquals("151", shown(s, R.id.mSkOneScore));
        drag(s.findViewById(R.id.mSkChooseShowPicker), 1); // averages
        assertEquals("75.5", shown(s, R.id.mSkOneScore));
        assertEquals("30.0", shown(s, R.id.mSkTwoScore));

        // Only the second lane's second hit fills every lane, so the match ends here and not at
        // lane one's second hit.
        b.hit(40); // every lane is full: the match ends
        // Zero idle runs the tasks already queued, which brings the record toast and the first
        // medal.
        idle(0);
        assertEquals(s.getString(R.string.congratulationsRecord), toast());
        // the medals come as res://vrn.yz.android_play/2131558629..32, the ids res/values/public.xml pins
        assertEquals("quick_king_first", image(s.findViewById(R.id.mSkMedalOneImg)));
        assertEquals(View.GONE, s.findViewById(R.id.mSkMedalTwoImg).getVisibility()); // a second later
        idle(1000);
        assertEquals("quick_king_second", image(s.findViewById(R.id.mSkMedalTwoImg)));
        // The record stored and uploaded is the winning total 151, not the average shown on
        // screen.
        assertEquals(151, (int) BaseActivty.getMaxRecord("max_record_power_3"));
        assertEquals("151", backend.records().get(0).get("score").getAsString());
        assertEquals("3", backend.records().get(0).get("level").getAsString());
    }

    @Test
    public void timeEndsAMatchShortOfItsCountTiesShareAMedalAndNoLimitRunsOn() {
        openWithTwoPads();
        // A saved best of 500 that this match cannot beat; it stays 500 and nothing is uploaded.
        BaseActivty.saveMaxRecord("max_record_power_3", 500);
        drag(s.findViewById(R.id.mSkTimePicker), 42); // no count limit
        play();
        a.hit(60);
        b.hit(60);
        // At 9.9 s no medal shows; the extra 200 ms passes ten seconds, the default limit, and the
        // tied 60s both get first.
        idle(9900);
        assertNull(image(s.findViewById(R.id.mSkMedalOneImg)));
        idle(200); // ten seconds
        assertEquals("quick_king_first", image(s.findViewById(R.id.mSkMedalOneImg)));
        assertEquals("quick_king_first", image(s.findViewById(R.id.mSkMedalTwoImg)));
        // A hit after the match is not added, so lane one still has one row.
        a.hit(5); // after the match
        assertEquals(1, lane(R.id.mSkOneRecyclerView).size());
        assertEquals(500, (int) BaseActivty.getMaxRecord("max_record_power_3"));
        assertTrue(backend.records().isEmpty());

        drag(s.findViewById(R.id.mSkSecondPicker), 12); // no time limit
        // Play again on the same activity clears the lanes, so after one 5 the lane holds one row.
        play();
        idle(1000);
        assertEquals("99:99:99", Lan.text(s, R.id.mSkTime)); // no clock runs
        a.hit(5);
        assertEquals(View.GONE, s.findViewById(R.id.mSkMedalOneImg).getVisibility());
        assertEquals(1, lane(R.id.mSkOneRecyclerView).size());
        // Pressing iv_ble during a running match is refused with the banDevices toast.
        click(s, R.id.iv_ble);
        assertEquals(s.getString(R.string.banDevices), toast());
    }

    @Test
    public void lanesFilledInTestModeEndNoMatch() {
        // Without Play, the hits fill lanes but end no match, so no toast, medal or upload
        // follows.
        openWithTwoPads(); // one hit a lane
        a.hit(50);
        b.hit(60);
        idle(1000);
        assertNull(toast());
        assertNull(image(s.findViewById(R.id.mSkMedalOneImg)));
        assertTrue(backend.records().isEmpty());
    }
}
