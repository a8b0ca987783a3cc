package standin;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import vrn.yz.android_play.Activity.GuideActivity;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine, where Robolectric is the Android host: it starts the backend and WeChat stand-ins,
 * switches a hit pad stand-in on, launches the manifest's launcher activity under the manifest's Application,
 * lets the splash run out, opens the screen that the splash starts and prints what that screen shows, page by page of its pager.
 * Run it with: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendStandIn.start();
        WeChatStandIn.start(RuntimeEnvironment.getApplication());
        new HitPad("HitPad-1", "00:11:22:33:44:01"); // a hit pad in range, for the device list
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(guide).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        print(home.getWindow().getDecorView(), "");
        ViewPager pager = home.findViewById(R.id.viewpager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            System.out.println("== page " + (page + 1) + " ==");
            View shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
            print(shown, "");
        }
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE || view instanceof ViewPager) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
