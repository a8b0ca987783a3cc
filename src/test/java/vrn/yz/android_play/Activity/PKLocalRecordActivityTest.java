package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.CUserLogin;
import vrn.yz.android_play.R;
import vrn.yz.android_play.adapter.LocalScoreAdapter;
import vrn.yz.android_play.db.DBTool;
import vrn.yz.android_play.db.PkRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23–J26: the local PK records, their upload, the uploaded events and the admin link. */
@RunWith(RobolectricTestRunner.class)
public class PKLocalRecordActivityTest extends PadGames {

    private static final long DAY = 1_600_000_000_000L; // 2020-09-13, mid-day everywhere

    private static void seed(String... numbers) {
        for (String number : numbers) {
            DBTool.insertRecord(new PkRecord("预赛", "A组", number, 20, 10, "5", 1, DAY, false));
        }
    }

    /** Each row's texts in these columns, joined by spaces. */
    private static List<String> rows(Activity screen, int... columns) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        HitPad.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int column : columns) {
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(column)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static List<String> numbers(Activity screen) {
        return rows(screen, R.id.tv_h_order, R.id.tv_h_code);
    }

    private static boolean selected(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((LocalScoreAdapter) list.getAdapter()).getData().get(position).isSelect();
    }

    private static void tap(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        HitPad.layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void recordsListNewestFirstSelectedOnesGoAfterConfirmationAndClearEmptiesTheList() {
        seed("01", "02", "03");
        PKLocalRecordActivity r = open(PKLocalRecordActivity.class, null);
        assertEquals(Arrays.asList("3 03", "2 02", "1 01"), numbers(r));
        tap(r, 0); // not in edit mode: no selection
        assertFalse(selected(r, 0));
        click(r, R.id.tv_opt_edt);
        click(r, R.id.tv_opt_del);
        assertEquals(r.getString(R.string.toastPleaseChoose), toast());
        tap(r, 0);
        click(r, R.id.tv_opt_del);
        answer(R.id.cancel);
        assertEquals(3, DBTool.getAllRecord().size());
        click(r, R.id.tv_opt_del);
        answer(R.id.sure);
        assertEquals(Arrays.asList("2 02", "1 01"), numbers(r));

        click(r, R.id.iv_h); // all
        assertTrue(selected(r, 0) && selected(r, 1));
        click(r, R.id.iv_h); // none
        assertFalse(selected(r, 0) || selected(r, 1));
        click(r, R.id.tv_opt_clear);
        answer(R.id.sure);
        assertTrue(numbers(r).isEmpty());
        assertTrue(DBTool.getAllRecord().isEmpty());
    }

    /** Signs a new account in (after a screen opened: the screens keep the preferences). Its id. */
    private String signIn() {
        CUserLogin.CUserLoginBean.DataBean user = new CUserLogin.CUserLoginBean.DataBean();
        user.setId(backend.register("Lee", "13800000000", "secret").id);
        BaseActivty.saveUserInfo2SP(user, "secret");
        return user.getId();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadNeedsEachEventFieldAndRecordsThenSendsThemAllAndShowsTheEventsQr() throws Exception {
        PKLocalRecordActivity r = open(PKLocalRecordActivity.class, null);
        int[] fields = {R.id.edt_1_1, R.id.edt_2_2, R.id.edt_3_3};
        int[] hints = {R.string.hintActName, R.string.actAdress, R.string.hintZBF};
        String[] values = {"Spring Cup", "Hall 3", "Lee Club"};
        for (int i = 0; i < 3; i++) {
            click(r, R.id.tv_opt_upload);
            assertEquals(r.getString(hints[i]), toast());
            type(r, fields[i], values[i]);
        }
        click(r, R.id.tv_opt_upload);
        assertEquals(r.getString(R.string.noData), toast());
        seed("11", "12");
        click(r, R.id.tv_opt_upload); // nobody signed in: the server refuses and the records stay
        assertEquals("用户不存在", toast());
        assertEquals(2, DBTool.getAllRecord().size());

        String uid = signIn();
        click(r, R.id.tv_opt_upload);
        JsonObject event = backend.activities().get(0);
        String id = event.get("id").getAsString();
        assertEquals(uid + " Spring Cup Hall 3 Lee Club", event.get("uid").getAsString() + " "
                + event.get("name").getAsString() + " " + event.get("address").getAsString() + " "
                + event.get("manager_name").getAsString());
        assertEquals(2, event.getAsJsonArray("data").size());
        assertEquals("{\"number\":\"12\",\"score\":\"5\",\"seconds\":20,\"level\":10,\"ranking\":1,"
                + "\"rounds\":\"预赛\",\"group\":\"A组\",\"create_time\":\"2020-09-13\"}",
                event.getAsJsonArray("data").get(0).toString());
        assertTrue(DBTool.getAllRecord().isEmpty());
        assertTrue(numbers(r).isEmpty());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("信息上传成功 ID：" + id, text(done, R.id.title1) + " " + text(done, R.id.title2));
        assertEquals("http://score.playhub.example/?activity_id=" + id, qr(done.findViewById(R.id.iv_qr)));
    }

    @Test
    public void uploadedEventsListAndOpenTheirScoreTableWithItsQr() throws Exception {
        seed("21", "22");
        PKLocalRecordActivity r = open(PKLocalRecordActivity.class, null);
        signIn();
        type(r, R.id.edt_1_1, "Autumn Cup");
        type(r, R.id.edt_2_2, "Hall 5");
        type(r, R.id.edt_3_3, "Lee Club");
        click(r, R.id.tv_opt_upload);
        String id = backend.activities().get(0).get("id").getAsString();
        click(r, R.id.tv_opt_his);
        PKHisActivity his = open(PKHisActivity.class, shadowOf(r).getNextStartedActivity());
        assertEquals(1, rows(his, R.id.tv_h_id).size());
        assertEquals("1 " + id + " Autumn Cup", rows(his, R.id.tv_h_order, R.id.tv_h_id, R.id.tv_h_name).get(0));
        tap(his, 0);
        Intent detail = shadowOf(his).getNextStartedActivity();
        assertEquals(id, detail.getStringExtra("activity_id"));
        PKHisDetailActivity h = open(PKHisDetailActivity.class, detail);
        assertEquals("Autumn Cup Hall 5 " + id, Lan.text(h, R.id.tv_game_name) + " " + Lan.text(h, R.id.tv_game_address)
                + " " + Lan.text(h, R.id.tv_game_id));
        assertEquals(Arrays.asList("预赛 A组 22 20 10 5 1 2020-09-13", "预赛 A组 21 20 10 5 1 2020-09-13"),
                rows(h, R.id.tv_h_turn, R.id.tv_h_group, R.id.tv_h_code, R.id.tv_h_duration, R.id.tv_h_difficulty,
                        R.id.tv_h_score, R.id.tv_h_ranking, R.id.tv_h_date));
        assertEquals("http://score.sample-arena.example/?activity_id=" + id, qr(h.findViewById(R.id.iv_qr)));
        click(h, R.id.iv_qr);
        Dialog big = ShadowDialog.getLatestDialog();
        assertEquals("ID：" + id, text(big, R.id.title2));
        assertEquals("http://score.sample-arena.example/?activity_id=" + id, qr(big.findViewById(R.id.iv_qr)));
    }

    @Test
    public void aFailedEventsOrScoreTableRequestHidesItsLoading() {
        backend.setDown(true);
        PKHisActivity his = open(PKHisActivity.class, null);
        assertEquals(his.getString(R.string.requestTimeOut), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        open(PKHisDetailActivity.class, new Intent().putExtra("activity_id", "1"));
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // each screen's own loading
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theAdminLinkOpensTheBrowserAtItsAddress() {
        PKLocalRecordActivity r = open(PKLocalRecordActivity.class, null);
        click(r, R.id.tv_login);
        Intent browse = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("http://admin.playhub.example:82/login"), browse.getData());
    }

    private static String qr(View view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
