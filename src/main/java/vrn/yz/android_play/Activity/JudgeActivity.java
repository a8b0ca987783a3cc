/*
 * Runs a scoring screen for a timed two-side bout, red against blue. Points and warnings are all
 * added through shownum, from the on-screen buttons, from hit packets delivered as BLE events, and
 * from up to three networked judges whose votes are grouped over a short window. A 10 ms Timer
 * posts ticks to timeHandler on the main thread, which counts mlCount down in hundredths of a
 * second. At zero the round ends either as a round result (littleOver) or as the end of the match
 * (showEndView). Settings are read from SharedPreUtils at creation and again from the settings
 * screen's result. Teardown has to stop the timers, sound, speech and the socket-server listener.
 */
package vrn.yz.android_play.Activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.Model.JudgeSetModel;
import vrn.yz.android_play.R;
import vrn.yz.android_play.SocketMoreUtil.MoreServer;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.GetQImg;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Utils.ToDecimal;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleJudgeEvent;

public class JudgeActivity extends BaseActivty implements View.OnClickListener, MoreServer.SocketServerListener{

    private static final String TAG = JudgeActivity.class.getSimpleName();

    private Context context;
    /**
     * Request code used both to open the settings screen and to recognise its reply in
     * onActivityResult.
     */
    private int RequsetCodeForSet = 1001;
    private SpeechSynthesizer mTts;
    private MediaPlayer mediaPlayer;
    private SoundPool soundPool;
    private Vibrator vibrator;
    private Boolean isplaying = false;
    /**
     * Set when the pause countdown finishes and play resumes. While it is true, opening settings
     * also pauses the timer and swaps the start button's background, then clears the flag.
     */
    private boolean isneedshow = false;
    /**
     * Control lock toggled by the judgectrl image. While locked during unpaused play, shownum and
     * bleReceiveData ignore all scoring input.
     */
    private boolean isCtrling = false;
    /**
     * Warnings given to red in the current round. The tenth hands the match to blue. The count is
     * reset by resetPlayShow at each round start.
     */
    private int redwarnnum = 0;
    private int yellowwarnnum = 0;
    /**
     * Round length in hundredths of a second, because ticks come every 10 ms. The default 6000 is
     * 60 s, and initDatas replaces it from the saved setting.
     */
    private int targetCount = 6000;//需要设定 分秒
    /**
     * Hundredths part of the remaining time, recomputed from mlCount on every tick together with
     * min, sec and totalSec.
     */
    private int yushu = 0;//10毫秒余数
    private int min = 0;//分数
    private int sec = 0;//秒数
    private int totalSec = 0;//总秒数
    /**
     * Remaining time in hundredths, decremented once per tick. pauseTimer keeps it so that play
     * can resume; stopTimer puts it back to targetCount.
     */
    private long mlCount = 0;
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Shared tick message. pauseTimer and stopTimer read its what to drop ticks still queued on
     * timeHandler.
     */
    private Message msg = null;
    private long mlTimerUnit = 10;
    /**
     * Match-outcome flags. reddrawyellow is set when round two ends level, so that the next
     * scoring action in shownum decides the match.
     */
    private boolean redWin, yellowWin, reddrawyellow; //升局胜利的
    /**
     * Lead needed to end the match at once. The default is 6, replaced by an entry of
     * BleConstant.winout or by the settings screen's value.
     */
    private int scorelast = 6;
    /**
     * Current round, 1 to 3. littleOver advances it and showEndView sets it back to 1.
     */
    private int CurPlayNum = 1;
    /**
     * Rounds won by each side, shown as "red:blue" in mjudgePlayResult. They are cleared only when
     * round one starts.
     */
    private int RedWinNum = 0;
    private int YellowWinNum = 0;
    private SharedPreferences sharedPreferences;
    private TextView mWaringOneYellow;
    private TextView mjudgePlay;//开始
    private TextView mjudgePlayNum;//比赛进行时第几局
    private TextView mjudgePlayTime;//计时时间
    private TextView mjudgePlayResult;//比赛结果  胜负显示
    private TextView mjudgeYellowScore;
    private TextView mjudgeRedScore;
    private ImageView mjudgeCtrl;
    /**
     * Running point totals. resetPlayShow zeroes them only for round one, so rounds two and three
     * keep adding to the same totals.
     */
    private int mRedTotal;
    private int mYellowTotal;
    private int sound_whistle;
    private int sound_scoreChange;
    private int sound_scoreChange3;
    private int sound_warning;
    private TextView mWarinOneRed;

    private EditText judgesettitleEt;

    /**
     * Judge-vote window mode. In setDataNum, values 1 and 3 both close a vote window 1500 ms after
     * its first vote; for other values no close is scheduled there.
     */
    private int TimeOut = 1;
    private SharedPreUtils sharedPreUtils;
    private TextView mjudgeMent1;
    private TextView mjudgeMent2;
    private TextView mjudgeMent3;
    private TextView mjudgeRedDeviceName;
    private TextView mjudgeYellowDeviceName;
    private TextView mjudgeRedDeviceName2;
    private TextView mjudgeYellowDeviceName2;

    private ImageView mjudgeRedPower, mjudgeYellowPower;
    private ImageView mjudgeRedPower2, mjudgeYellowPower2;

    private TextView mainip;
    private ImageView mainScanimg;

    private String rightMac;
    private String leftMac;

    private String rightMac2;
    private String leftMac2;


    /**
     * Start time of the open judge-vote window. A value of 0 means no window is open, so the next
     * vote opens one.
     */
    private Long firstDataTime = 0L;
    private MoreServer moreServer;
    /**
     * Vote counts that getHashMapSame compares: desize + 1 = 2 votes, or biancaisize = 3 votes. A
     * single vote is never compared.
     */
    private int biancaisize = 3;
    private int desize = 1;
    /**
     * Code agreed on by the judges, filled by getHashMapSame and parsed by bianCaiHandler.
     */
    String firstString = "";
    List<String> thistarget = new ArrayList<>();
    /**
     * Votes in the open window, keyed by judge id. A second vote from the same judge overwrites
     * its first.
     */
    private HashMap<String, String> thisScore = new HashMap<>();
    /**
     * 1 while the matching judge is connected. cleartext restores a row label only for connected
     * judges.
     */
    private int bcone = 0;
    private int bctwo = 0;
    private int bcthree = 0;
    private CostomDialog dialog;
    /**
     * Text for the short notice dialog that bianCaiHandler shows for message 4.
     */
    private String content = "";
    /**
     * Minimum hit strength as saved text. bleReceiveData drops its last two characters and parses
     * the rest as an int.
     */
    private String kg_weight;


