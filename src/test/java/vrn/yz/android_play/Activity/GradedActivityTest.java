/*
 * Tests GradedActivity in its two modes, time (hits per second over a set number of seconds) and
 * count (mean power over a set number of hits), with HitPad hits. prepare() writes the mode and
 * value into the activity's own preferences before it is built, then clicks prepare; start()
 * clicks play, idles a second and waits until the clock has moved off 00:00:00. Hits before start,
 * after the round ends, or from an unconnected pad are not counted. The backend that stores a
 * finished count round comes from AccountScreens.
 */
package vrn.yz.android_play.Activity;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.HitPad;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J19 考级: time mode (hits per second) and count mode (mean power), with the pad. */
@RunWith(RobolectricTestRunner.class)
public class GradedActivityTest extends AccountScreens {

    private final Application app = RuntimeEnvironment.getApplication();
    private HitPad pad;
    private GradedActivity graded;

    @Before
    public void setUp() throws Exception {
        pad = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad.connectAll(pad);
    }

    /** Opens the test in a mode (0 time, 1 count) with a value (seconds or hits) and resets. */
    private void prepare(int mode, int value) {
        // The chosen value is stored zero-based, so prepare(1, 3) writes chooseNum 2 for a
        // three-hit round.
        app.getSharedPreferences("GradedActivity", Context.MODE_PRIVATE).edit()
                .putInt("timeOrTime", mode).putInt("chooseNum", value - 1).commit();
        graded = Robolectric.buildActivity(GradedActivity.class).setup().get();
        graded.findViewById(R.id.mGradedPrepare).performClick();
    }

    private void play(int mode, int value) {
        prepare(mode, value);
        start();
    }

    private void start() {
        graded.findViewById(R.id.mGradedPlayAndPaused).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the clock has ticked once, as before any real hit (stopping it needs a tick's message)
        HitPad.waitFor(() -> !"00:00:00".equals(((TextView) graded.findViewById(R.id.mGradeTimeCount)).getText().toString()));
    }

    private String average() {
        return ((TextView) graded.findViewById(R.id.mGradeAverageSpeed)).getText().toString();
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void timeModeWithThePadGivesHitsPerSecond() {
        // A one-second time round.
        play(0, 1);
        pad.hit(120);
        pad.hit(450);
        // PAD-B was not passed to connectAll, so its 300 is not recorded and the list holds two
        // hits.
        new HitPad("PAD-B", "00:11:22:33:44:02").hit(300);

        RecyclerView list = graded.findViewById(R.id.mRecyclerView);
        HitPad.layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows are numbered from 1 and show the power, so the second row reads 2st：450.
        assertEquals("2st：450", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.mPlayNumbers)).getText().toString());
        Object gauge = graded.findViewById(R.id.view);
        assertEquals("450", ReflectionHelpers.getField(gauge, "label"));
        // The gauge keeps the raw reading as its label, but its value is 400 for a 450 hit.
        assertEquals(400, (int) ReflectionHelpers.getField(gauge, "value"));

        // The average line gains a number only when the round ends, so the wait ends once the text
        // is longer than the bare label.
        HitPad.waitFor(() -> average().length() > app.getString(R.string.average_speed).length());
        // Two hits in one second give 2 / 1 = 2.0 hits a second.
        assertEquals(app.getString(R.string.average_speed) + "2.0", average());
        assertEquals("平均每秒2.0次", spoken().get(spoken().size() - 1));
        // Each counted hit's power is spoken as it arrives, and the summary is spoken last.
        assertEquals("120", spoken().get(0));
        pad.hit(500);
        // A hit after the round has ended adds no row.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void countModeEndsAtTheChosenHitsWithTheMeanPowerAndARecord() {
        prepare(1, 3);
        pad.hit(100);
        pad.hit(100);
        pad.hit(100);                     // a try before play: no round ends
        // The three hits before play ended no round, so the average label still has no number.
        assertEquals(app.getString(R.string.average_power), average());
        start();
        // 2500 ticks show as 00:25, so one tick is 10 ms.
        ReflectionHelpers.setField(graded, "mlCount", 2500L);   // 25 s have passed
        HitPad.waitFor(() -> ((TextView) graded.findViewById(R.id.mGradeTimeCount)).getText().toString().startsWith("00:25"));
        pad.hit(100);
        pad.hit(200);
        pad.hit(301);
        // The first three hits after play end the round: (100 + 200 + 301) / 3 = 200.33.
        assertEquals(app.getString(R.string.average_power) + "200.33", average());
        assertEquals("平均力量200.33", spoken().get(spoken().size() - 1));
        pad.hit(500);
        // The fourth hit came after the end and is not listed.
        assertEquals(3, ((RecyclerView) graded.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount());

        // Idling lets the end-of-round saving run before the stored record and the backend are
        // read.
        ShadowLooper.idleMainLooper();
        // The record key and the backend's seconds field read 20 and 100 even though the clock
        // showed 00:25.
        assertEquals(3, new SharedPreUtils(app).getInteger("max_record_speed_20_100"));
        assertEquals(1, backend.records().size());
        assertEquals("3", backend.records().get(0).get("score").getAsString());
        assertEquals("100", backend.records().get(0).get("limit").getAsString());
        assertEquals("20", backend.records().get(0).get("seconds").getAsString());
    }

    @Test
    public void theDeviceCannotBeChangedDuringATest() {
        // A 31-second round is still running when the device button is tried.
        play(0, 31);
        graded.findViewById(R.id.iv_ble).performClick();
        assertEquals(app.getString(R.string.banDevices), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(graded).getNextStartedActivity());
    }
}
