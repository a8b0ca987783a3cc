/*
 * Runs a two-tab scoring screen that reports taps to a server over a MoreClient connection. The
 * user types an IPv4 address and taps sure to create the client. The listener callbacks then mark
 * the link as connected on a "200" reply, and tear it down on "500", a failed connect or a
 * disconnect. On the first tab, the eight red and yellow buttons send LastIp plus a code from 11
 * to 18 and briefly show the matching value. On the second tab they adjust two float scores, and
 * Ps_lf sends their sum. A Handler built with the activity times the short dialogs, the one-second
 * tap lock and the score resets, reading the shared fields showcontext, Socre and canClick.
 */
package vrn.yz.android_play.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;
import vrn.yz.android_play.SocketMoreUtil.MoreClient;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Widget.CostomDialog;

import static vrn.yz.android_play.Constant.BleConstant.HEIGHT;
import static vrn.yz.android_play.Constant.BleConstant.WIDTH;
import static vrn.yz.android_play.Constant.PlayConstant.LastIp;
import static vrn.yz.android_play.Constant.PlayConstant.Play_zdms;

/**
 * Serves as its own click listener and as the socket listener registered in initClient, so one
 * instance owns the connection, the views and the dialogs.
 */
public class DfqActivity extends BaseActivty implements View.OnClickListener, MoreClient.SocketClientListener {
    /**
     * Log tag used by the socket callbacks.
     */
    private static String TAg = DfqActivity.class.getSimpleName();
    private SimpleDraweeView back;
    //当前显示的tab: 1 或 2;
    private int psorjj = 1;
    /**
     * Score buttons: tab 1 shows all eight, and tab 2 hides One and Four, keeping Two and Three as
     * step buttons.
     */
    private RelativeLayout RedOne, RedTwo, RedThree, RedFour,
            YellowOne, YellowTwo, YellowThree, YellowFour;
    /**
     * Labels inside the Two and Three buttons, rewritten by each tab (for example "+3" in tab 1,
     * "+0.1" in tab 2), plus the two tab-2 explanation texts.
     */
    private TextView YellowTwotv, YellowThreetv, RedTwotv, RedThreetv, Ps_jqdsm, Ps_jssm;
    //    Ip的两个tab的按钮;
    TextView tv_title_jj, tv_title_ps;
    /**
     * Tab-2 score that yellow taps lower from 40 toward 0; message 9 puts it back to 40.
     */
    float Ps_jqdScore = 40;
    /**
     * Tab-2 score that red taps raise from 0 toward 60, so the sent total Ps_jqdScore + Ps_jsScore
     * stays within 0 to 100.
     */
    float Ps_jsScore = 0;
    private TextView Ps_jqd, Ps_js, Ps_zf, Ps_lf;
    //    Ip的输入框以及确定按钮;
    private EditText InputIpEt;
    private TextView sure;
    /**
     * Code of the last tab-1 score tap (11 to 18), or 0 once message 2 clears it; setHandlerScore
     * reads it to pick the shown value and colour.
     */
    int Socre = 0;
    /**
     * Rebuilt on every message 7, so it holds only the latest transient message dialog.
     */
    private CostomDialog unClickDialog;
    private CostomDialog unConnectDialog;
    private CostomDialog connectDialog;
    private CostomDialog backdialog;
    private CostomDialog psdialog;
    /**
     * Tap lock: a score tap sets it false, and message 4, posted 1000 ms after each message 7,
     * sets it true again, so only one score is sent per second.
     */
    private boolean canClick = true;
    private Vibrator vibrator;
    private Context context;
    /**
     * True only between a "200" reply and a disconnect; closeClient checks it before sending the
     * "_404" message.
     */
    private boolean isneedsendmsg = false;
    private MoreClient moreClient;
    /**
     * Texts for the next message 7 and message 8 dialogs; they must be set before the message is
     * sent, because the handler reads them when it runs.
     */
    private String showcontext = "";
    private String showcontext2 = "";

