/*
 * Tests a judge pad, DfqActivity, talking over loopback to a JudgeActivity host in the same
 * process, using the Lan helpers to open the host, idle loopers and read texts and dialogs. The
 * first test walks a whole session: address checks, connecting, the host answering every score
 * code with a "400" line, two judges agreeing on a code, a tap repeated within a second being
 * dropped, the test signal, and the confirmed exit with the host's disconnect notice. The second
 * plays the host with a bare ServerSocket on port 8000 and drops the link to check the pad falls
 * back to unconnected. leave() runs after each test so the next starts with no judge link and no
 * open host.
 */
package vrn.yz.android_play.Activity;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.R;
import vrn.yz.android_play.SocketMoreUtil.MoreClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vrn.yz.android_play.Activity.Lan.dialogShown;
import static vrn.yz.android_play.Activity.Lan.text;

/** J30 打分器: a judge's pad talking over loopback to a 实战竞技 host on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DfqActivityTest {
    private ActivityController<JudgeActivity> hostController;
    private JudgeActivity host;

    @After
    public void leave() {
        // Closes the judge link before the host is backed out and destroyed.
        Lan.closeJudge();
        // Back is clicked only on a host that is still open; the second test never opens one, so
        // host stays null there.
        if (host != null && !host.isFinishing()) {
            host.findViewById(R.id.back).performClick();
        }
        if (hostController != null) {
            hostController.destroy();
        }
    }

    @Test
    public void padChecksTheHostAddressConnectsSendsEachCodeAndLeaves() throws Exception {
        // The reported network is set to Wi-Fi before the host opens.
        Lan.network(ConnectivityManager.TYPE_WIFI);
        hostController = Lan.open(JudgeActivity.class);
        host = hostController.get();
        // The host's server must be listening before the pad is built and asked to connect.
        Lan.awaitServer();
        host.findViewById(R.id.iv_make_score).performClick();
        // The pad is built from the intent the host started, so it gets whatever extras the host
        // put on it.
        DfqActivity judge = Robolectric.buildActivity(DfqActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        judge.findViewById(R.id.RedOne).performClick();
        // Before a link exists, a score tap only shows the bc_zj dialog.
        assertTrue(dialogShown(judge.getString(R.string.bc_zj)));    // not connected yet
        EditText address = judge.findViewById(R.id.InputIpEt);
        judge.findViewById(R.id.sure).performClick();
        // Idling with 0 runs the work already queued, which is what makes the dialog visible.
        Lan.idleFor(0);
        assertTrue(dialogShown(judge.getString(R.string.ipNotNull)));
        // An address with an octet above 255 is refused with notIp rather than tried.
        address.setText("127.0.0.256");
        judge.findViewById(R.id.sure).performClick();
        Lan.idleFor(0);
        assertTrue(dialogShown(judge.getString(R.string.notIp)));

        address.setText(Lan.HOST);
        judge.findViewById(R.id.sure).performClick();
        Lan.await(() -> text(judge, R.id.sure).equals(judge.getString(R.string.connected)));
        Lan.await(() -> text(host, R.id.judge_ment1).equals(host.getString(R.string.judgeset_ment1)));
        assertTrue(dialogShown(host.getString(R.string.bc1connect)));
        assertEquals("001", PlayConstant.BiancaiOne);   // the host's id for the judge is the one the pad sends
        assertEquals(PlayConstant.BiancaiOne, PlayConstant.LastIp);
        // Collects the lines the host sends back to the pad; it grows as answers arrive, so the
        // later waits compare its size.
        List<String> fromHost = Lan.linesToJudge();

        // Indexes 0 to 3 are red and 4 to 7 yellow, which the host shows as blue; the points are i
        // % 4 + 2, so for i = 5, Yellowtwo, the host shows blue plus 3.
        int[] buttons = {R.id.RedOne, R.id.Redtwo, R.id.Redthree, R.id.Redfour,
                R.id.YellowOne, R.id.Yellowtwo, R.id.Yellowthree, R.id.Yellowfour};
        for (int i = 0; i < buttons.length; i++) {
            judge.findViewById(buttons[i]).performClick();   // sends 001_11 ... 001_18
            String shown = host.getString(i < 4 ? R.string.red : R.string.blue) + "+" + (i % 4 + 2) + "分";
            Lan.await(() -> text(host, R.id.judge_ment1).equals(shown));
            int acks = i + 1;
            // Each sent code gets exactly one answer line, so after tap i the list holds i + 1
            // lines.
            Lan.await(() -> fromHost.size() == acks);
            if (i == 0) {
                // Feeds the host judge 002's copy of the first code directly; within the agreement
                // window the red score becomes 2, the value RedOne carries.
                host.getClientServerMsg("002_11");          // a second judge agrees within the window
                Lan.idleFor(1500);
                assertEquals("2", text(host, R.id.mjudgeRedScore));
            }
            Lan.idleFor(1000);                              // the pad takes one tap a second
        }
        judge.findViewById(R.id.RedOne).performClick();
        // The second tap falls within the one-second gap after the first, so only one code is sent
        // and nine answers are expected in all.
        judge.findViewById(R.id.RedOne).performClick();
        Lan.await(() -> fromHost.size() == 9);
        // Gives any extra answer time to arrive before the list is checked for exactly nine "400"
        // lines.
        Thread.sleep(200);
        assertEquals(Collections.nCopies(9, "400"), fromHost);   // the second tap within the second was not sent

        // The test button shows testSignal on the host and testSendSuc on the pad.
        judge.findViewById(R.id.testbtn).performClick();
        Lan.await(() -> dialogShown(host.getString(R.string.testSignal)));
        assertTrue(dialogShown(judge.getString(R.string.testSendSuc)));

        // Back does not leave at once; it shows the exitBC dialog, and only its sure button
        // finishes the pad.
        judge.findViewById(R.id.back).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(judge.getString(R.string.exitBC), Lan.latestDialog());
        confirm.findViewById(R.id.sure).performClick();
        assertTrue(judge.isFinishing());
        // After the exit the host clears the judge's line and shows bc1dis.
        Lan.await(() -> text(host, R.id.judge_ment1).isEmpty());
        assertTrue(dialogShown(host.getString(R.string.bc1dis)));
    }

    @Test
    public void padWhoseHostDropsTheLinkIsNotConnected() throws Exception {
        // A plain server on port 8000 stands in for the host's phone, which is where the pad
        // connects.
        try (ServerSocket hostPhone = new ServerSocket(8000)) {
            MoreClient pad = MoreClient.getInstance(Lan.HOST);
            hostPhone.accept().close();                     // the host hangs up at once
            // Once the link is dropped the client sets cachedThreadPool to null; waiting for that
            // shows the drop was noticed.
            Lan.await(() -> ReflectionHelpers.getField(pad, "cachedThreadPool") == null);
            MoreClient.getInstance(Lan.HOST).sendmsg("001_130");   // a new client, not the closed one
            Lan.closeJudge();
        }
        // Built without a host intent, as when the pad screen is opened by itself.
        DfqActivity judge = Robolectric.buildActivity(DfqActivity.class).setup().get();
        try (ServerSocket hostPhone = new ServerSocket(8000)) {
            ((EditText) judge.findViewById(R.id.InputIpEt)).setText(Lan.HOST);
            judge.findViewById(R.id.sure).performClick();
            try (Socket link = hostPhone.accept()) {
                // The fake host answers one "200" line and closes, so the pad sees a link that
                // came up and then went away.
                link.getOutputStream().write("200\r\n".getBytes());
            }                                               // the host's phone is gone
        }
        // A dropped link shows the server-gone toast and sets the button back to its connect text.
        Lan.await(() -> ShadowToast.showedToast("服务端断开"));
        assertEquals("连接", text(judge, R.id.sure));
        judge.findViewById(R.id.testbtn).performClick();
        // With no link, the test button only shows bc_zj again.
        assertTrue(dialogShown(judge.getString(R.string.bc_zj)));
    }
}
