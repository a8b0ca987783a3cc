/*
 * Tests the form-judging host and its judge screens over the local network. The host shows its
 * address as text and as a QR code, counts the form's time in 10 ms ticks, and takes judges'
 * scores only once time has run out. Tests move the tick count by reflection so that two minutes
 * pass at once. Scores arrive as lines prefixed with a judge's code, and the last field is the
 * score. The host shows each judge's first score and the average of their whole parts.
 */
package vrn.yz.android_play.Activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vrn.yz.android_play.Activity.Lan.dialogShown;
import static vrn.yz.android_play.Activity.Lan.text;

/** J31 品势: the host times the form, then shows and averages the judges' scores. */
@RunWith(RobolectricTestRunner.class)
public class PsActivityTest {
    /**
     * The host screen under test; leave closes it through its back button if a test left it open.
     */
    private PsActivity ps;

    @After
    public void leave() {
        // The judge connection opened during a test is closed before the host, so each test starts
        // without one.
        Lan.closeJudge();
        if (ps != null && !ps.isFinishing()) {
            ps.findViewById(R.id.back).performClick();
        }
    }

    /** Starts the clock and lets the default 120 s run out (12000 ticks of 10 ms). */
    private void playToTheEnd() throws Exception {
        ps.findViewById(R.id.psplay).performClick();
        // Waits until the clock has moved, so the tick count is already running when it is pushed
        // forward.
        Lan.await(() -> !text(ps, R.id.acpstime).equals("00:00:00"));
        // 11998 leaves two 10 ms ticks before 12000, the end of the 120 seconds.
        ReflectionHelpers.setField(ps, "mlCount", 11998L);
        Lan.await(() -> dialogShown(ps.getString(R.string.gameOverJudge)));
    }