    /**
     * Callers pass type 2 to open on the second tab; any other value opens the first tab's layout.
     */
    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, DfqActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up every view with
        // findViewById.
        setContentView(R.layout.activity_bcdfq);
        // Set before initView, which needs context to obtain the vibrator.
        context = this;
        initView();
        // initView has already shown tab 1; this applies the requested tab, defaulting to 1 when
        // the extra is absent.
        psorjj = getIntent().getIntExtra("type", 1);
        flashTab(psorjj);
    }

    /**
     * Stores the tab first so that onClick branches see it, then swaps the layout and highlights
     * the chosen title in blue_light.
     */
    private void flashTab(int code) {
        psorjj = code;
        if (code == 2) {
            showPs();
            tv_title_jj.setTextColor(getResources().getColor(R.color.color_text_normal));
            tv_title_ps.setTextColor(getResources().getColor(R.color.blue_light));
        } else {
            showJjtwj();
            tv_title_jj.setTextColor(getResources().getColor(R.color.blue_light));
            tv_title_ps.setTextColor(getResources().getColor(R.color.color_text_normal));
        }
    }

    private void initView() {
        // Looks up every view and wires the listeners that stay fixed; the score buttons'
        // listeners are set per tab by showJjtwj and showPs.
        GetIpAddress.getLastIp(GetIpAddress.showmainip());
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        InputIpEt = (EditText) findViewById(R.id.InputIpEt);
        tv_title_jj = (TextView) findViewById(R.id.tv_title_jj);
        tv_title_ps = (TextView) findViewById(R.id.tv_title_ps);
        tv_title_jj.setOnClickListener(this);
        tv_title_ps.setOnClickListener(this);
        back = (SimpleDraweeView) findViewById(R.id.back);
        back.setOnClickListener(this);
        findViewById(R.id.testbtn).setOnClickListener(this);
        RedOne = (RelativeLayout) findViewById(R.id.RedOne);
        RedTwo = (RelativeLayout) findViewById(R.id.Redtwo);
        RedThree = (RelativeLayout) findViewById(R.id.Redthree);
        RedFour = (RelativeLayout) findViewById(R.id.Redfour);
        YellowOne = (RelativeLayout) findViewById(R.id.YellowOne);
        YellowTwo = (RelativeLayout) findViewById(R.id.Yellowtwo);
        YellowThree = (RelativeLayout) findViewById(R.id.Yellowthree);
        YellowFour = (RelativeLayout) findViewById(R.id.Yellowfour);
        Ps_jqd = (TextView) findViewById(R.id.Ps_jqd);
        Ps_js = (TextView) findViewById(R.id.Ps_js);
        Ps_zf = (TextView) findViewById(R.id.Pszf);
        Ps_lf = (TextView) findViewById(R.id.Pslf);
        RedThreetv = (TextView) findViewById(R.id.Redthreetv);
        RedTwotv = (TextView) findViewById(R.id.Redtwotv);
        YellowThreetv = (TextView) findViewById(R.id.Yellowthreetv);
        YellowTwotv = (TextView) findViewById(R.id.Yellowtwotv);
        Ps_jqdsm = (TextView) findViewById(R.id.Ps_jqdsm);
        Ps_jssm = (TextView) findViewById(R.id.Ps_jssm);
        sure = (TextView) findViewById(R.id.sure);
        sure.setOnClickListener(this);
        // Builds the tab-1 layout so the views are consistent even before onCreate calls flashTab.
        showJjtwj();
        initDialog();
    }

    private boolean isIp(String str) {
        String num = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
        String regex = "^" + num + "\\." + num + "\\." + num + "\\." + num + "$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    @SuppressLint("SetTextI18n")
    private void showJjtwj() {
        Ps_jqd.setVisibility(View.GONE);
        Ps_js.setVisibility(View.GONE);
        Ps_zf.setVisibility(View.GONE);
        Ps_lf.setVisibility(View.GONE);
        RedOne.setVisibility(View.VISIBLE);
        RedFour.setVisibility(View.VISIBLE);
        YellowOne.setVisibility(View.VISIBLE);
        YellowFour.setVisibility(View.VISIBLE);
        // Listeners are attached again here because showPs removes them from the One and Four
        // buttons.
        RedOne.setOnClickListener(this);
        RedFour.setOnClickListener(this);
        RedTwo.setOnClickListener(this);
        RedThree.setOnClickListener(this);
        YellowOne.setOnClickListener(this);
        YellowTwo.setOnClickListener(this);
        YellowThree.setOnClickListener(this);
        YellowFour.setOnClickListener(this);
        Ps_jssm.setVisibility(View.GONE);
        Ps_jqdsm.setVisibility(View.GONE);
        RedTwotv.setText("+3");
        RedThreetv.setText("+4");
        YellowTwotv.setText("+3");
        YellowThreetv.setText("+4");
        setTwjPosition();
    }

    /**
     * Places the tab-1 buttons as fractions of WIDTH and HEIGHT. Yellow steps 0.09 right and 0.15
     * down from the left edge; red mirrors it from the right. With WIDTH 1000, YellowOne sits at x
     * 50 and RedOne at x 880.
     */
    private void setTwjPosition() {
        double x, y;
        x = 0.05 * WIDTH;
        y = 0.35 * HEIGHT;
        YellowOne.setX((float) x);
        YellowOne.setY((float) y);

        x = 0.14 * WIDTH;
        y = 0.5 * HEIGHT;
        YellowTwo.setX((float) x);
        YellowTwo.setY((float) y);

        x = 0.23 * WIDTH;
        y = 0.65 * HEIGHT;
        YellowThree.setX((float) x);
        YellowThree.setY((float) y);

        x = 0.32 * WIDTH;
        y = 0.8 * HEIGHT;
        YellowFour.setX((float) x);
        YellowFour.setY((float) y);

        x = WIDTH - 0.12 * WIDTH;
        y = 0.35 * HEIGHT;
        RedOne.setX((float) x);
        RedOne.setY((float) y);

        x = WIDTH - 0.21 * WIDTH;
        y = 0.5 * HEIGHT;
        RedTwo.setX((float) x);
        RedTwo.setY((float) y);

        x = WIDTH - 0.3 * WIDTH;
        y = 0.65 * HEIGHT;
        RedThree.setX((float) x);
        RedThree.setY((float) y);

        x = WIDTH - 0.39 * WIDTH;
        y = 0.8 * HEIGHT;
        RedFour.setX((float) x);
        RedFour.setY((float) y);
    }

    /**
     * Tab 2 uses only the Two and Three buttons, so only those four are moved, closer to the side
     * edges and lower than in tab 1.
     */
    private void setPsPos() {
        double x, y;
        x = 0.1 * WIDTH;
        y = 0.5 * HEIGHT;
        YellowTwo.setX((float) x);
        YellowTwo.setY((float) y);

        x = 0.2 * WIDTH;
        y = 0.7 * HEIGHT;
        YellowThree.setX((float) x);
        YellowThree.setY((float) y);

        x = WIDTH - 0.15 * WIDTH;
        y = 0.5 * HEIGHT;
        RedTwo.setX((float) x);
        RedTwo.setY((float) y);

        x = WIDTH - 0.25 * WIDTH;
        y = 0.7 * HEIGHT;
        RedThree.setX((float) x);
        RedThree.setY((float) y);
    }

    /**
     * The unconnected, connected and back dialogs are built once and reused; the message dialogs
     * are rebuilt in the handler.
     */
    private void initDialog() {
        unConnectDialog = new CostomDialog(context, getResources().getString(R.string.bc_zj), 0, 0.4, false);
        connectDialog = new CostomDialog(context, getString(R.string.connectBCSuc), 0, 0.4, false);
        backdialog = new CostomDialog(context, getString(R.string.exitBC), 0, 0.4, 1);
        // Confirming the exit runs closeClient first, while the client and handler still exist,
        // and clears the handler last before finishing.
        backdialog.setClickListener(new CostomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                backdialog.dismiss();
                closeClient();
                closealldialog();
                clearHandler();
                DfqActivity.this.finish();
            }

            @Override
            public void doCancel() {
                backdialog.dismiss();
            }
        });
    }

    /**
     * Tab 2: shows the score texts, detaches and hides the One and Four buttons, relabels Two and
     * Three as 0.1 and 0.3 steps, and makes Ps_lf send the total.
     */
    private void showPs() {
        Ps_zf.setTextColor(getResources().getColor(R.color.red));
        Ps_jqd.setVisibility(View.VISIBLE);
        Ps_js.setVisibility(View.VISIBLE);
        Ps_zf.setVisibility(View.VISIBLE);
        Ps_lf.setVisibility(View.VISIBLE);
        Ps_lf.setVisibility(View.VISIBLE);
        Ps_lf.setOnClickListener(this);
        RedOne.setOnClickListener(null);
        RedFour.setOnClickListener(null);
        YellowOne.setOnClickListener(null);
        YellowFour.setOnClickListener(null);
        RedOne.setVisibility(View.GONE);
        RedFour.setVisibility(View.GONE);
        YellowOne.setVisibility(View.GONE);
        YellowFour.setVisibility(View.GONE);
        RedThreetv.setText("+0.3");
        RedTwotv.setText("+0.1");
        YellowThreetv.setText("-0.3");
        YellowTwotv.setText("-0.1");
        Ps_jssm.setVisibility(View.VISIBLE);
        Ps_jqdsm.setVisibility(View.VISIBLE);
        setPsPos();
    }

    /**
     * Back goes through the exit confirmation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        backdialog.show();
    }

    /**
     * Buttons with no client show the unconnected dialog. In tab 1 a score tap needs canClick,
     * sends LastIp_code and shows the value; in tab 2 the step buttons change the local scores
     * without sending anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Pslf:
                // Sends only on tab 2 with a client. With scores 40 and 0 the message is LastIp +
                // "_2_40.0", and message 8 later resets both scores.
                if (moreClient == null || psorjj != 2) {
                    showunConnectDialog();
                } else {
                    vibrator.vibrate(Play_zdms);
                    moreClient.sendmsg(LastIp + "_2_" + (Ps_jqdScore + Ps_jsScore));
                    showcontext2 = getString(R.string.psAlsoScore) + (Ps_jqdScore + Ps_jsScore);
                    handler.sendEmptyMessage(8);
                }
                break;
            // Code 14 makes setHandlerScore show a red 5. This button vibrates even before the
            // connection check, unlike Pslf.
            case R.id.Redfour:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1 && canClick) {
                    canClick = false;
                    showcontext = "红方＋5";
                    handler.sendEmptyMessage(7);
                    moreClient.sendmsg(LastIp + "_" + 14);
                    sendHandlerMsg(14);
                }
                break;
            // Code 18 makes setHandlerScore show a yellow 5.
            case R.id.Yellowfour:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (canClick) {
                    canClick = false;
                    showcontext = "蓝方＋5";
                    handler.sendEmptyMessage(7);
                    if (psorjj == 1) {
                        moreClient.sendmsg(LastIp + "_" + 18);
                        sendHandlerMsg(18);
                    }
                }
                break;
            // Code 13 shows a red 4 in tab 1; in tab 2 this is the +0.3 step on Ps_jsScore.
            case R.id.Redthree:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1) {
                    if (canClick) {
                        canClick = false;
                        showcontext = "红方＋4";
                        handler.sendEmptyMessage(7);
                        moreClient.sendmsg(LastIp + "_" + 13);
                        sendHandlerMsg(13);
                    }
                } else if (psorjj == 2) {
                    // The red steps add up to 60 and the yellow ones take away down to 0, where
                    // the minusEnd text is shown; for example 0.25 becomes 0 on a 0.3 step. These
                    // are float sums, so repeated steps can show rounding tails in the text.
                    if (Ps_jsScore < 59.7F) {
                        Ps_jsScore += 0.3F;
                    } else {
                        Ps_jsScore = 60;
                    }
                    Ps_js.setText("" + Ps_jsScore);
                    Ps_zf.setText((Ps_jqdScore + Ps_jsScore) + "");
                }
                break;
            // Code 17 shows a yellow 4 in tab 1; in tab 2 this is the -0.3 step on Ps_jqdScore.
            case R.id.Yellowthree:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1) {
                    if (canClick) {
                        canClick = false;
                        showcontext = "蓝方＋4";
                        handler.sendEmptyMessage(7);
                        moreClient.sendmsg(LastIp + "_" + 17);
                        sendHandlerMsg(17);
                    }
                } else if (psorjj == 2) {
                    // At 0 the tap does nothing. From 0.4 a tap leaves about 0.1; the next tap,
                    // being at most 0.3, sets 0 and shows minusEnd.
                    if (Ps_jqdScore > 0) {
                        if (Ps_jqdScore > 0.3) {
                            Ps_jqdScore -= 0.3F;
                        } else {
                            Ps_jqdScore = 0;
                            showcontext = getString(R.string.minusEnd);
                            handler.sendEmptyMessage(7);
                        }
                        Ps_jqd.setText("" + Ps_jqdScore);
                        Ps_zf.setText((Ps_jqdScore + Ps_jsScore) + "");
                    }
                }
                break;
            // Code 16 shows a yellow 3 in tab 1; in tab 2 this is the -0.1 step, working like the
            // 0.3 step.
            case R.id.Yellowtwo:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1) {
                    if (canClick) {
                        canClick = false;
                        showcontext = "蓝方＋3";
                        handler.sendEmptyMessage(7);
                        moreClient.sendmsg(LastIp + "_" + 16);
                        sendHandlerMsg(16);
                    }
                } else if (psorjj == 2) {
                    if (Ps_jqdScore > 0) {
                        if (Ps_jqdScore > 0.1F) {
                            Ps_jqdScore -= 0.1F;
                        } else {
                            Ps_jqdScore = 0;
                            showcontext = getString(R.string.minusEnd);
                            handler.sendEmptyMessage(7);
                        }
                        Ps_jqd.setText("" + Ps_jqdScore);
                        Ps_zf.setText((Ps_jqdScore + Ps_jsScore) + "");
                    }
                }
                break;
            // Code 11 makes setHandlerScore show a red 2.
            case R.id.RedOne:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (canClick) {
                    canClick = false;
                    showcontext = "红方＋2";
                    handler.sendEmptyMessage(7);
                    if (psorjj == 1) {
                        moreClient.sendmsg(LastIp + "_" + 11);
                        sendHandlerMsg(11);
                    }
                }
                break;
            // Code 15 makes setHandlerScore show a yellow 2; Socre is set before sendHandlerMsg,
            // so that call sees a nonzero value.
            case R.id.YellowOne:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1 && canClick) {
                    canClick = false;
                    showcontext = "蓝方＋2";
                    handler.sendEmptyMessage(7);
                    moreClient.sendmsg(LastIp + "_" + 15);
                    Socre = 15;
                    sendHandlerMsg(15);
                }
                break;
            // Code 12 shows a red 3 in tab 1; in tab 2 this is the +0.1 step, capped at 60.
            case R.id.Redtwo:
                vibrator.vibrate(Play_zdms);
                if (moreClient == null) {
                    showunConnectDialog();
                } else if (psorjj == 1) {
                    if (canClick) {
                        canClick = false;
                        showcontext = "红方＋3";
                        handler.sendEmptyMessage(7);
                        moreClient.sendmsg(LastIp + "_" + 12);
                        sendHandlerMsg(12);
                    }
                } else if (psorjj == 2) {
                    // Once the score reaches 60 taps change nothing; from 59.95 a tap jumps
                    // straight to 60 instead of adding 0.1.
                    if (Ps_jsScore < 60) {
                        if (Ps_jsScore < 59.9F) {
                            Ps_jsScore += 0.1F;
                        } else {
                            Ps_jsScore = 60;
                        }
                        Ps_js.setText("" + Ps_jsScore);
                        Ps_zf.setText((Ps_jqdScore + Ps_jsScore) + "");
                    }
                }
                break;
            case R.id.back:
                backdialog.show();
                break;
            // While the client is connected this listener is removed on "200", so this case runs
            // with no client or with a client still awaiting its reply. That client is closed and
            // replaced with one for the new address.
            case R.id.sure:
                if (moreClient == null) {
                    // An empty field shows ipNotNull; otherwise text that fails isIp shows notIp,
                    // and no client is created.
                    if (!TextUtils.isEmpty(InputIpEt.getText().toString()) && isIp(InputIpEt.getText().toString())) {
                        initClient(InputIpEt.getText().toString());
                    } else {
                        if (TextUtils.isEmpty(InputIpEt.getText().toString())) {
                            showcontext = getString(R.string.ipNotNull);
                            handler.sendEmptyMessage(7);
                        } else if (!isIp(InputIpEt.getText().toString())) {
                            showcontext = getString(R.string.notIp);
                            handler.sendEmptyMessage(7);
                        }
                    }
                } else {
                    closeClient();
                    if (!TextUtils.isEmpty(InputIpEt.getText().toString()) && isIp(InputIpEt.getText().toString())) {
                        initClient(InputIpEt.getText().toString());
                    } else {
                        if (TextUtils.isEmpty(InputIpEt.getText().toString())) {
                            showcontext = getString(R.string.ipNotNull);
                            handler.sendEmptyMessage(7);
                        } else if (!isIp(InputIpEt.getText().toString())) {
                            showcontext = getString(R.string.notIp);
                            handler.sendEmptyMessage(7);
                        }
                    }
                }
                break;
            case R.id.tv_title_jj:
                flashTab(1);
                break;
            case R.id.tv_title_ps:
                flashTab(2);
                break;
            // Sends the fixed "_130" message after the address and confirms with testSendSuc.
            case R.id.testbtn:
                if (moreClient == null) {
                    showunConnectDialog();
                } else {
                    moreClient.sendmsg(LastIp + "_130");
                    showcontext = getString(R.string.testSendSuc);
                    handler.sendEmptyMessage(7);
                    vibrator.vibrate(Play_zdms);
                }
                break;
        }
    }

    /**
     * Created while the activity is constructed, so its messages run on the main thread. The what
     * codes are 1 show score, 2 clear score, 4 unlock taps, 5 and 6 close dialogs, 7 message
     * dialog, 8 total dialog, and 9 reset tab-2 scores.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    setHandlerScore();
                    break;
                case 2:
                    // Posted 1000 ms after each score tap, so the shown value goes back to 0 about
                    // a second later.
                    Socre = 0;
                    Ps_zf.setText(0 + "");
                    break;
                case 4:
                    // Unlocks score taps 1000 ms after any message 7, including the address and
                    // test messages.
                    canClick = true;
                    if (unClickDialog != null && unClickDialog.isShowing()) {
                        unClickDialog.dismiss();
                    }
                    break;
                case 5:
                    if (unConnectDialog != null && unConnectDialog.isShowing()) {
                        unConnectDialog.dismiss();
                    }
                    break;
                case 6:
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    break;
                case 7:
                    // Closes any earlier dialog before building the new one, so a quick second
                    // message replaces the first instead of stacking.
                    if (unClickDialog != null && unClickDialog.isShowing()) {
                        unClickDialog.dismiss();
                    }
                    unClickDialog = new CostomDialog(context, showcontext, 0, 0.4, false);
                    unClickDialog.show();
                    handler.sendEmptyMessageDelayed(4, 1000);
                    break;
                case 8:
                    if (psdialog != null && psdialog.isShowing()) {
                        psdialog.dismiss();
                    }
                    psdialog = new CostomDialog(context, showcontext2, 0, 0.4, false);
                    psdialog.show();
                    // Message 9 both closes this dialog and resets the tab-2 scores, so the sent
                    // total stays visible for about a second.
                    handler.sendEmptyMessageDelayed(9, 1000);
                    break;
                case 9:
                    // Restores the starting values 40 and 0, although the total text is set to 0
                    // rather than 40.
                    Ps_jqdScore = 40;
                    Ps_jsScore = 0;
                    Ps_zf.setText(0 + "");
                    Ps_jqd.setText(Ps_jqdScore + "");
                    Ps_js.setText(Ps_jsScore + "");
                    if (psdialog != null && psdialog.isShowing()) {
                        psdialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Skips when already showing, so repeated taps do not queue several dismiss messages.
     */
    private void showunConnectDialog() {
        if (!unConnectDialog.isShowing()) {
            unConnectDialog.show();
            handler.sendEmptyMessageDelayed(5, 1000);
        }
    }

    private void setHandlerScore() {
        // Codes 11 to 14 show 2 to 5 in red and 15 to 18 show 2 to 5 in yellow; 0 shows a red 0,
        // and any other value leaves the text unchanged.
        switch (Socre) {
            case 0:
                Ps_zf.setTextColor(getResources().getColor(R.color.red));
                Ps_zf.setText("0");
                break;
            case 11://红方２
                Ps_zf.setTextColor(getResources().getColor(R.color.red));
                Ps_zf.setText("2");
                break;
            case 12://红方３
                Ps_zf.setTextColor(getResources().getColor(R.color.red));
                Ps_zf.setText("3");
                break;
            case 13://红方４
                Ps_zf.setTextColor(getResources().getColor(R.color.red));
                Ps_zf.setText("4");
                break;
            case 14://红方５
                Ps_zf.setTextColor(getResources().getColor(R.color.red));
                Ps_zf.setText("5");
                break;
            case 15://蓝方２
                Ps_zf.setTextColor(getResources().getColor(R.color.yellow));
                Ps_zf.setText("2");
                break;
            case 16://蓝方３
                Ps_zf.setTextColor(getResources().getColor(R.color.yellow));
                Ps_zf.setText("3");
                break;
            case 17://蓝方４
                Ps_zf.setTextColor(getResources().getColor(R.color.yellow));
                Ps_zf.setText("4");
                break;
            case 18://蓝方５
                Ps_zf.setTextColor(getResources().getColor(R.color.yellow));
                Ps_zf.setText("5");
                break;
            default:
                break;
        }
    }

    /**
     * Drops the pending clear of an earlier score, so that score's timer cannot wipe the new one
     * early. It then shows the new score at once and schedules its own clear 1000 ms later.
     */
    private void sendHandlerMsg(int socre) {
        if (Socre != 0) {
            handler.removeMessages(2);
        }
        this.Socre = socre;
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void initClient(String ip) {
        // The address is validated by isIp before this call; connection success is learned later
        // only from a "200" reply in getServerMsg.
        moreClient = MoreClient.getInstance(ip);
        moreClient.addListener(this);
    }

    @Override
    public void getServerMsg(final String msg) {
        LogUtil.e(TAg, "getServermsg:" + msg);
        // The view and dialog changes are wrapped in runOnUiThread, so they run on the UI thread
        // whichever thread delivers the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "200" marks the link connected: the sure label changes, its listener is removed
                // until closeClient, and isneedsendmsg allows the "_404" message on close.
                if (msg.equals("200")) {
                    sure.setText(R.string.connected);
                    sure.setOnClickListener(null);
                    isneedsendmsg = true;
                    connectDialog.show();
                    handler.sendEmptyMessageDelayed(6, 1000);
                    vibrator.vibrate(Play_zdms);
                } else if (msg.equals("400")) {
                    vibrator.vibrate(Play_zdms);
                } else if (msg.equals("500")) {// 连接已断开
                    // The flag is cleared before closeClient, so no "_404" is sent over a link the
                    // server has already dropped.
                    isneedsendmsg = false;
                    Toast.makeText(context, R.string.serverDis, Toast.LENGTH_SHORT).show();
                    closeClient();
                    vibrator.vibrate(Play_zdms);
                    // Only tab 2 clears Socre and the total text here; other reply strings are
                    // only logged.
                    if (psorjj == 2) {//判胜
                        Socre = 0;
                        Ps_zf.setText(0 + "");
                    }
                }
            }
        });
    }

    @Override
    public void connectFailed(final String msg) {
        LogUtil.e(TAg, "connectFailed:" + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                // Drops the client so the next sure tap starts a fresh one.
                closeClient();
            }
        });
    }

    @Override
    public void writerFailed(final String msg) {
        LogUtil.e(TAg, "writerFailed:" + msg);
        // Only reports the error; the client is kept.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void serverdisconnect(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before closeClient for the same reason as the "500" reply: no "_404"
                // goes to a lost server.
                isneedsendmsg = false;
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                closeClient();
            }
        });
    }

    /**
     * The "_404" message is sent only while isneedsendmsg is true, which is between a "200" reply
     * and a "500" or serverdisconnect. moreClient is then null, so taps show the unconnected dialog.
     */
    private void closeClient() {
        if (moreClient != null) {
            if (isneedsendmsg) {
                moreClient.sendmsg(LastIp + "_404");
            }
            moreClient.removeListener(this);
            moreClient.close();
            moreClient = null;
            // Restores the label and the listener removed on "200", so the user can connect again.
            sure.setText("连接");
            sure.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // After an exit through the back dialog moreClient is already null, so this call does
        // nothing.
        closeClient();
        super.onDestroy();
    }

    /**
     * Only dialogs that are showing are dismissed and nulled; the back dialog and psdialog are
     * left as they are.
     */
    private void closealldialog() {
        if (unConnectDialog != null && unConnectDialog.isShowing()) {
            unConnectDialog.dismiss();
            unConnectDialog = null;
        }
        if (unClickDialog != null && unClickDialog.isShowing()) {
            unClickDialog.dismiss();
            unClickDialog = null;
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    /**
     * Removes every what code the handler uses, so delayed dismissals and resets cannot fire after
     * finish. It then nulls the handler, so nothing may post to it afterwards; the exit
     * confirmation calls it just before finish.
     */
    private void clearHandler() {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(7);
            handler.removeMessages(8);
            handler.removeMessages(9);
            handler = null;
        }
    }
}
