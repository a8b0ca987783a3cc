/*
 * Checks application start-up and the splash screen. The first test confirms the singleton
 * application, Fresco's set-up, the database file name and an empty PK record table, then follows
 * the five-second countdown to HomeActivity. The others check the application's speech helper and
 * that tapping the countdown label opens home at once and cancels the timer so nothing opens a
 * second time.
 */
package vrn.yz.android_play.Activity;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.TimeUnit;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the application starts and the splash opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void appStartsAndSplashOpensHomeAfterFiveSeconds() {
        BaseApplication app = BaseApplication.getInstance();
        assertSame(app, RuntimeEnvironment.getApplication());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(app.getDb().getPath().endsWith("vrn-db"));
        // A fresh install has no PK records.
        assertEquals(0, app.getDaoSession().getPkRecordDao().count());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The splash starts the shared media player as soon as it is set up.
        assertTrue(BaseApplication.mediaPlayer.isPlaying());
        // The label counts down one per second, so after 4 of 5 seconds it reads 1 and nothing has
        // been started yet.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertEquals("1 " + guide.getString(R.string.goahead),
                ((TextView) guide.findViewById(R.id.gdtime)).getText().toString());

        // The fifth second ends the countdown, starts home and finishes the splash.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void applicationSpeaksAMessage() {
        BaseApplication.getInstance().tTsEveryTime("欢迎");
        // The main looper is idled before the last spoken text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("欢迎", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void tapOnLabelOpensHomeOnceAtOnce() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertFalse(guide.isFinishing());
        // The tap does not wait for the countdown.
        guide.findViewById(R.id.gdtime).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // the countdown was stopped: running out later opens nothing more
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