    @Test
    public void hostShowsItsAddressTimesTheFormAndTakesTheJudgesScoreAtTimeOut() throws Exception {
        // On Wi-Fi the host serves and shows its address.
        Lan.network(ConnectivityManager.TYPE_WIFI);
        ps = Lan.open(PsActivity.class).get();
        Lan.awaitServer();
        assertEquals("IP:" + Lan.HOST, text(ps, R.id.mainip));
        // The QR code is decoded from its pixels, so the test checks that the image holds exactly
        // the host address.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ps.findViewById(R.id.mainipimg)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(Lan.HOST, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // The score button starts the judge screen, which is built from the intent the host
        // started.
        ps.findViewById(R.id.iv_make_score).performClick();
        DfqActivity judge = Robolectric.buildActivity(DfqActivity.class, shadowOf(ps).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, judge.findViewById(R.id.Pslf).getVisibility());   // the poomsae tab
        ((EditText) judge.findViewById(R.id.InputIpEt)).setText(Lan.HOST);
        judge.findViewById(R.id.sure).performClick();
        // The judge's button turning to connected shows that the link to the host is up.
        Lan.await(() -> text(judge, R.id.sure).equals(judge.getString(R.string.connected)));
        Lan.await(() -> dialogShown(ps.getString(R.string.bc1connect)));
        // Collects the lines the host sends to this judge, used to count the host's answers.
        List<String> fromHost = Lan.linesToJudge();

        ps.findViewById(R.id.psplay).performClick();
        Lan.await(() -> !text(ps, R.id.acpstime).equals("00:00:00"));   // the clock counts up
        judge.findViewById(R.id.Pslf).performClick();                   // 001_2_40.0 during the form
        // The host answers the early score, yet its score field stays 0.
        Lan.await(() -> fromHost.size() == 1);
        assertEquals("0", text(ps, R.id.bc1score));                     // is not taken
        ReflectionHelpers.setField(ps, "mlCount", 11998L);
        Lan.await(() -> dialogShown(ps.getString(R.string.gameOverJudge)));
        // Time out is also spoken aloud by text-to-speech.
        assertEquals(ps.getString(R.string.gameOverJudge),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        Lan.idleFor(1000);                                   // the pad is back at 40
        // Each button changes the judge's running total: 40 minus 0.3 is 39.7.
        judge.findViewById(R.id.Yellowthree).performClick(); // accuracy -0.3
        assertEquals("39.7", text(judge, R.id.Pszf));
        judge.findViewById(R.id.Pslf).performClick();
        Lan.await(() -> text(ps, R.id.bc1score).equals("39.7"));
        // The average drops the fraction: a single 39.7 gives 39.
        assertEquals("39", text(ps, R.id.acpszf));
        Lan.idleFor(1000);
        judge.findViewById(R.id.Redthree).performClick();   // presentation +0.3, +0.1
        judge.findViewById(R.id.Redtwo).performClick();
        // The adjustments shown are the sum of both red buttons, 0.3 plus 0.1, and the total is 40
        // plus 0.4.
        assertEquals("0.4 40.4", text(judge, R.id.Ps_js) + " " + text(judge, R.id.Pszf));
        judge.findViewById(R.id.Pslf).performClick();       // a judge's second score is not taken
        // The host answers the second score too, but keeps the first.
        Lan.await(() -> fromHost.size() == 3);
        assertEquals("39.7", text(ps, R.id.bc1score));

        // Two more judges connect, so the host has three.
        List<String> secondPad = Lan.otherJudge(), thirdPad = Lan.otherJudge();
        Lan.await(() -> secondPad.contains("200") && thirdPad.contains("200"));   // three judges are connected
        Lan.hostLeaves(ps, fromHost, secondPad, thirdPad);   // the host leaves: each pad is told and disconnects
        Lan.await(() -> ShadowToast.showedToast(judge.getString(R.string.serverDis)));
        // After the host leaves, the judge's button goes back to its connect label.
        assertEquals("连接", text(judge, R.id.sure));
    }

    @Test
    public void averagesEachJudgesFirstScoreDroppingFractions() throws Exception {
        // On a mobile network the host is still opened, and the scores are fed to it directly.
        Lan.network(ConnectivityManager.TYPE_MOBILE);
        ps = Lan.open(PsActivity.class).get();
        // Registering judge codes makes messages starting 001, 002 and 003 fill the first, second
        // and third score fields.
        PlayConstant.BiancaiOne = "001";   // three judges, as MoreServer registers them
        PlayConstant.BiancaiTwo = "002";
        PlayConstant.BiancaiThree = "003";
        ps.findViewById(R.id.psplay).performClick();
        Lan.await(() -> !text(ps, R.id.acpstime).equals("00:00:00"));
        // 11000 ticks are 110 seconds, so the pause happens at 1:50.
        ReflectionHelpers.setField(ps, "mlCount", 11000L);
        ps.findViewById(R.id.psplay).performClick();   // paused at 1:50, then started again from 0
        ps.findViewById(R.id.psplay).performClick();
        Lan.await(() -> !text(ps, R.id.acpstime).equals("00:00:00"));
        // Starting again after a pause counts from zero, not from 1:50.
        assertTrue(text(ps, R.id.acpstime).startsWith("00:00:"));
        // Pauses the fresh count so that playToTheEnd's first press starts the clock.
        ps.findViewById(R.id.psplay).performClick();
        playToTheEnd();
        // Scores sent after time out are taken: 38.5 alone averages to 38.
        ps.getClientServerMsg("002_2_38.5");
        assertEquals("38", text(ps, R.id.acpszf));
        ps.getClientServerMsg("001_2_40.0");
        // 40.0 and 38.5 become 40 and 38, so the average is (40 + 38) / 2 = 39.
        assertEquals("39", text(ps, R.id.acpszf));
        // Judge 2's second score of 30.0 is ignored, because only a judge's first score is taken.
        ps.getClientServerMsg("002_2_30.0");
        ps.getClientServerMsg("003_2_37.9");
        assertEquals("40.0 38.5 37.9", text(ps, R.id.bc1score) + " " + text(ps, R.id.bc2score) + " " + text(ps, R.id.bc3score));
        assertEquals("38", text(ps, R.id.acpszf));   // (40 + 38 + 37) / 3
        ps.getClientServerMsg("001_404");            // judge 1 leaves, and judge 2 sends again
        ps.getClientServerMsg("002_2_20.0");
        // Neither judge 1 leaving nor judge 2's later score changes the shown score or the
        // average.
        assertEquals("40.0 38", text(ps, R.id.bc1score) + " " + text(ps, R.id.acpszf));
    }
}
