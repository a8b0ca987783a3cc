package vrn.yz.android_play.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import vrn.yz.android_play.R;
import vrn.yz.android_play.db.DBTool;
import vrn.yz.android_play.db.PkRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 快腿王争霸 PK: a timed round of numbered players, saved one local record per named slot. */
@RunWith(RobolectricTestRunner.class)
public class PKActivityTest extends PadGames {

    private static String row(PkRecord r) {
        return r.getTurn() + " " + r.getGroup() + " " + r.getUsername() + " " + r.getDuration() + "s "
                + r.getDifficulty() + " " + r.getScore() + " #" + r.getRanking();
    }

    private static String numbers(PKActivity p) {
        return Lan.text(p, R.id.edt_1) + " " + Lan.text(p, R.id.edt_2) + " " + Lan.text(p, R.id.edt_3) + " "
                + Lan.text(p, R.id.edt_4);
    }

    @Test
    public void aRoundOfNumberedPlayersInAGroupAndTurnSavesOneRecordPerNamedSlot() throws Exception {
        connect(2);
        framesFollowTheClock();
        PKActivity p = open(PKActivity.class, null);
        drag(p.findViewById(R.id.timepicker), -1); // 10 s
        drag(p.findViewById(R.id.diffpicker), 2); // threshold 20
        drag(p.findViewById(R.id.grouppicker), 1);
        drag(p.findViewById(R.id.turnpicker), 1);
        click(p, R.id.mQuickKingPrepare);
        type(p, R.id.edt_1, "7");
        type(p, R.id.edt_3, "");
        type(p, R.id.edt_4, "");
        click(p, R.id.mQuickKingPlay);
        idle(1000);
        a.hit(25);
        a.hit(19);
        b.hit(20);
        b.hit(40);
        b.hit(90);
        assertEquals("1", Lan.text(p, R.id.mFirstScore));
        assertEquals("3", Lan.text(p, R.id.mSecondScore));
        click(p, R.id.iv_ble);
        assertEquals(p.getString(R.string.banDevices), toast());

        long end = System.currentTimeMillis() + 30_000; // the round's clock runs on a timer thread
        while (p.findViewById(R.id.iv_make_score).getAlpha() < 1f) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle(10); // frames keep coming
        }
        assertEquals("00:00:00", Lan.text(p, R.id.mQuickKingTime));
        assertEquals("quick_king_first", image(p.findViewById(R.id.mSecondMedal)));
        idle(1000);
        assertEquals("quick_king_second", image(p.findViewById(R.id.mFirstMedal)));

        click(p, R.id.iv_make_score);
        assertEquals(p.getString(R.string.saveSuccess), toast());
        List<PkRecord> saved = DBTool.getAllRecord();
        assertEquals(2, saved.size());
        assertEquals("决赛 B组 07 10s 20 1 #2", row(saved.get(0)));
        assertEquals("决赛 B组 08 10s 20 3 #1", row(saved.get(1)));
        assertEquals("   ", numbers(p));
    }

    @Test
    public void aNumberFillsTheNextSlotsZeroPaddedAndSaveWaitsForARound() {
        framesFollowTheClock();
        PKActivity p = open(PKActivity.class, null);
        type(p, R.id.edt_1, "98");
        assertEquals("098 099 100 101", numbers(p));
        type(p, R.id.edt_1, "9");
        assertEquals("09 10 11 12", numbers(p));
        click(p, R.id.iv_make_score);
        assertNull(toast());
        assertTrue(DBTool.getAllRecord().isEmpty());
        click(p, R.id.iv_details);
        assertEquals(PKLocalRecordActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLostPadLeavesTheOtherPadsInTheirSlots() {
        connect(2);
        framesFollowTheClock();
        PKActivity p = open(PKActivity.class, null);
        a.switchOff();
        idle(10);
        b.hit(50);
        assertEquals("1", Lan.text(p, R.id.mSecondScore));
    }
}
