/*
 * Checks that the user centre shows what was saved locally: avatar, hall name, masked phone,
 * points and the medal list. SharedPreUtils writes the values before the activity is built, and
 * the main looper is idled before anything is read.
 */
package vrn.yz.android_play.Activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

    /** J10: the saved user's avatar, hall name, masked phone and points, and the six medals, two earned. */
    @Test
    public void showsTheSavedUser() {
        SharedPreUtils prefs = new SharedPreUtils(RuntimeEnvironment.getApplication());
        prefs.setString("user_hall_name", "Dragon Hall");
        prefs.setString("user_phone", "13812345678");
        prefs.setInteger("user_point", 120);
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Runs posted main-thread work so the views and medal list are filled before they are
        // read.
        ShadowLooper.idleMainLooper();
        View screen = center.getWindow().getDecorView();

        assertNotNull(((ImageView) center.findViewById(R.id.iv_icon)).getDrawable());
        assertEquals("Dragon Hall", text(screen, R.id.tv_user_club));
        // The mask keeps the first three and last two digits and stars the six between.
        assertEquals("138******78", text(screen, R.id.tv_user_phone));
        // The points line is the integral_ label followed directly by the number 120.
        assertEquals(center.getString(R.string.integral_) + "120", text(screen, R.id.tv_user_point));
        RecyclerView medals = center.findViewById(R.id.recycler);
        assertEquals(6, medals.getAdapter().getItemCount());
        assertEquals(center.getString(R.string.integral1), text(medals.getChildAt(0), R.id.tv_title));
        // With 120 points the second medal is selected and the third is not.
        assertTrue(medals.getChildAt(1).findViewById(R.id.imageView).isSelected());
        assertFalse(medals.getChildAt(2).findViewById(R.id.imageView).isSelected());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