    /**
     * Judge-vote and notice handler on the main thread. Message 1 does nothing. Message 2 closes
     * the vote window. Message 4 shows content in a dialog and queues message 5, which dismisses
     * it 500 ms later.
     */
    private Handler bianCaiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    LogUtil.e(TAG, "记分结束－－－－》");
                    // Only an agreed code scores. For example, the votes 12 and 12 give
                    // addVotedScore(12), which is red +3; the votes 12 and 15 score nothing.
                    if (getHashMapSame()) {
                        addVotedScore(Integer.parseInt(firstString));
                    }
                    // The window is cleared whatever the outcome, so the next vote opens a fresh
                    // window and the judge rows go back to their default labels.
                    firstDataTime = 0L;
                    firstString = "";
                    thisScore.clear();
                    cleartext();
                    break;
                case 4:
                    // A notice that is still showing is dismissed first, so only one notice is
                    // visible. The dialog is kept in a field so that message 5 and closedialog can
                    // reach it.
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    dialog = new CostomDialog(context, content, 0, 0.4, false);
                    dialog.show();
                    bianCaiHandler.sendEmptyMessageDelayed(5, 500);
                    break;
                case 5:
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    break;
            }

        }
    };


    // true when at least two of the received judge scores agree; the agreed score is kept in firstString
    private boolean getHashMapSame() {
        // Values are taken in HashMap iteration order, which does not matter because any matching
        // pair is accepted. Example with three votes 12, 15, 12: list[0] equals list[2], so
        // firstString becomes "12". Votes 11, 15, 16 match nowhere and return false.
        boolean result = false;
        ArrayList<String> list = new ArrayList<>();
        for (String key : thisScore.keySet()) {
            list.add(thisScore.get(key));
        }
        //比较
        if (list.size() == desize + 1) {
            if (list.get(0).equals(list.get(1))) {
                firstString = list.get(0);
                result = true;
            }
        } else if (list.size() == biancaisize) {
            if (list.get(0).equals(list.get(1)) || list.get(0).equals(list.get(2))) {
                firstString = list.get(0);
                result = true;
            } else if (list.get(1).equals(list.get(2))) {
                firstString = list.get(1);
                result = true;
            }
        }
        return result;
    }

    /**
     * Countdowns for a pause during play and for a rest between rounds. Each start cancels the
     * earlier instance, and the stop methods cancel it and set the field to null.
     */
    private CountDownTimer countDownTimer_pause, countDownTimer_rest;
    /**
     * Play state. inTheTest is true before the first start and after resetPage: scoring works then
     * but ends nothing, since gotoResultView acts only while inTheGame.
     */
    private boolean inTheGame = false;
    private boolean inTheTest = true;
    private boolean inThePause = false;
    /**
     * Pause and rest lengths in seconds, looked up by saved index in BleConstant.pausetime and
     * BleConstant.resttime.
     */
    private int pauseTimes, restTimes;

    /**
     * Panels that hiddenOrShow slides off and back on screen.
     */
    private ConstraintLayout cl_left, cl_right, cl_top;
    /**
     * Whether each device slot currently shows its name and battery. changeBle collapses the slot
     * when its flag is true, then onClick flips the flag.
     */
    private boolean expandLeft = true;
    private boolean expandRight = true;
    private boolean expandLeft2 = true;
    private boolean expandRight2 = true;
    /**
     * Set once any round has ended. From then on, the start clip's completion refreshes the round
     * label and the per-round display before the timer starts.
     */
    private boolean littleOver = false;
    private LinearLayout ll_ble_left, ll_ble_right;
    private LinearLayout ll_ble_left2, ll_ble_right2;
    /**
     * Connected devices, replaced by the application-wide list in initBleData.
     */
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    private int connectSize;
    /**
     * True while the rest countdown runs. Settings are refused while resting.
     */
    private boolean onRest = false;
    private TextView tv_rest;
    private TextView tv_warning_red, tv_minus1_red, tv_add2_red, tv_minus2_red, tv_add1_red;
    private TextView tv_warning_blue, tv_minus3_blue, tv_add4_blue, tv_minus2_blue, tv_add3_blue;
    private ImageView mjudgeRedBleLogo, mjudgeYellowBleLogo;
    private ImageView mjudgeRedBleLogo2, mjudgeYellowBleLogo2;

    /**
     * The order below matters. sharedPreferences must exist before initViews reads the saved
     * title, and initViews creates sharedPreUtils through initDatas before the pause and rest
     * lookups use it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = JudgeActivity.this;
        setContentView(R.layout.activity_judge);
        EventBus.getDefault().register(this);
        // The start clip plays before each round, and the timer begins only in its completion
        // listener, so the clock starts when the clip ends.
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A round-one start clears all scores and flags through resetPage. For later
                // rounds, CurPlayNum was already advanced by littleOver.
                if (CurPlayNum == 1) {
                    resetPage();
                }
                inTheTest = false;
                inTheGame = true;
                btnSwitch = false;
                mjudgePlay.setText(R.string.pause);
                if (littleOver) {
                    mjudgePlayNum.setText(CurPlayNum == 1 ? getResources().getString(R.string.playnumone) : (CurPlayNum == 2 ? getResources().getString(R.string.playnumtwo) : getResources().getString(R.string.playnumthree)));
                    resetPlayShow();
                }
                startTimer();
            }
        });
        sharedPreferences = getSharedPreferences("JudgeActivity", Context.MODE_PRIVATE);
        initViews();
        initPreFailedDialog();
        initTimeHandler();
        initTts();
        initSoundPool();
        initipandImg();
        initBleData();
        pauseTimes = BleConstant.pausetime[sharedPreUtils.getInteger("pauseTimesPosition", 0)];
        restTimes = BleConstant.resttime[sharedPreUtils.getInteger("restTimesPosition", 0)];
    }

    /**
     * Fills the device slots by list index: 0 goes to the left2 slot, 1 to right2, 2 to left and 3
     * to right. Their MACs are kept so that bleDisConnection can find the slot. Devices past index
     * 3 are not shown. Logos are set blue on each call, which undoes the grey disconnected look
     * after the device list returns.
     */
    private void initBleData() {
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        connectSize = connectedAllBleDevices.size();
        mjudgeRedBleLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mjudgeRedBleLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mjudgeYellowBleLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mjudgeYellowBleLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mjudgeRedBleLogo2.setImageResource(R.drawable.ic_ble_mark_blue);
        mjudgeRedBleLogo2.setBackgroundResource(R.drawable.ble_container_blue);
        mjudgeYellowBleLogo2.setImageResource(R.drawable.ic_ble_mark_blue);
        mjudgeYellowBleLogo2.setBackgroundResource(R.drawable.ble_container_blue);
        if (connectSize > 0) {
            initPower(mjudgeRedPower2, connectedAllBleDevices.get(0).getPower());
            mjudgeRedDeviceName2.setText(connectedAllBleDevices.get(0).getDeviceName());
            leftMac2 = connectedAllBleDevices.get(0).getBleDevice().getMac();
            if (connectSize > 1) {
                initPower(mjudgeYellowPower2, connectedAllBleDevices.get(1).getPower());
                mjudgeYellowDeviceName2.setText(connectedAllBleDevices.get(1).getDeviceName());
                rightMac2 = connectedAllBleDevices.get(1).getBleDevice().getMac();
            }
            if (connectSize > 2) {
                initPower(mjudgeRedPower, connectedAllBleDevices.get(2).getPower());
                mjudgeRedDeviceName.setText(connectedAllBleDevices.get(2).getDeviceName());
                leftMac = connectedAllBleDevices.get(2).getBleDevice().getMac();
            }

            if (connectSize > 3) {
                initPower(mjudgeYellowPower, connectedAllBleDevices.get(3).getPower());
                mjudgeYellowDeviceName.setText(connectedAllBleDevices.get(3).getDeviceName());
                rightMac = connectedAllBleDevices.get(3).getBleDevice().getMac();
            }
        } else {
            mjudgeRedPower.setImageResource(0);
            mjudgeRedDeviceName.setText("");
            mjudgeYellowPower.setImageResource(0);
            mjudgeYellowDeviceName.setText("");
            mjudgeRedPower2.setImageResource(0);
            mjudgeRedDeviceName2.setText("");
            mjudgeYellowPower2.setImageResource(0);
            mjudgeYellowDeviceName2.setText("");
        }
    }

    /**
     * Battery levels 0 and 1 share the lowest icon. A level outside 0–5 leaves the old image in
     * place, but the view is still made visible.
     */
    private void initPower(ImageView imageView, int power) {
        imageView.setVisibility(View.VISIBLE);
        switch (power) {
            case 0:
            case 1:
                imageView.setImageResource(R.mipmap.power_one);
                break;
            case 2:
                imageView.setImageResource(R.mipmap.power_two);
                break;
            case 3:
                imageView.setImageResource(R.mipmap.power_three);
                break;
            case 4:
                imageView.setImageResource(R.mipmap.power_four);
                break;
            case 5:
                imageView.setImageResource(R.mipmap.power_five);
                break;
        }
    }

    /**
     * Only on Wi-Fi: shows this device's IP, registers this activity with the MoreServer singleton
     * and clears the three stored judge ids. Otherwise only a toast appears and moreServer stays
     * null, which quit checks.
     */
    private void initipandImg() {
        if (iswifi(context)) {
            GetIpAddress.getLastIp(GetIpAddress.getIPAddress(context));
            mainip = (TextView) findViewById(R.id.mainip);
            mainip.setText("IP:" + GetIpAddress.getIPAddress(context));
            mainScanimg = (ImageView) findViewById(R.id.mainipimg);
            moreServer = MoreServer.getInstance();
            moreServer.addListener(this);
            PlayConstant.BiancaiOne = "";
            PlayConstant.BiancaiTwo = "";
            PlayConstant.BiancaiThree = "";
        } else {
            showToast(getString(R.string.pleasewifi));
        }
    }

    private void getQcImg() {
        // Encodes the IP as a 400×400 QR image for judges to scan. With no IP, an error dialog is
        // shown instead.
        if (!TextUtils.isEmpty(GetIpAddress.getIPAddress(context))) {
            Bitmap qrBitmap = GetQImg.Create2DCode(GetIpAddress.getIPAddress(context), 400, 400);
            mainScanimg.setImageBitmap(qrBitmap);
        } else {
            final CostomDialog wifidialog = new CostomDialog(context, getString(R.string.wifiError), 0, 0.4);
            wifidialog.setClickListener(new CostomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    wifidialog.dismiss();
                }

                @Override
                public void doCancel() {

                }
            });
            wifidialog.show();
        }
    }

    private void initSoundPool() {
        // One stream only, so starting a sound stops the one still playing. load returns the ids
        // that the play calls use.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        sound_whistle = soundPool.load(context, R.raw.judge_whistle, 1);
        sound_scoreChange = soundPool.load(context, R.raw.judge_changescore, 1);
        sound_scoreChange3 = soundPool.load(context, R.raw.judge_changescore3, 1);
        sound_warning = soundPool.load(context, R.raw.judge_warning, 1);
    }

    private void playSoundPool() {
        soundPool.play(sound_whistle, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    private void releaseSoundPool() {
        if (null != soundPool) {
            soundPool.release();
        }
    }

    private void initPreFailedDialog() {
        // Built once and dismissed by its confirm button.
        PreFailedDialog = new CostomDialog(context, getResources().getString(R.string.ble_part), 0, 0.4);
        PreFailedDialog.setClickListener(new CostomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                PreFailedDialog.dismiss();
            }

            @Override
            public void doCancel() {

            }
        });
    }

    /**
     * Saves the title text, then closes the judge server, sound, speech and timers, and stops both
     * countdowns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (null != mediaPlayer) {
            mediaPlayer.release();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("judgesettitleEt", judgesettitleEt.getText().toString());
        editor.commit();
        quit();
        closeAll();
        stopTime4pause();
        stopTime4rest();
    }

    /**
     * Widths and heights are read at call time, so the panels must already be laid out. Hiding
     * moves the left panel left by its own width, the right panel right by its own width and the
     * top panel up by its own height, while fading all three to transparent over 500 ms. Showing
     * runs the reverse.
     */
    public void hiddenOrShow(boolean showScoreAdd) {
        int widthLeft = cl_left.getWidth();
        int widthRight = cl_right.getWidth();
        int heightTop = cl_top.getHeight();
        if (showScoreAdd) {
            ObjectAnimator translationLeftX = ObjectAnimator.ofFloat(cl_left, "translationX", -widthLeft, 0);

            ObjectAnimator translationRightX = ObjectAnimator.ofFloat(cl_right, "translationX", widthRight, 0);

            ObjectAnimator translationTopY = ObjectAnimator.ofFloat(cl_top, "translationY", -heightTop, 0);

            ObjectAnimator alphaTop = ObjectAnimator.ofFloat(cl_top, "alpha", 0, 1);

            ObjectAnimator alphaLeft = ObjectAnimator.ofFloat(cl_left, "alpha", 0, 1);

            ObjectAnimator alphaRight = ObjectAnimator.ofFloat(cl_right, "alpha", 0, 1);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationTopY, translationLeftX, translationRightX, alphaTop,
                    alphaLeft, alphaRight);
            animatorSet.setDuration(500);
            animatorSet.start();
        } else {
            ObjectAnimator translationLeftX = ObjectAnimator.ofFloat(cl_left, "translationX", 0, -widthLeft);

            ObjectAnimator translationRightX = ObjectAnimator.ofFloat(cl_right, "translationX", 0, widthRight);

            ObjectAnimator translationTopY = ObjectAnimator.ofFloat(cl_top, "translationY", 0, -heightTop);

            ObjectAnimator alphaTop = ObjectAnimator.ofFloat(cl_top, "alpha", 1, 0);

            ObjectAnimator alphaLeft = ObjectAnimator.ofFloat(cl_left, "alpha", 1, 0);

            ObjectAnimator alphaRight = ObjectAnimator.ofFloat(cl_right, "alpha", 1, 0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationTopY, translationLeftX, translationRightX, alphaTop,
                    alphaLeft, alphaRight);
            animatorSet.setDuration(500);
            animatorSet.start();
        }
    }

    private void initViews() {
        cl_top = (ConstraintLayout) findViewById(R.id.cl_top);
        cl_left = (ConstraintLayout) findViewById(R.id.cl_left);
        cl_right = (ConstraintLayout) findViewById(R.id.cl_right);
        tv_rest = (TextView) findViewById(R.id.tv_rest);
        tv_rest.setOnClickListener(this);
        judgesettitleEt = (EditText) findViewById(R.id.judgesettitleEt);
        judgesettitleEt.setText(sharedPreferences.getString("judgesettitleEt", getString(R.string.title_judge)));
        ll_ble_left = (LinearLayout) findViewById(R.id.ll_ble_left);
        ll_ble_right = (LinearLayout) findViewById(R.id.ll_ble_right);
        ll_ble_left.setOnClickListener(this);
        ll_ble_right.setOnClickListener(this);
        ll_ble_left2 = (LinearLayout) findViewById(R.id.ll_ble_left2);
        ll_ble_right2 = (LinearLayout) findViewById(R.id.ll_ble_right2);
        ll_ble_left2.setOnClickListener(this);
        ll_ble_right2.setOnClickListener(this);
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        mjudgePlay = (TextView) findViewById(R.id.judgestart);
        // Half alpha with no click listener: the start button works only after resetPage attaches
        // the listener.
        mjudgePlay.setAlpha(0.5f);
        mjudgeCtrl = (ImageView) findViewById(R.id.judgectrl);

        mWarinOneRed = (TextView) findViewById(R.id.waringOneRed);
        mWaringOneYellow = (TextView) findViewById(R.id.waringOneYellow);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.judgeble).setOnClickListener(this);
        mjudgeCtrl.setOnClickListener(this);
        findViewById(R.id.iv_judgeset).setOnClickListener(this);
        findViewById(R.id.iv_make_score).setOnClickListener(this);
        findViewById(R.id.iv_question_mark).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);

        mjudgePlayNum = (TextView) findViewById(R.id.judgeplaynum);
        mjudgePlayResult = (TextView) findViewById(R.id.judgeplayresult);
        mjudgePlayTime = (TextView) findViewById(R.id.judgeplaytime);
        // The timer box is sized from the screen width. With WIDTH 1000, bgwidth is 180, so the
        // text box is 153 wide and 45 high.
        int bgwidth = (int) (BleConstant.WIDTH * 0.18);
        mjudgePlayTime.setWidth((int) (bgwidth * 0.85));
        mjudgePlayTime.setHeight(bgwidth / 4);
        tv_warning_red = (TextView) findViewById(R.id.tv_warning_red);
        tv_minus1_red = (TextView) findViewById(R.id.tv_minus1_red);
        tv_add2_red = (TextView) findViewById(R.id.tv_add2_red);
        tv_minus2_red = (TextView) findViewById(R.id.tv_minus2_red);
        tv_add1_red = (TextView) findViewById(R.id.tv_add1_red);
        tv_warning_red.setOnClickListener(this);
        tv_minus1_red.setOnClickListener(this);
        tv_add1_red.setOnClickListener(this);
        tv_minus2_red.setOnClickListener(this);
        tv_add2_red.setOnClickListener(this);
        tv_warning_blue = (TextView) findViewById(R.id.tv_warning_blue);
        tv_minus3_blue = (TextView) findViewById(R.id.tv_minus3_blue);
        tv_add4_blue = (TextView) findViewById(R.id.tv_add4_blue);
        tv_minus2_blue = (TextView) findViewById(R.id.tv_minus2_blue);
        tv_add3_blue = (TextView) findViewById(R.id.tv_add3_blue);
        tv_warning_blue.setOnClickListener(this);
        tv_minus3_blue.setOnClickListener(this);
        tv_add3_blue.setOnClickListener(this);
        tv_minus2_blue.setOnClickListener(this);
        tv_add4_blue.setOnClickListener(this);
        mjudgeRedScore = (TextView) findViewById(R.id.mjudgeRedScore);
        mjudgeRedDeviceName = (TextView) findViewById(R.id.mjudgeRedName);
        mjudgeRedPower = (ImageView) findViewById(R.id.mjudgeRedPower);
        mjudgeRedBleLogo = (ImageView) findViewById(R.id.mjudgeRedLogo);
        mjudgeRedDeviceName2 = (TextView) findViewById(R.id.mjudgeRedName2);
        mjudgeRedPower2 = (ImageView) findViewById(R.id.mjudgeRedPower2);
        mjudgeRedBleLogo2 = (ImageView) findViewById(R.id.mjudgeRedLogo2);
        mjudgeYellowScore = (TextView) findViewById(R.id.mjudgeYellowScore);
        mjudgeYellowDeviceName = (TextView) findViewById(R.id.mjudgeYellowName);
        mjudgeYellowPower = (ImageView) findViewById(R.id.mjudgeYellowPower);
        mjudgeYellowBleLogo = (ImageView) findViewById(R.id.mjudgeYellowLogo);
        mjudgeYellowDeviceName2 = (TextView) findViewById(R.id.mjudgeYellowName2);
        mjudgeYellowPower2 = (ImageView) findViewById(R.id.mjudgeYellowPower2);
        mjudgeYellowBleLogo2 = (ImageView) findViewById(R.id.mjudgeYellowLogo2);
        mjudgeMent1 = (TextView) findViewById(R.id.judge_ment1);
        mjudgeMent2 = (TextView) findViewById(R.id.judge_ment2);
        mjudgeMent3 = (TextView) findViewById(R.id.judge_ment3);
        mjudgePlayNum.setText(getResources().getString(R.string.playnumone));

        initDatas();
    }

    /**
     * Saved indices choose entries from the BleConstant tables. The playtime entry is in seconds
     * and becomes hundredths, so an entry of 90 gives 9000 ticks, shown as 01:30:00.
     */
    private void initDatas() {
        if (sharedPreUtils == null) {
            sharedPreUtils = new SharedPreUtils(context);
        }
        kg_weight = sharedPreUtils.getString("kg_weight");
        targetCount = BleConstant.playtimeout[sharedPreUtils.getInteger("Judge_PlayTime")] * 100;
        mlCount = targetCount;
        scorelast = BleConstant.winout[sharedPreUtils.getInteger("Judge_Score")];
        TimeOut = BleConstant.timeout[sharedPreUtils.getInteger("Judge_TimeOut")];
        Log.d("DHY", "activity initDatas : Judge_Score.pos = " + sharedPreUtils.getInteger("Judge_Score"));
    }

    public void resetPage() {
        // Besides the display reset, this attaches the start button's listener, so the button
        // starts working once this has run.
        mjudgePlay.setAlpha(1f);
        mjudgePlay.setOnClickListener(this);
        inTheGame = false;
        inTheTest = true;
        CurPlayNum = 1;
        // A full return to round 1 with the clock at full length and no outcome flags left from
        // test mode, also stopping any running pause countdown.
        redWin = yellowWin = reddrawyellow = false;
        stopTimer();
        btnSwitch = true;
        mjudgePlay.setText(getString(R.string.begin));
        stopTime4pause();
        resetPlayShow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shuts down speech, sound and timers, the judge server and the vote handler before
            // finishing. After clearHandler the handler field is null.
            case R.id.back:
                closeAll();
                PlayConstant.isServer = false;
                quit();
                clearHandler();
                finish();
                break;
            case R.id.judgestart:
                // Outside play, a press stops any rest, plays the start clip (its completion
                // starts the round) and logs a start event with the number of connected devices.
                if (!inTheGame) {
                    stopTime4rest();
                    tv_rest.setText(getString(R.string.rest));
                    onRest = false;
                    mediaPlayer.start();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("uid", getLocalUserId());
                    map.put("game", "GAME_实战竞技");
                    map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                    MobclickAgent.onEvent(this, "game_start_parms", map);
                } else {
                    btnSwitch = false;
                    if (inThePause) {
                        inThePause = false;
                        startTimer();
                        stopTime4pause();
                        mjudgePlay.setText(getString(R.string.begin));
                    } else {
                        inThePause = true;
                        pauseTimer();
                        initTimeAndStart4pause();
                    }
                }
                break;
            case R.id.judgectrl:
                if (!isCtrling) {
                    mjudgeCtrl.setImageResource(R.drawable.ctrl2);
                    isCtrling = true;
                } else {
                    mjudgeCtrl.setImageResource(R.drawable.ctrl);
                    isCtrling = false;
                }
                break;
            // Devices can only be changed outside play. Request 10001 makes onActivityResult
            // reload the slots.
            case R.id.judgeble:
                if (!inTheGame) {
                    startActivityForResult(new Intent(JudgeActivity.this, BleListActivity.class), 10001);
                } else {
                    showToast(getString(R.string.banDevices));
                }
                break;
            // Settings open only outside play and outside a rest. The result arrives with
            // RequsetCodeForSet.
            case R.id.iv_judgeset:
                if (!inTheGame && !onRest) {
                    if (isneedshow) {
                        mjudgePlay.setBackgroundResource(R.drawable.btn_pause_w);
                        isneedshow = false;
                        pauseTimer();
                    }
                    Intent intent = new Intent(this, JudegeSettingActivity.class);
                    startActivityForResult(intent, RequsetCodeForSet);
                } else {
                    showToast(getString(R.string.inTheGame));
                }
                break;
            case R.id.iv_make_score:
                DfqActivity.start(this, 1);
                break;
            case R.id.iv_question_mark:
                HelpActivity.start(this);
                break;
            case R.id.iv_clear:
                resetPage();
                break;
            case R.id.ll_ble_left:
                // changeBle receives the old flag, so a collapsed slot expands on the next press,
                // and the reverse.
                changeBle(mjudgeRedDeviceName, mjudgeRedPower, ll_ble_left, expandLeft);
                expandLeft = expandLeft ? false : true;
                break;
            case R.id.ll_ble_right:
                changeBle(mjudgeYellowDeviceName, mjudgeYellowPower, ll_ble_right, expandRight);
                expandRight = expandRight ? false : true;
                break;
            case R.id.ll_ble_left2:
                changeBle(mjudgeRedDeviceName2, mjudgeRedPower2, ll_ble_left2, expandLeft2);
                expandLeft2 = expandLeft2 ? false : true;
                break;
            case R.id.ll_ble_right2:
                changeBle(mjudgeYellowDeviceName2, mjudgeYellowPower2, ll_ble_right2, expandRight2);
                expandRight2 = expandRight2 ? false : true;
                break;
            case R.id.tv_rest:
                // Outside play the button starts or cancels the rest countdown, and onRest follows
                // that state. During play, only a toast appears.
                if (!inTheGame) {
                    if (onRest) {
                        stopTime4rest();
                        tv_rest.setText(getString(R.string.rest));
                    } else {
                        initTimeAndStart4rest();
                    }
                    onRest = onRest ? false : true;
                } else {
                    showToast(getString(R.string.inTheGame));
                }
                break;
            // Amounts sent to shownum: 0 is a warning, then +1, +2, -1 and -2. The blue buttons
            // send the same amounts: tv_add3_blue 1, tv_add4_blue 2, tv_minus3_blue -1,
            // tv_minus2_blue -2.
            case R.id.tv_warning_red:
                shownum(0, 0);
                break;
            case R.id.tv_add1_red:
                shownum(1, 0);
                break;
            case R.id.tv_add2_red:
                shownum(2, 0);
                break;
            case R.id.tv_minus1_red:
                shownum(-1, 0);
                break;
            case R.id.tv_minus2_red:
                shownum(-2, 0);
                break;
            case R.id.tv_warning_blue:
                shownum(0, 1);
                break;
            case R.id.tv_add3_blue:
                shownum(1, 1);
                break;
            case R.id.tv_add4_blue:
                shownum(2, 1);
                break;
            case R.id.tv_minus3_blue:
                shownum(-1, 1);
                break;
            case R.id.tv_minus2_blue:
                shownum(-2, 1);
                break;


        }
    }

    /**
     * The start button shows whole seconds left, truncated. When the countdown finishes, the pause
     * is cleared and PlayNormal restarts the timer from the kept mlCount.
     */
    private void initTimeAndStart4pause() {
        if (null != countDownTimer_pause) {
            countDownTimer_pause.cancel();
            countDownTimer_pause = null;
        }
        countDownTimer_pause = new CountDownTimer(pauseTimes * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mjudgePlay.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                mjudgePlay.setText(getString(R.string.pause));
                inThePause = false;
                isneedshow = true;
                PlayNormal();
            }
        }.start();
    }

    private void stopTime4pause() {
        if (null != countDownTimer_pause) {
            countDownTimer_pause.cancel();
            countDownTimer_pause = null;
        }
    }

    /**
     * Same pattern for rests, shown on tv_rest. When it finishes, the label is restored and onRest
     * is cleared, so settings can open again.
     */
    private void initTimeAndStart4rest() {
        if (null != countDownTimer_rest) {
            countDownTimer_rest.cancel();
            countDownTimer_rest = null;
        }
        countDownTimer_rest = new CountDownTimer(restTimes * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_rest.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                tv_rest.setText(getString(R.string.rest));
                onRest = false;
            }
        }.start();
    }

    private void stopTime4rest() {
        if (null != countDownTimer_rest) {
            countDownTimer_rest.cancel();
            countDownTimer_rest = null;
        }
    }

    /**
     * A true expend collapses the slot: name and battery are hidden and the background is removed.
     * A false one shows them again on the blue container.
     */
    public void changeBle(TextView tv_name, ImageView iv_power, LinearLayout ll_container, boolean expend) {
        if (expend) {
            tv_name.setVisibility(View.GONE);
            iv_power.setVisibility(View.GONE);
            ll_container.setBackgroundResource(0);
        } else {
            tv_name.setVisibility(View.VISIBLE);
            iv_power.setVisibility(View.VISIBLE);
            ll_container.setBackgroundResource(R.drawable.ble_container_blue);
        }

    }

    private void PlayNormal() {
        isneedshow = true;
        startTimer();

    }

    private CostomDialog PreFailedDialog;

    /**
     * Runs at each round start. Warnings and the control lock reset every round, but totals, round
     * wins and warning labels reset only for round one. For example, starting round two with
     * totals 7:5 keeps 7:5.
     */
    private void resetPlayShow() {
        resetTime();
        redwarnnum = 0;
        yellowwarnnum = 0;
        isCtrling = false;
        mjudgeCtrl.setImageResource(R.drawable.ctrl);
        mjudgePlayNum.setText(CurPlayNum == 1 ? getResources().getString(R.string.playnumone) : (CurPlayNum == 2 ? getResources().getString(R.string.playnumtwo) : getResources().getString(R.string.playnumthree)));
        if (CurPlayNum == 1) {
            mRedTotal = 0;
            mYellowTotal = 0;
            mjudgeYellowScore.setText("" + mYellowTotal);
            mjudgeRedScore.setText("" + mRedTotal);
            RedWinNum = 0;
            YellowWinNum = 0;
            mWaringOneYellow.setVisibility(View.INVISIBLE);
            mWarinOneRed.setVisibility(View.INVISIBLE);
        }
        mjudgePlayResult.setText(RedWinNum + ":" + YellowWinNum);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Win lead, play time and vote mode come back as values, not indices. Pause and rest come
        // back as indices, as in onCreate. mlCount is reset so the next round uses the new length.
        if (requestCode == RequsetCodeForSet && resultCode == RESULT_OK) {
            JudgeSetModel judgeSetModel = (JudgeSetModel) data.getExtras().getSerializable("set_data");
            scorelast = judgeSetModel.getWinout();
            targetCount = judgeSetModel.getPlaytime() * 100;
            mlCount = targetCount;
            TimeOut = judgeSetModel.getTimeout();
            kg_weight = sharedPreUtils.getString("kg_weight");
            int pauseTimesPosition = data.getIntExtra("pauseTimesPosition", 0);
            pauseTimes = BleConstant.pausetime[pauseTimesPosition];
            int restTimesPosition = data.getIntExtra("restTimesPosition", 0);
            restTimes = BleConstant.resttime[restTimesPosition];
        }
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            initBleData();
        }
    }

    // score 0 is a warning; redoryellow 0 is red, 1 is blue
    private void shownum(int score, int redoryellow) {
        // Input is accepted in test mode, or during play when unlocked or paused. For example, a
        // locked but paused game still takes points, while a locked running game ignores them.
        if ((inTheGame && !isCtrling && !inThePause) || inTheTest || (inTheGame && inThePause)) {
            if (redoryellow == 0) {
                // A warning on red gives blue one point and shows red's warning count. Red's tenth
                // warning ends the match for blue.
                if (score == 0) {
                    soundPool.play(sound_warning, 1.0f, 1.0f, 0, 0, 1.0f);
                    redwarnnum += 1;
                    mYellowTotal += 1;
                    mWarinOneRed.setVisibility(View.VISIBLE);
                    mWarinOneRed.setText(getString(R.string.waring) + redwarnnum + getString(R.string.numbers));
                    if (redwarnnum == 10) {
                        yellowWin = true;
                        gotoResultView();
                    }
                } else {
                    // A value of 3 gets its own sound. The buttons send only ±1 and ±2, so a 3
                    // comes from judge votes or hits.
                    if (score == 3) {
                        soundPool.play(sound_scoreChange3, 1.0f, 1.0f, 0, 0, 1.0f);
                    } else {
                        soundPool.play(sound_scoreChange, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                    mRedTotal += score;
                }
                mjudgeYellowScore.setText("" + mYellowTotal);
                mjudgeRedScore.setText("" + mRedTotal);
            }
            if (redoryellow == 1) {
                // Mirror of the red case: a warning on blue gives red one point, and blue's tenth
                // warning ends the match for red.
                if (score == 0) {
                    soundPool.play(sound_warning, 1.0f, 1.0f, 0, 0, 1.0f);
                    yellowwarnnum += 1;
                    mRedTotal += 1;
                    mWaringOneYellow.setVisibility(View.VISIBLE);
                    mWaringOneYellow.setText(getString(R.string.waring) + yellowwarnnum + getString(R.string.numbers));
                    if (yellowwarnnum == 10) {
                        redWin = true;
                        gotoResultView();
                    }
                } else {
                    if (score == 3) {
                        soundPool.play(sound_scoreChange3, 1.0f, 1.0f, 0, 0, 1.0f);
                    } else {
                        soundPool.play(sound_scoreChange, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                    mYellowTotal += score;
                }
                mjudgeYellowScore.setText("" + mYellowTotal);
                mjudgeRedScore.setText("" + mRedTotal);
            }
            // A lead of scorelast or more ends the match for the leader. With scorelast 6, red 10
            // against blue 4 is a lead of 6, so red wins; red 9 against blue 4 continues. After a
            // round-two draw, any accepted input ends it: the leader wins, and if the totals are
            // still equal, blue is given the win.
            if (Math.abs(mRedTotal - mYellowTotal) < scorelast) {
                if (reddrawyellow) {
                    if (mRedTotal > mYellowTotal) {
                        redWin = true;
                    } else {
                        yellowWin = true;
                    }
                    gotoResultView();
                } else {
                    return;
                }
            } else {
                if (mRedTotal > mYellowTotal) {
                    redWin = true;
                } else {
                    yellowWin = true;
                }
                gotoResultView();
            }
        }
    }

    /**
     * Outside play (test mode) the outcome flags are set but no result is shown.
     */
    private void gotoResultView() {
        if (inTheGame) {
            showEndView();
        }
    }

    private Handler timeHandler;

    /**
     * Created on the main thread, so ticks from the Timer thread update views there. Example:
     * mlCount 6543 gives totalSec 65 and yushu 43, so min 1 and sec 5, shown as 01:05:43.
     */
    private void initTimeHandler() {
        timeHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        mlCount--;
                        totalSec = 0;
                        totalSec = (int) (mlCount / 100);
                        yushu = (int) (mlCount % 100);
                        min = totalSec / 60;
                        sec = totalSec % 60;
                        try {
                            // A fixed locale keeps the digits in the same form whatever the device
                            // language.
                            mjudgePlayTime.setText(String.format(Locale.CHINA, "%02d:%02d:%02d", min, sec, yushu));
                            // At zero, stopTimer restores the full length. A lead under scorelast
                            // counts as a round win for the leader (none on a tie) and goes to
                            // littleOver; a larger lead ends the match.
                            if (mlCount <= 0) {
                                stopTimer();
                                if (Math.abs(mRedTotal - mYellowTotal) < scorelast) {
                                    if (mRedTotal > mYellowTotal) {
                                        RedWinNum++;
                                    } else if (mYellowTotal > mRedTotal) {
                                        YellowWinNum++;
                                    }
                                    littleOver();
                                } else {
                                    if (mRedTotal > mYellowTotal) {
                                        redWin = true;
                                    } else if (mYellowTotal > mRedTotal) {
                                        yellowWin = true;
                                    }
                                    gotoResultView();
                                }
                            }
                        } catch (Exception e) {
                            // Fallback without zero padding if formatting throws.
                            mjudgePlayTime.setText(min + ":" + sec + ":" + yushu);
                            e.printStackTrace();
                            LogUtil.e("MyTimer onCreate", "Format string error.");
                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Round end. The message says who leads, based on the cumulative totals. Only round two
     * decides here: a leader wins the match and the round counter and flags go back to round one,
     * while a tie sets reddrawyellow and moves on to round three. Rounds one and three just
     * advance CurPlayNum. Example: round one ends 5:3, so RedWinNum becomes 1 and CurPlayNum 2.
     */
    private void littleOver() {
        littleOver = true;
        inTheGame = false;
        inThePause = false;
        stopTimer();
        soundPool.play(sound_whistle, 1.0f, 1.0f, 0, 0, 1.0f);
        mjudgePlay.setText(getString(R.string.begin));
        isneedshow = false;
        mjudgePlayResult.setText(RedWinNum + ":" + YellowWinNum);
        isplaying = false;
        String content;
        if (mRedTotal > mYellowTotal) {
            content = getResources().getString(R.string.redlead);
        } else {
            content = getResources().getString(R.string.yellowlead);
        }
        if (mRedTotal == mYellowTotal) {
            content = getResources().getString(R.string.gamedraw);
        }
        if (CurPlayNum == 2) {
            if (mRedTotal > mYellowTotal) {
                content = getResources().getString(R.string.endtgameredwin);
                redWin = true;
            } else if (mYellowTotal > mRedTotal) {
                content = getResources().getString(R.string.endtgameyellowwin);
                yellowWin = true;
            } else {
                reddrawyellow = true;
                content = getResources().getString(R.string.endgamedraw);
                CurPlayNum += 1;
            }
            if (redWin || yellowWin) {
                CurPlayNum = 1;
                redWin = false;
                yellowWin = false;
                reddrawyellow = false;
            }
        } else {
            CurPlayNum += 1;
        }
        final CostomDialog dialog = new CostomDialog(context, content, getResources().getString(R.string.curendgame), 0, 0.4);
        dialog.setClickListener(
                new CostomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        dialog.dismiss();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
        dialog.show();
    }

    /**
     * Cancels the task and the Timer and drops queued ticks, but keeps mlCount so that startTimer
     * continues from where it stopped. Both objects are set to null because a cancelled Timer or
     * TimerTask cannot be scheduled again.
     */
    private void pauseTimer() {
        if (null != timer) {
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge(); // 清除计时器中已取消的任务
            timer = null;
            timeHandler.removeMessages(msg.what);
        }
    }

    /**
     * Same cancellation as pauseTimer, but it also puts the clock back to the full round length.
     */
    private void stopTimer() {
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge(); // 清除计时器中已取消的任务
            timer = null;
            timeHandler.removeMessages(msg.what);
        }
        mlCount = targetCount;
    }

    /**
     * Does nothing while a Timer exists, so repeated starts cannot double the tick rate. The
     * daemon Timer runs the task every 10 ms and posts what=1 to timeHandler.
     */
    private void startTimer() {
        if (timer == null) {
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        if (null == msg) {
                            msg = new Message();
                        } else {
                            msg = Message.obtain();
                        }
                        msg.what = 1;
                        timeHandler.sendMessage(msg);
                    }
                };
            }
            timer = new Timer(true);
            timer.schedule(task, mlTimerUnit, mlTimerUnit);
        }
    }

    private void resetTime() {
        mjudgePlayTime.setText("00:00:00");
    }

    /**
     * Match end. The message comes from the win flags when set, otherwise from the totals. The
     * round counter and flags are then reset, so the next start's clip completion runs resetPage.
     */
    private void showEndView() {
        stopTimer();
        littleOver = true;
        inTheGame = false;
        inThePause = false;
        soundPool.play(sound_whistle, 1.0f, 1.0f, 0, 0, 1.0f);
        mjudgePlay.setText(getString(R.string.begin));
        btnSwitch = true;
        isneedshow = false;
        mjudgePlayResult.setText(RedWinNum + ":" + YellowWinNum);
        isplaying = false;
        String content;
        if (mRedTotal > mYellowTotal) {
            content = getResources().getString(R.string.redwinone);
        } else if (mRedTotal == mYellowTotal) {
            content = getResources().getString(R.string.draw);
        } else {
            content = getResources().getString(R.string.yellowwinone);
        }
        if (redWin || yellowWin) {
            if (redWin) {
                content = getResources().getString(R.string.endtgameredwin);
            } else if (yellowWin) {
                content = getResources().getString(R.string.endtgameyellowwin);
            }
        }
        final CostomDialog dialog = new CostomDialog(context, content, getResources().getString(R.string.curendgame), 0, 0.4);
        dialog.setClickListener(
                new CostomDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        dialog.dismiss();
                    }

                    @Override
                    public void doCancel() {
                    }
                });
        dialog.show();
        CurPlayNum = 1;
        redWin = false;
        yellowWin = false;
        reddrawyellow = false;
    }

    /**
     * Creates the speech engine with a cloud voice. BleConstant.Language 1 picks one voice and
     * speed, any other value the second. An init failure is only logged.
     */
    private void initTts() {
        SpeechUtility.createUtility(context.getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");
        mTts = SpeechSynthesizer.createSynthesizer(context.getApplicationContext(), new InitListener() {
            @Override
            public void onInit(int code) {
                LogUtil.e(TAG, "tts code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    LogUtil.e(TAG, " tts 初始化失败,错误码：" + code);
                }
            }
        });
        if (BleConstant.Language == 1) {
            mTts.setParameter("voice_name", "catherine");
            mTts.setParameter("speed", "75");
        } else {
            mTts.setParameter("voice_name", "xiaoyan");
            mTts.setParameter("speed", "80");
        }
        mTts.setParameter("volume", "150");
        mTts.setParameter("engine_type", "cloud");
    }

    /**
     * Speech callbacks only log. A non-null error on completion is logged with its code and
     * message.
     */
    private SynthesizerListener mSynListener = new SynthesizerListener() {
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error != null) {
                LogUtil.e(TAG, "onCompleted" + error.getErrorCode() + "message" + error.getMessage());
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            LogUtil.e(TAG, "onBufferProgress" + percent);
        }

        @Override
        public void onSpeakBegin() {
            LogUtil.e(TAG, "onSpeakBegin");
        }

        @Override
        public void onSpeakPaused() {
            LogUtil.e(TAG, "onSpeakPaused");
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            LogUtil.e(TAG, "onSpeakProgress" + percent);
        }

        @Override
        public void onSpeakResumed() {

        }
    };

    /**
     * Speaks with mSynListener, and only once the engine exists.
     */
    private void tTsEveryTime(String msg) {
        if (mTts != null) {
            mTts.startSpeaking(msg, mSynListener);
        }
    }

    /**
     * Stops and destroys the engine and drops the listener, so later speech would have no
     * callbacks.
     */
    private void stopTtS() {
        if (mTts != null) {
            mSynListener = null;
            mTts.stopSpeaking();
            mTts.destroy();
        }
    }

    /**
     * Shared cleanup for the back view, the back key and onDestroy. It releases sound, stops the
     * round timer and speech, and closes the notice dialog.
     */
    private void closeAll() {
        releaseSoundPool();
        stopTimer();
        stopTtS();
        if (isplaying) {
            isplaying = false;
        }
        closedialog();
    }

    /**
     * Finishes directly after cleanup, without the default back handling. The judge server is left
     * for onDestroy's quit.
     */
    @Override
    public void onBackPressed() {
        closeAll();
        finish();
    }

    boolean btnSwitch = true;

    @Override
    public void createResult(Boolean issuccess, String ip, String port) {
    }

    /**
     * Posts to the UI thread because setDataNum updates views and the vote handler.
     */
    @Override
    public void getClientServerMsg(final String msg) {
        LogUtil.e(TAG, "获取客户端消息" + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDataNum(msg);
            }
        });
    }

    /**
     * msg is a judge id. It is matched against the three stored ids to mark that judge connected
     * and show a notice; unknown ids are ignored.
     */
    @Override
    public void getClientLineSuccess(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg.equals(PlayConstant.BiancaiOne)) {
                    content = getString(R.string.bc1connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bcone = 1;
                    mjudgeMent1.setText(getString(R.string.judgeset_ment1));
                } else if (msg.equals(PlayConstant.BiancaiTwo)) {
                    content = getString(R.string.bc2connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bctwo = 1;
                    mjudgeMent2.setText(getString(R.string.judgeset_ment2));
                } else if (msg.equals(PlayConstant.BiancaiThree)) {
                    content = getString(R.string.bc3connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bcthree = 1;
                    mjudgeMent3.setText(getString(R.string.judgeset_ment3));
                }
            }
        });
    }

    /**
     * Picks the judge row; && binds tighter than ||. Row 1 is used when no first id is stored or
     * the sender equals it. Row 2 is used for the second id, or when only the first id exists and
     * the sender differs. Row 3 follows the same rule. Example: the first id "A" and no others,
     * with sender "B", gives row 2.
     */
    private void setShowMsg(String[] msgip) {
        if (TextUtils.isEmpty(PlayConstant.BiancaiOne) || !TextUtils.isEmpty(PlayConstant.BiancaiOne) && msgip[0].equals(PlayConstant.BiancaiOne)) {
            showMedgmentScore(1, Integer.parseInt(msgip[1]));
        } else if (TextUtils.isEmpty(PlayConstant.BiancaiTwo) && !TextUtils.isEmpty(PlayConstant.BiancaiOne) && !msgip[0].equals(PlayConstant.BiancaiOne) || !TextUtils.isEmpty(PlayConstant.BiancaiTwo) && msgip[0].equals(PlayConstant.BiancaiTwo)) {

            showMedgmentScore(2, Integer.parseInt(msgip[1]));
        } else if (TextUtils.isEmpty(PlayConstant.BiancaiThree) && !TextUtils.isEmpty(PlayConstant.BiancaiTwo) && !msgip[0].equals(PlayConstant.BiancaiTwo) || !TextUtils.isEmpty(PlayConstant.BiancaiThree) && msgip[0].equals(PlayConstant.BiancaiThree)) {

            showMedgmentScore(3, Integer.parseInt(msgip[1]));
        }
    }

    /**
     * Codes 11–14 show red +2 to +5, and 15–18 show blue +2 to +5, matching addVotedScore. Other
     * codes or rows leave the label unchanged.
     */
    private void showMedgmentScore(int curPostion, int score) {
        switch (curPostion) {
            case 1:
                switch (score) {
                    case 11:
                        mjudgeMent1.setText(getString(R.string.red) + "+2分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 12:
                        mjudgeMent1.setText(getString(R.string.red) + "+3分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 13:
                        mjudgeMent1.setText(getString(R.string.red) + "+4分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 14:
                        mjudgeMent1.setText(getString(R.string.red) + "+5分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 15:
                        mjudgeMent1.setText(getString(R.string.blue) + "+2分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 16:
                        mjudgeMent1.setText(getString(R.string.blue) + "+3分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 17:
                        mjudgeMent1.setText(getString(R.string.blue) + "+4分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 18:
                        mjudgeMent1.setText(getString(R.string.blue) + "+5分");
                        mjudgeMent1.setTextColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
            case 2:
                switch (score) {
                    case 11:
                        mjudgeMent2.setText(getString(R.string.red) + "+2分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 12:
                        mjudgeMent2.setText(getString(R.string.red) + "+3分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 13:
                        mjudgeMent2.setText(getString(R.string.red) + "+4分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 14:
                        mjudgeMent2.setText(getString(R.string.red) + "+5分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 15:
                        mjudgeMent2.setText(getString(R.string.blue) + "+2分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 16:
                        mjudgeMent2.setText(getString(R.string.blue) + "+3分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 17:
                        mjudgeMent2.setText(getString(R.string.blue) + "+4分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 18:
                        mjudgeMent2.setText(getString(R.string.blue) + "+5分");
                        mjudgeMent2.setTextColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
            case 3:
                switch (score) {
                    case 11:
                        mjudgeMent3.setText(getString(R.string.red) + "+2分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 12:
                        mjudgeMent3.setText(getString(R.string.red) + "+3分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 13:
                        mjudgeMent3.setText(getString(R.string.red) + "+4分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 14:
                        mjudgeMent3.setText(getString(R.string.red) + "+5分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 15:
                        mjudgeMent3.setText(getString(R.string.blue) + "+2分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 16:
                        mjudgeMent3.setText(getString(R.string.blue) + "+3分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 17:
                        mjudgeMent3.setText(getString(R.string.blue) + "+4分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                    case 18:
                        mjudgeMent3.setText(getString(R.string.blue) + "+5分");
                        mjudgeMent3.setTextColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
        }
    }

    /**
     * "200" is ignored. A six-character message with "_" is a vote split into sender id and code;
     * for example "abc_12" gives id "abc" and code "12". A seven-character one carries a status:
     * 404 for a judge disconnect and 130 for a test signal.
     */
    private void setDataNum(String msg) {
        if (msg.equals("200")) {
        } else if (msg.contains("_") && msg.length() == 6) {
            vibrator.vibrate(PlayConstant.Play_zdms);
            String[] msgip = msg.split("_");
            // The code must be digits, because setShowMsg and the handler parse it as an int.
            if (msgip.length != 2 || TextUtils.isEmpty(msgip[1]) || !TextUtils.isDigitsOnly(msgip[1])) {
                return;
            }
            setShowMsg(msgip);
            // The first vote opens the window and schedules its close. Later votes inside the
            // window only add entries, which getHashMapSame compares when message 2 arrives.
            if (firstDataTime == 0L) {
                LogUtil.e(TAG, "重新开始记分－－－－》");
                firstDataTime = System.currentTimeMillis();
                bianCaiHandler.sendEmptyMessage(1);

                if (TimeOut == 1) {
                    bianCaiHandler.sendEmptyMessageDelayed(2, 1500);
                } else if (TimeOut == 3) {
                    bianCaiHandler.sendEmptyMessageDelayed(2, 1500);
                }
                thisScore.put(msgip[0], msgip[1]);
            } else {
                LogUtil.e(TAG, "一次打分记分中－－－－》");
                bianCaiHandler.sendEmptyMessage(1);
                thisScore.put(msgip[0], msgip[1]);
            }
        } else if (msg.contains("_") && msg.length() == 7) {
            vibrator.vibrate(PlayConstant.Play_zdms);
            String[] msgip = msg.split("_");
            if (msgip.length < 2) {
                return;
            }
            if (msgip[1].equals("404")) {
                // A disconnect clears the judge's connected flag and row label, so cleartext stops
                // restoring it.
                if (PlayConstant.BiancaiOne.equals(msgip[0])) {
                    bcone = 0;
                    content = getString(R.string.bc1dis);
                    bianCaiHandler.sendEmptyMessage(4);
                    mjudgeMent1.setText("");
                } else if (PlayConstant.BiancaiTwo.equals(msgip[0])) {
                    bctwo = 0;
                    content = getString(R.string.bc2dis);
                    bianCaiHandler.sendEmptyMessage(4);
                    mjudgeMent2.setText("");
                } else if (PlayConstant.BiancaiThree.equals(msgip[0])) {
                    bcthree = 0;
                    content = getString(R.string.bc3dis);
                    bianCaiHandler.sendEmptyMessage(4);
                    mjudgeMent3.setText("");
                }
            } else if (msgip[1].equals("130")) {
                vibrator.vibrate(PlayConstant.Play_zdms);
                content = getString(R.string.testSignal);
                bianCaiHandler.sendEmptyMessage(4);
            }
        }
    }


    /**
     * Restores the default label for each connected judge after a vote window closes.
     */
    private void cleartext() {
        if (bcone == 1) {
            mjudgeMent1.setText(getString(R.string.judgeset_ment1));
            mjudgeMent1.setTextColor(getResources().getColor((R.color.whrite)));
        }
        if (bctwo == 1) {
            mjudgeMent2.setText(getString(R.string.judgeset_ment2));
            mjudgeMent2.setTextColor(getResources().getColor((R.color.whrite)));
        }
        if (bcthree == 1) {
            mjudgeMent3.setText(getString(R.string.judgeset_ment3));
            mjudgeMent3.setTextColor(getResources().getColor((R.color.whrite)));
        }
    }

    /**
     * Same code table as showMedgmentScore: 11–14 give red 2–5 points, 15–18 give blue 2–5. Other
     * codes do nothing.
     */
    private void addVotedScore(int code) {
        switch (code) {
            case 11:
                shownum(2, 0);
                break;
            case 12:
                shownum(3, 0);
                break;
            case 13:
                shownum(4, 0);
                break;
            case 14:
                shownum(5, 0);
                break;
            case 15:
                shownum(2, 1);
                break;
            case 16:
                shownum(3, 1);
                break;
            case 17:
                shownum(4, 1);
                break;
            case 18:
                shownum(5, 1);
                break;
        }
    }


    /**
     * Closes the server only if some judge id is known, but it always resets it and removes this
     * listener when it exists. The ids are then cleared.
     */
    private void quit() {
        if (moreServer != null) {
            if (!TextUtils.isEmpty(PlayConstant.BiancaiOne) || !TextUtils.isEmpty(PlayConstant.BiancaiTwo) || !TextUtils.isEmpty(PlayConstant.BiancaiThree)) {
                moreServer.moreServerClose();
            }
            moreServer.resetMoreServer();
            moreServer.removeListener(this);
        }
        PlayConstant.BiancaiOne = "";
        PlayConstant.BiancaiTwo = "";
        PlayConstant.BiancaiThree = "";
    }

    private void closedialog() {
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Drops all pending vote and notice messages and sets the handler to null.
     */
    private void clearHandler() {
        if (bianCaiHandler != null) {
            bianCaiHandler.removeMessages(1);
            bianCaiHandler.removeMessages(2);
            bianCaiHandler.removeMessages(4);
            bianCaiHandler.removeMessages(5);
            bianCaiHandler = null;
        }
    }

    /**
     * True only when an active network exists and it is Wi-Fi.
     */
    public boolean iswifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Delivered on the main thread. The MACs come from initBleData, and a greyed logo turns blue
     * only when initBleData runs again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Each of the four connected devices greys its own slot's logo.
        if (TextUtils.equals(event.getMac(), leftMac2)) {
            mjudgeRedBleLogo2.setImageResource(R.drawable.ic_ble_mark_gray);
            mjudgeRedBleLogo2.setBackgroundResource(R.drawable.ble_container_gray);
        } else if (TextUtils.equals(event.getMac(), rightMac2)) {
            mjudgeYellowBleLogo2.setImageResource(R.drawable.ic_ble_mark_gray);
            mjudgeYellowBleLogo2.setBackgroundResource(R.drawable.ble_container_gray);
        } else if (TextUtils.equals(event.getMac(), leftMac)) {
            mjudgeRedBleLogo.setImageResource(R.drawable.ic_ble_mark_gray);
            mjudgeRedBleLogo.setBackgroundResource(R.drawable.ble_container_gray);
        } else if (TextUtils.equals(event.getMac(), rightMac)) {
            mjudgeYellowBleLogo.setImageResource(R.drawable.ic_ble_mark_gray);
            mjudgeYellowBleLogo.setBackgroundResource(R.drawable.ble_container_gray);
        }
    }

    /**
     * Same gate as shownum, except that while paused the hit is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleJudgeEvent event) {
        if ((inTheGame && !isCtrling && !inThePause) || inTheTest) {
            addHitTotalCountValue();
            String data = event.getData();
            String low = data.substring(15, 17);
            String high = data.substring(13, 15);
            String lowData = ToDecimal.toD(low, 16);
            String highData = ToDecimal.toD(high, 16);
            // The pair at characters 13–15 is weighted by 256 and the pair at 15–17 is added as
            // is. The sum is then divided by 20 with integer
            // division. Example: characters 13–15 "01" and 15–17 "2C" give (44 + 1 * 256) / 20 =
            // 15.
            int newpower = (Integer.parseInt(lowData) + Integer.parseInt(highData) * 16 * 16) / 20;
            // Hits weaker than the saved threshold score nothing. With no saved weight the
            // threshold is 0, so every parsed hit passes.
            int kg = 0;
            if (!TextUtils.isEmpty(kg_weight)) {
                kg = Integer.parseInt(kg_weight.substring(0, kg_weight.length() - 2));
            }
            if (newpower >= kg) {
                // Characters 7–9 choose the side and amount: 01 and 02 give blue 2, 03 and 04 give
                // blue 3, 05 and 06 give red 2, 07 and 08 give red 3. Any other value scores
                // nothing.
                switch (data.substring(7, 9)) {
                    case "01":
                        shownum(2, 1);
                        break;
                    case "02":
                        shownum(2, 1);
                        break;
                    case "03":
                        shownum(3, 1);
                        break;
                    case "04":
                        shownum(3, 1);
                        break;
                    case "05":
                        shownum(2, 0);
                        break;
                    case "06":
                        shownum(2, 0);
                        break;
                    case "07":
                        shownum(3, 0);
                        break;
                    case "08":
                        shownum(3, 0);
                        break;
                }
            }
        }
    }

    private boolean showScoreAdd = true;

    /**
     * Each finger lift on an area not consumed by a child view toggles the three panels in or out.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                showScoreAdd = showScoreAdd ? false : true;
                hiddenOrShow(showScoreAdd);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        super.setFinishOnTouchOutside(finish);
    }


    /**
     * Page timing for the analytics agent uses the same page name here and in onResume.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("GAME_实战竞技");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_实战竞技");
        super.onResume();
    }
}
