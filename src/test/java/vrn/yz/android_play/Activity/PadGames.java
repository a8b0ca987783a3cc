/*
 * Sets up the tests of the multi-pad games on top of the account screens' set-up. Before each test
 * it points DBTool's static pkRecordDao at the current application's DAO session. It also
 * stretches the host's looping music to a song's length. Tests then connect pads with connect,
 * open screens with open, move the clock with idle, and read what is shown with shown and image.
 * Every screen opened through open is remembered, and after the test the ones still alive are torn
 * down in opening order.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.view.DraweeView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.db.DBTool;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the multi-pad games' and PK records' tests: the account screens' backend and io
 * scheduling, no pads known, DBTool on this test's database (a process opens one; each test is a new
 * process here), and every screen opened closed again.
 */
public abstract class PadGames extends AccountScreens {

    /**
     * The pads in slot order, set only by connect; any slot past the connected count is null.
     */
    protected HitPad a, b, c, d;
    /**
     * Each controller made by open, kept so closeScreens can tear it down; close destroys a screen
     * but leaves it in this list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshProcess() {
        // Replaces the static DAO with the one from this test's application, so DBTool writes to
        // this test's database.
        ReflectionHelpers.setStaticField(DBTool.class, "pkRecordDao",
                BaseApplication.getInstance().getDaoSession().getPkRecordDao());
        // Needs the application's player to exist already, since its shadow's media info is read
        // and changed in place.
        songLength(ReflectionHelpers.getField(BaseApplication.getInstance(), "mediaPlayer"));
    }

    /**
     * The host gives every sound a second; music that loops gets a song's length, since the host's player
     * doubles its pending events on each loop and long idling would never end.
     */
    static void songLength(MediaPlayer music) {
        ShadowMediaPlayer.MediaInfo info = shadowOf(music).getMediaInfo();
        // The shadow keeps its timed events keyed by millisecond offset; the raw cast lets the
        // entries be moved.
        @SuppressWarnings("unchecked") Map<Integer, Object> events = (Map) info.events;
        // Moves whatever event sat at the old end, such as the completion, to 600 000 ms (ten
        // minutes), so a looping track ends far less often while the test idles.
        events.put(600_000, events.remove(info.duration));
        info.duration = 600_000;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Skips screens already destroyed through close, so none is torn down twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Connects this many pads (PAD-A, PAD-B, ...) through the device list: a, b, c, d in slot order. */
    protected void connect(int count) {
        // The count must be at least 1, because a is always read from pads[0].
        HitPad[] pads = new HitPad[count];
        for (int i = 0; i < count; i++) {
            // Names and addresses follow the slot: for count 2 this makes PAD-A at
            // 00:11:22:33:44:01 and PAD-B at 00:11:22:33:44:02.
            pads[i] = new HitPad("PAD-" + (char) ('A' + i), "00:11:22:33:44:0" + (i + 1));
        }
        HitPad.connectAll(pads);
        a = pads[0];
        b = count > 1 ? pads[1] : null;
        c = count > 2 ? pads[2] : null;
        d = count > 3 ? pads[3] : null;
    }

    /**
     * Screens whose clouds move without end are drawn as the test moves the clock (else idling never
     * ends); a change waits for the next frame, so such tests idle for a time rather than only now.
     */
    static void framesFollowTheClock() {
        // With the choreographer paused, frame callbacks run only when the looper's clock is moved
        // forward, not at once.
        ShadowChoreographer.setPaused(true);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate and resume before the screen is recorded for
        // clean-up.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Runs the tasks the screen posted while starting, so the returned screen has already
        // drawn its first state.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    protected void close(Activity activity) {
        // Every controller holding this activity is destroyed; closeScreens later skips it because
        // it is destroyed.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due
        // within that time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The text of a score or clock, without the padding spaces. */
    static String shown(Activity activity, int id) {
        // Turns no-break and thin spaces into plain spaces before trimming, so padding made of
        // either kind is cut from both ends; spaces inside the text stay.
        return Lan.text(activity, id).replace('\u00a0', ' ').replace('\u2009', ' ').trim();
    }

    /** Drags the picker by this many rows: a positive count picks later values. */
    static void drag(View picker, int rows) {
        // The picker needs a measured height before a drag can be sized in rows.
        HitPad.layOut(picker);
        // Each row is a third of the picker's height: with a height of 300 and rows 2, the finger
        // moves from y 100000 up to 99800.
        float from = 100000, to = from - rows * picker.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        // The arguments after the action are x 1, then y, then meta state 0, so only y moves; all
        // three events share one timestamp.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, from, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, to, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, to, 0));
    }

    /** The resource name of the image a drawee view shows (given as a res: URI or a resource), or null. */
    static String image(View view) {
        DraweeView<?> drawee = (DraweeView<?>) view;
        Matcher m = Pattern.compile("res://[^/]*/(\\d+)").matcher(String.valueOf(drawee.getController()));
        // Falls back to the resource the current drawable was made from; with no drawable the id
        // is 0.
        int id = m.find() ? Integer.parseInt(m.group(1))
                : drawee.getDrawable() == null ? 0 : shadowOf(drawee.getDrawable()).getCreatedFromResId();
        // Returns null when no id was found, so callers can tell an empty view from a resource.
        return id > 0 ? view.getResources().getResourceEntryName(id) : null;
    }
}
