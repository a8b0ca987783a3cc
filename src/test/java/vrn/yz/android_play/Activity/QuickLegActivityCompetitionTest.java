/*
 * Runs the quick-leg competition screen through the PadGames helpers. Each test connects pads,
 * ties frames to the clock, opens the activity and sets its pickers by dragging. It then presses
 * Prepare and Play and feeds hits while idle advances time. Scores, medal images, the stored best
 * record and the records sent to the backend are then read, so the order of play, hits and idle
 * decides every expected value.
 */
package vrn.yz.android_play.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;

/** J21 快腿王争霸赛: hits at or above the threshold counted per pad in the time, medals and the record. */
@RunWith(RobolectricTestRunner.class)
public class QuickLegActivityCompetitionTest extends PadGames {

    /**
     * Reassigned when the second test closes and reopens the screen, so later reads always use the
     * newest instance.
     */
    private QuickLegActivityCompetition q;

    /**
     * Prepare must be pressed before Play, and the one-second idle lets the round start before the
     * caller's hits arrive.
     */
    private void play() {
        click(q, R.id.mQuickKingPrepare);
        click(q, R.id.mQuickKingPlay);
        idle(1000);
    }

    @Test
    public void hitsAtTheThresholdCountPerPadUntilTheTimeThenMedalsAndTheRecord() {
        connect(2);
        framesFollowTheClock();
        q = open(QuickLegActivityCompetition.class, null);
        drag(q.findViewById(R.id.diffpicker), 3); // threshold 30
        drag(q.findViewById(R.id.timepicker), -1); // 10 s
        play();
        // With threshold 30 the 30 and the 200 count and the 29 does not, giving 2; the single 31
        // gives the second slot 1.
        a.hit(30);
        a.hit(29);
        a.hit(200);
        b.hit(31);
        assertEquals("2", shown(q, R.id.mFirstScore));
        assertEquals("1", shown(q, R.id.mSecondScore));
        // Ten seconds of idle uses up the 10 s round, so the later 100 leaves the score at 2.
        idle(10_000);
        a.hit(100); // after the time
        assertEquals("2", shown(q, R.id.mFirstScore));
        assertEquals("quick_king_first", image(q.findViewById(R.id.mFirstMedal)));
        idle(1000);
        assertEquals("quick_king_second", image(q.findViewById(R.id.mSecondMedal)));
        // The record stored is the winning count of 2.
        assertEquals(2, (int) BaseActivty.getMaxRecord("max_record_speed_10_40"));
        assertEquals("2", backend.records().get(0).get("type").getAsString());
        assertEquals("10", backend.records().get(0).get("seconds").getAsString());
    }

    @Test
    public void tiesShareTheFirstMedalAndNoTimeLimitIsKeptForTheNextVisit() {
        connect(2);
        framesFollowTheClock();
        q = open(QuickLegActivityCompetition.class, null);
        play(); // 20 s, threshold 0
        // Threshold 0 lets a hit of 0 count, so both slots end at 1 and tie.
        a.hit(0);
        b.hit(10);
        idle(20_000);
        idle(1500); // the second medal comes a second after the round's end, read with room to spare
        assertEquals("quick_king_first", image(q.findViewById(R.id.mFirstMedal)));
        assertEquals("quick_king_first", image(q.findViewById(R.id.mSecondMedal)));

        // The picker is set before closing, and the reopened screen starts with that choice, so
        // the setting outlives the activity instance.
        drag(q.findViewById(R.id.timepicker), 11); // 不限
        close(q);
        q = open(QuickLegActivityCompetition.class, null);
        play();
        idle(1000);
        assertEquals("99:99:99", Lan.text(q, R.id.mQuickKingTime)); // no clock runs
        a.hit(50);
        assertEquals("1", shown(q, R.id.mFirstScore));
    }

    @Test
    public void aLostPadLeavesTheOtherPadsInTheirSlots() {
        connect(2);
        framesFollowTheClock();
        q = open(QuickLegActivityCompetition.class, null);
        // The first connection drops before play, yet b's hit still lands in the second slot
        // rather than shifting into the first.
        a.switchOff();
        idle(10);
        b.hit(50);
        assertEquals("1", shown(q, R.id.mSecondScore));
    }
}
