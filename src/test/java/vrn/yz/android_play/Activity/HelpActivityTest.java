/*
 * Checks the help screen: each of the eight rows starts WebActivity with the row's title and a
 * page under a fixed help base address, and back closes each page and then the help screen. The
 * policy link opens PolicyActivity showing policy_text, the same text the home screen's consent
 * dialog shows. shown() finds a text anywhere in a view tree, so the check does not depend on the
 * view ids of either screen.
 */
package vrn.yz.android_play.Activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the help rows open their pages in a WebView; the policy link opens the agreement. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void eachRowOpensItsPageUnderItsTitle() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] rows = {R.id.q1, R.id.q2, R.id.q3, R.id.q4, R.id.q5, R.id.q6, R.id.q7, R.id.q8};
        int[] titles = {R.string.helpList1, R.string.helpList2, R.string.helpList3, R.string.helpList4,
                R.string.helpList5, R.string.helpList6, R.string.helpList7, R.string.helpList8};
        // Matched to rows and titles by index; the last row opens the feedback page, not a help
        // page.
        String[] pages = {"help-video", "help-lyjc", "help-tp", "help", "help-ly", "help-jd", "help-ll", "feedback"};
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            // The page is built from the intent help started, so its title and URL come from that
            // intent.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(help.getString(titles[i]),
                    ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
            // The URL is the fixed base, then the page name, then .html; row three loads
            // help-tp.html.
            assertEquals("http://help.sample.example/" + pages[i] + ".html",
                    shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            web.findViewById(R.id.back).performClick();
            assertTrue(web.isFinishing());
        }
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void policyLinkShowsTheAgreementTextOfTheConsentDialog() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.tv_policy).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        String text = policy.getString(R.string.policy_text);
        assertTrue(shown(policy.getWindow().getDecorView(), text));
        // the home screen's consent dialog shows the same text
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(shown(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), text));
        policy.findViewById(R.id.back).performClick();
        assertTrue(policy.isFinishing());
    }

    /**
     * Searches the tree depth first and stops at the first TextView whose whole text equals the
     * given text; a partial match does not count, and a leaf that is not a TextView gives false.
     */
    private static boolean shown(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
