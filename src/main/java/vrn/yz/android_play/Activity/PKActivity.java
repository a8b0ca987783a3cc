/*
 * Runs a timed hit-counting contest for up to four Bluetooth devices. EventBus delivers each
 * device's readings on the main thread, and a reading whose power meets the chosen threshold adds
 * one to the score of the slot whose MAC matches. Slots come from a copy of
 * BaseApplication.connectedAllBleDevices taken in initPlayNum, so slot index i is list index i.
 * RESET enables Play; Play runs the ready sound, whose completion zeroes the scores and starts a
 * 10 ms Timer that feeds timeHandler, which counts mlCount down and then calls gotoResultView to
 * rank the scores, reveal medals one per second and enable saving. Picker positions and the title
 * text are saved under pk_* keys and read back in onCreate.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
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
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.Model.QuickKingData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Srvice.BackGroundService;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.db.DBTool;
import vrn.yz.android_play.db.PkRecord;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

/**
 * 快腿王争霸
 */
public class PKActivity extends BaseActivty implements View.OnClickListener, NumberPickerView.OnValueChangeListener {

    private Context context;
    NumberPickerView timepicker, diffpicker, grouppicker, turnpicker;
    /**
     * Hit threshold compared with each reading's power in bleReceiveData. The default of 10 is
     * replaced in initDiffPicker by diffPosition * 10 and later by the picker's value * 10.
     */
    private int curselectdiff = 10;
    /**
     * Texts taken from the pk_group and pk_turn arrays at the chosen picker index; both are
     * written into every saved PkRecord.
     */
    private String curselectGroup = "", curselectTurn = "";
    SimpleDraweeView BleFirstLogo, BleSecondLogo, BleThirdLogo, BleFourthLogo;
    SimpleDraweeView BleFirstPower, BleSecondPower, BleThirdPower, BleFourthPower;
    TextView BleFirstName, BleSecondName, BleThirdName, BleFourthName;
    TextView FirstScore, SecondScore, ThirdScore, FourthScore;
    /**
     * Hit counts for slots one to four. They are zeroed by resetPage and resetPageNoEt and read by
     * sort to build the ranking.
     */
    private int FirstNumber = 0;
    private int SecondNumber = 0;
    private int ThirdNumber = 0;
    private int FourthNumber = 0;
    private SoundPool soundPool;
    SimpleDraweeView BleFirstMedal, BleSecondMedal, BleThirdMedal, BleFourthMedal;
    private boolean isplaying = false;
    SimpleDraweeView QuickKingPlay, QuickKingPrepare;
    private MediaPlayer mediaPlayer;
    SimpleDraweeView iv_make_score;
    private boolean isfinish = false;
    TextView QuickKingTime;
    /**
     * The unit is hundredths of a second, because each 10 ms tick takes one off mlCount;
     * initTimePicker and onValueChange replace it with (position + 1) * 1000.
     */
    private int targetCount = 2000; //设置倒计时总时间(默认：20秒)
    /**
     * Display parts worked out from mlCount on every tick; yushu holds mlCount % 100.
     */
    private int yushu = 0, min = 0, sec = 0, totalSec = 0;
    /**
     * mlCount is the countdown in ticks and is reset to targetCount whenever the timer stops;
     * mlTimerUnit is both the first delay and the period of the Timer.
     */
    private long mlCount = 0L, mlTimerUnit = 10L; //毫秒级单位
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * The last tick message; stopTimer reads its what to drop ticks still queued on timeHandler.
     */
    private Message msg = null;
    /**
     * Hits count while either flag is true. At start and after a reset only inTheTest is true, so
     * devices can be tried out; the ready sound's completion flips to inTheGame; gotoResultView
     * clears inTheGame, so scores freeze until the next reset.
     */
    private boolean inTheGame = false;
    private boolean inTheTest = true;

    /**
     * Length of the quickking_time array; the time picker's maximum is this minus two.
     */
    private int totalTimeArrayCount;

    /**
     * Opens this screen from any activity with a plain explicit intent and no extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PKActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_pk);
        // The background music service is stopped on entry and started again only when a round
        // begins.
        stopMusic(); //停止背景音乐
        // Registration comes before any view exists, but the subscribers run on the main thread,
        // so they cannot fire until onCreate has returned and the views below are bound.
        EventBus.getDefault().register(this);
        // The ready sound gates the start of a round: the timer and scoring start only when its
        // playback completes.
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Zeroes scores and time but keeps the typed names, then switches from test mode
                // to game mode before the timer starts, so the first tick already sees inTheGame
                // set.
                resetPageNoEt();
                inTheGame = true;
                inTheTest = false;
                startTimer();
                startMusic();
            }
        });
        // Saved picker positions with defaults 1, 0, 0 and 0; they must be read before initView,
        // whose picker setup derives targetCount, curselectdiff and the group and turn texts from
        // them.
        timePosition = sp.getInteger("pk_timePosition",1);
        diffPosition = sp.getInteger("pk_diffPosition",0);
        groupPosition = sp.getInteger("pk_groupPosition",0);
        turnPosition = sp.getInteger("pk_turnPosition",0);

        // initView binds every view the later steps touch, so it has to run first; initTimeHandler
        // must run before any startTimer, and initPlayNum needs the slot panels and the animations
        // built in initView.
        initView();
        initEdit();
        initTimeHandler();
        initSoundPool();
        initPlayNum();
        initCloudAnimation();
        // Keeps the countdown in line with the total chosen by initTimePicker before any round
        // starts.
        mlCount = targetCount;
    }

    // 蓝牙断开连接的回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Matches the disconnected MAC against this screen's copy, so the slot index found is the
        // same one used for scoring.
        int clen = connectedAllBleDevices.size();
        for (int i = 0; i < clen; i++) {
            if (TextUtils.equals(event.getMac(), connectedAllBleDevices.get(i).getBleDevice().getMac())) {
                showToast(getString(R.string.devices) + connectedAllBleDevices.get(i).getDeviceName() + getString(R.string.disconnected));
                // Index i selects the slot; the logo goes back to the mark icon on a gray
                // container to show the slot is offline. Indexes above 3 change nothing.
                switch (i) {
                    case 0:
                        BleFirstLogo.setImageResource(R.drawable.ic_ble_mark_blue);
                        BleFirstLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 1:
                        BleSecondLogo.setImageResource(R.drawable.ic_ble_mark_blue);
                        BleSecondLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 2:
                        BleThirdLogo.setImageResource(R.drawable.ic_ble_mark_blue);
                        BleThirdLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 3:
                        BleFourthLogo.setImageResource(R.drawable.ic_ble_mark_blue);
                        BleFourthLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                }
                // FastBleUtils takes the entry off the list shared with BaseApplication. This
                // screen's copy keeps it in its slot, so the later slots keep their devices.
            }
        }
    }

    //接收到传过来的数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        // Readings are dropped once a round has ended, until RESET or save puts the page back into
        // test mode.
        if ((inTheGame || inTheTest)) {
            // With the difficulty picker at 3 the threshold is 30: a reading of 29 is ignored and
            // 30 or more scores.
            if (event.getNewpower() >= curselectdiff) {
                // At threshold 0 a zero-power reading still scores but plays no beat sound.
                if (event.getNewpower() != 0) {
                    soundPool.play(beat_sound, 1, 1, 0, 0, 1);
                }

                // Called once per accepted reading, before the slot lookup, so it runs even when
                // the MAC matches no slot.
                addHitTotalCountValue();

                // The bound is connectedSize from the last initPlayNum; a MAC that is not in the
                // copy changes no score.
                for (int i = 0; i < connectedSize; i++) {
                    if (TextUtils.equals(connectedAllBleDevices.get(i).getBleDevice().getMac(), event.getMac())) {
                        switch (i) {
                            case 0:
                                FirstNumber++;
                                FirstScore.setText(FirstNumber + "");
                                break;
                            case 1:
                                SecondNumber++;
                                SecondScore.setText(SecondNumber + "");
                                break;
                            case 2:
                                ThirdNumber++;
                                ThirdScore.setText(ThirdNumber + "");
                                break;
                            case 3:
                                FourthNumber++;
                                FourthScore.setText(FourthNumber + "");
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drifts the two cloud images sideways forever; both views get the same AnimationSet, so they
     * move in step.
     */
    public void initCloudAnimation() {
        ImageView iv_left_cloud = findViewById(R.id.iv_left_cloud);
        ImageView iv_right_cloud = findViewById(R.id.iv_right_cloud);
        AnimationSet set = new AnimationSet(true);

        // Horizontal travel from two own widths left of the resting place to one own width right
        // of it, with no vertical move.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -2f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0f);
        mTranslateAnimation.setDuration(10000);
        mTranslateAnimation.setRepeatCount(Animation.INFINITE);
        //匀速
        mTranslateAnimation.setInterpolator(new LinearInterpolator());
        // REVERSE with INFINITE repeats makes each 10 second leg run back the way it came, so the
        // clouds swing to and fro without jumping.
        mTranslateAnimation.setRepeatMode(Animation.REVERSE);
        set.addAnimation(mTranslateAnimation);
        iv_right_cloud.setAnimation(set);
        iv_left_cloud.setAnimation(set);

        set.start();
    }


    //连接蓝牙成功后清空所有数据
    public void clearBleData() {
        // All slots are drawn expanded again below, so the toggles must start from true or the
        // next tap would do nothing visible.
        expand1 = expand2 = expand3 = expand4 = true;
        BleFirstName.setText("");
        BleSecondName.setText("");
        BleThirdName.setText("");
        BleFourthName.setText("");

        BleFirstName.setVisibility(View.VISIBLE);
        BleSecondName.setVisibility(View.VISIBLE);
        BleThirdName.setVisibility(View.VISIBLE);
        BleFourthName.setVisibility(View.VISIBLE);

        // Puts back the blue container that bleDisConnection may have swapped for gray.
        BleFirstLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        BleSecondLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        BleThirdLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        BleFourthLogo.setImageResource(R.drawable.ic_ble_mark_blue);

        BleFirstLogo.setBackgroundResource(R.drawable.ble_container_blue);
        BleSecondLogo.setBackgroundResource(R.drawable.ble_container_blue);
        BleThirdLogo.setBackgroundResource(R.drawable.ble_container_blue);
        BleFourthLogo.setBackgroundResource(R.drawable.ble_container_blue);

        BleFirst.setBackgroundResource(R.drawable.ble_container_blue);
        BleSecond.setBackgroundResource(R.drawable.ble_container_blue);
        BleThird.setBackgroundResource(R.drawable.ble_container_blue);
        BleFourth.setBackgroundResource(R.drawable.ble_container_blue);

        // Resource id 0 clears the battery icon until initPlayNum sets it again for connected
        // slots.
        BleFirstPower.setImageResource(0);
        BleSecondPower.setImageResource(0);
        BleThirdPower.setImageResource(0);
        BleFourthPower.setImageResource(0);

        // Clearing edt_1 does not clear the others, because its watcher ignores empty text, so all
        // four are cleared here.
        edt_1.setText("");
        edt_2.setText("");
        edt_3.setText("");
        edt_4.setText("");
    }

    /**
     * Upper bound for the slot loops in bleReceiveData and initPlayNum, and for which ranks show a
     * medal in sort.
     */
    private int connectedSize;

    /**
     * Slot order is list order: entry i is slot i + 1 on screen.
     */
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();

    /**
     * Lays the screen out for the current device count: slides the panels, shows the slot rows and
     * fills names and battery icons.
     */
    public void initPlayNum() {
        // Holds a copy of the application's list, so a device that disconnects keeps its slot
        // until the next call. connectedSize is set only here.
        connectedAllBleDevices = new ArrayList<>(BaseApplication.connectedAllBleDevices);
        connectedSize = connectedAllBleDevices.size();
        // Runs before the visibility switch so the panel slide and shift start from the new count.
        setNeedShowBle(connectedSize);
        // With no devices all four placeholders stay visible; with n from 1 to 4 only the first n
        // slots show. A count above 4 matches no case and leaves visibility unchanged.
        switch (connectedSize) {
            case 0:
                BleFirst.setVisibility(View.VISIBLE);
                BleSecond.setVisibility(View.VISIBLE);
                BleThird.setVisibility(View.VISIBLE);
                BleFourth.setVisibility(View.VISIBLE);
                break;
            case 1:
                BleFirst.setVisibility(View.VISIBLE);
                BleSecond.setVisibility(View.GONE);
                BleThird.setVisibility(View.GONE);
                BleFourth.setVisibility(View.GONE);
                break;
            case 2:
                BleFirst.setVisibility(View.VISIBLE);
                BleSecond.setVisibility(View.VISIBLE);
                BleThird.setVisibility(View.GONE);
                BleFourth.setVisibility(View.GONE);
                break;
            case 3:
                BleFirst.setVisibility(View.VISIBLE);
                BleSecond.setVisibility(View.VISIBLE);
                BleThird.setVisibility(View.VISIBLE);
                BleFourth.setVisibility(View.GONE);
                break;
            case 4:
                BleFirst.setVisibility(View.VISIBLE);
                BleSecond.setVisibility(View.VISIBLE);
                BleThird.setVisibility(View.VISIBLE);
                BleFourth.setVisibility(View.VISIBLE);
                break;
        }
        // Only indexes 0 to 3 map to a slot; any further device in the list is left off the
        // screen.
        for (int i = 0; i < connectedSize; i++) {
            switch (i) {
                case 0:
                    initPower(BleFirstPower, connectedAllBleDevices.get(i).getPower());
                    BleFirstName.setVisibility(View.VISIBLE);
                    BleFirstName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 1:
                    initPower(BleSecondPower, connectedAllBleDevices.get(i).getPower());
                    BleSecondName.setVisibility(View.VISIBLE);
                    BleSecondName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 2:
                    initPower(BleThirdPower, connectedAllBleDevices.get(i).getPower());
                    BleThirdName.setVisibility(View.VISIBLE);
                    BleThirdName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 3:
                    initPower(BleFourthPower, connectedAllBleDevices.get(i).getPower());
                    BleFourthName.setVisibility(View.VISIBLE);
                    BleFourthName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
            }

        }
    }

    /**
     * Contest title; its text is stored under pk_title in onDestroy and restored in initEdit.
     */
    private EditText mQuickKingEt;

    private void initEdit() {
        mQuickKingEt = findViewById(R.id.mQuickKingEt);
        // An empty saved title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(sp.getString("pk_title")))
            mQuickKingEt.setText(sp.getString("pk_title"));
        // Shows the cursor only while the field has focus, so it does not blink over the page
        // otherwise.
        mQuickKingEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mQuickKingEt.setCursorVisible(true);
                } else {
                    mQuickKingEt.setCursorVisible(false);
                }
            }
        });
    }

    SimpleDraweeView mBack, star, timebg;
    /**
     * Slot rows that hold the logo, name and battery icon; initPlayNum shows or hides them by
     * device count.
     */
    private LinearLayout BleFirst, BleSecond, BleThird, BleFourth;
    /**
     * Panels moved by setNeedShowBle and moveRandomXinApi; clearAniApi puts their positions back.
     */
    private RelativeLayout mQuickingOneRl, mQuickingTwoRl, mQuickingThreeRl, mQuickingFourRl;

    /**
     * Binds the views, builds the show and hide animations first because setNeedShowBle uses them,
     * and sets up pickers, listeners and the time label size.
     */
    private void initView() {
        initAnimation();
        mBack = findViewById(R.id.mBack);
        mBack.setOnClickListener(this);
        QuickKingPlay = findViewById(R.id.mQuickKingPlay);
        // Play starts dimmed and with no listener, so a round can begin only after RESET or a save
        // has enabled it.
        QuickKingPlay.setAlpha(0.5f);
        QuickKingPrepare = findViewById(R.id.mQuickKingPrepare);
        iv_make_score = findViewById(R.id.iv_make_score);
        QuickKingPrepare.setOnClickListener(this);
        // Save is dimmed but listens; a tap before any round has ended does nothing, because
        // scoreListForDB is still empty.
        iv_make_score.setAlpha(0.5f);
        iv_make_score.setOnClickListener(this);
        //NumberPicker相关
        timepicker = findViewById(R.id.timepicker);
        diffpicker = findViewById(R.id.diffpicker);
        grouppicker = findViewById(R.id.grouppicker);
        turnpicker = findViewById(R.id.turnpicker);

        // Besides filling the pickers, these set targetCount, mlCount, curselectdiff and the group
        // and turn texts from the saved positions.
        initTimePicker();
        initDiffPicker();
        initGroupPicker();
        initTurnPicker();

        BleFirst = findViewById(R.id.mBleFirst);
        BleSecond = findViewById(R.id.mBleSecond);
        BleThird = findViewById(R.id.mBleThird);
        BleFourth = findViewById(R.id.mBleFourth);
        // The row, its logo and its name all lead to the same collapse toggle in onClick.
        BleFirst.setOnClickListener(this);
        BleSecond.setOnClickListener(this);
        BleThird.setOnClickListener(this);
        BleFourth.setOnClickListener(this);

        BleFirstName = findViewById(R.id.mBleFirstName);
        BleSecondName = findViewById(R.id.mBleSecondName);
        BleThirdName = findViewById(R.id.mBleThirdName);
        BleFourthName = findViewById(R.id.mBleFourthName);
        BleFirstName.setOnClickListener(this);
        BleSecondName.setOnClickListener(this);
        BleThirdName.setOnClickListener(this);
        BleFourthName.setOnClickListener(this);


        BleFirstLogo = findViewById(R.id.mBleFirstLogo);
        BleSecondLogo = findViewById(R.id.mBleSecondLogo);
        BleThirdLogo = findViewById(R.id.mBleThirdLogo);
        BleFourthLogo = findViewById(R.id.mBleFourthLogo);
        BleFirstLogo.setOnClickListener(this);
        BleSecondLogo.setOnClickListener(this);
        BleThirdLogo.setOnClickListener(this);
        BleFourthLogo.setOnClickListener(this);


        BleFirstPower = findViewById(R.id.mBleFirstPower);
        BleSecondPower = findViewById(R.id.mBleSecondPower);
        BleThirdPower = findViewById(R.id.mBleThirdPower);
        BleFourthPower = findViewById(R.id.mBleFourthPower);


        BleFirstMedal = findViewById(R.id.mFirstMedal);
        BleSecondMedal = findViewById(R.id.mSecondMedal);
        BleThirdMedal = findViewById(R.id.mThirdMedal);
        BleFourthMedal = findViewById(R.id.mFourthMedal);


        FirstScore = findViewById(R.id.mFirstScore);
        SecondScore = findViewById(R.id.mSecondScore);
        ThirdScore = findViewById(R.id.mThirdScore);
        FourthScore = findViewById(R.id.mFourthScore);

        QuickKingTime = findViewById(R.id.mQuickKingTime);
        star = findViewById(R.id.star);


        timebg = findViewById(R.id.timezb);
        mQuickingOneRl = findViewById(R.id.mQuickingOneRl);
        mQuickingTwoRl = findViewById(R.id.mQuickingTwoRl);
        mQuickingThreeRl = findViewById(R.id.mQuickingThreeRl);
        mQuickingFourRl = findViewById(R.id.mQuickingFourRl);

        // The time label is 18% of BleConstant.WIDTH wide, its height that width divided by 2.7,
        // with a top margin of 13.5% of BleConstant.HEIGHT: for a width of 1920 this gives 345 by
        // 127, and for a height of 1080 a margin of 145, each cast truncating.
        int widthtime = (int) (0.18 * BleConstant.WIDTH);
        int heighttime = (int) (widthtime / 2.7);
        RelativeLayout.LayoutParams timeparams = new RelativeLayout.LayoutParams(widthtime, heighttime);
        int topm = (int) (0.135 * BleConstant.HEIGHT);
        timeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timeparams.setMargins(0, topm, 0, 0);
        QuickKingTime.setLayoutParams(timeparams);

        // Shows the starting zero counts in the four score views.
        setShowTextSize(0, FirstNumber + "");
        setShowTextSize(1, SecondNumber + "");
        setShowTextSize(2, ThirdNumber + "");
        setShowTextSize(3, FourthNumber + "");

        edt_1 = findViewById(R.id.edt_1);
        edt_2 = findViewById(R.id.edt_2);
        edt_3 = findViewById(R.id.edt_3);
        edt_4 = findViewById(R.id.edt_4);

        // Typing a number in the first name field numbers the other three after it, all padded to
        // the same width.
        edt_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "8" gives 8, 9, 10 and 11; the longest has two digits, so the fields
                // become "08", "09", "10" and "11".
                String numStr1 = s.toString();
                if (!TextUtils.isEmpty(numStr1)) {
                    int num1 = Integer.parseInt(s.toString());
                    int num2 = num1 + 1;
                    int num3 = num1 + 2;
                    int num4 = num1 + 3;

                    String numStr2 = String.valueOf(num2);
                    String numStr3 = String.valueOf(num3);
                    String numStr4 = String.valueOf(num4);

                    int len1 = numStr1.length();
                    int len2 = numStr2.length();
                    int len3 = numStr3.length();
                    int len4 = numStr4.length();
                    int maxLen = getMax(getMax(len1, len2), getMax(len3, len4));//获取这四个数哪一个位数最多

                    numStr1 = addZero(numStr1, maxLen - len1);
                    numStr2 = addZero(numStr2, maxLen - len2);
                    numStr3 = addZero(numStr3, maxLen - len3);
                    numStr4 = addZero(numStr4, maxLen - len4);

                    // Rewriting edt_1 fires this watcher again; the second pass parses "08" to 8,
                    // builds the same strings, finds the text equal and stops, so the check ends
                    // the recursion.
                    if (!TextUtils.equals(edt_1.getText().toString(), numStr1)) {
                        edt_1.setText(numStr1);
                        // setText puts the cursor at the start, so it is moved back to the end for
                        // further typing.
                        edt_1.setSelection(numStr1.length());
                    }

                    // The other three fields have no watcher, so setting them does not loop.
                    edt_2.setText(numStr2);
                    edt_3.setText(numStr3);
                    edt_4.setText(numStr4);
                }

            }
        });

        findViewById(R.id.iv_details).setOnClickListener(this);
        findViewById(R.id.iv_question_mark).setOnClickListener(this);
        findViewById(R.id.iv_ble).setOnClickListener(this);
    }

    EditText edt_1;
    EditText edt_2;
    EditText edt_3;
    EditText edt_4;

    /**
     * Returns the larger value, used to find the widest of the four numbers.
     */
    private int getMax(int x, int y) {
        return x > y ? x : y;
    }

    /**
     * 在数字字符串前面添加 0 (zeroNum: 多少个0)
     */
    private String addZero(String text, int zeroNum) {
        // A zeroNum of zero or less adds nothing; addZero("9", 1) returns "09".
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < zeroNum; i++) {
            stringBuffer.append("0");
        }
        stringBuffer.append(text);
        return stringBuffer.toString();
    }

    /**
     * Writes text to the score view for position 0 to 3; any other position is ignored.
     */
    private void setShowTextSize(int position, String text) {
        switch (position) {
            case 0:
                FirstScore.setText(text);
                break;
            case 1:
                SecondScore.setText(text);
                break;
            case 2:
                ThirdScore.setText(text);
                break;
            case 3:
                FourthScore.setText(text);
                break;
        }
    }

    /**
     * Sound ids returned by SoundPool.load, used by later play calls.
     */
    private int parent_success;
    private int beat_sound;

    private void initSoundPool() {
        // A pool with one stream plays a single effect at a time, so a new beat can cut off the
        // sound before it.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        parent_success = soundPool.load(context, R.raw.parentty_success, 1);
        beat_sound = soundPool.load(context, R.raw.kt_beat, 1);
    }

    /**
     * Plays the success effect at full volume on both sides, once, at normal rate.
     */
    private void playSoundPool() {
        soundPool.play(parent_success, 1, 1, 0, 0, 1);
    }

    /**
     * After release the pool cannot play again; it is called from closeAll and onDestroy.
     */
    private void releaseSoundPool() {
        soundPool.release();
    }

    private Handler timeHandler;

    /**
     * A Handler built with no Looper argument binds to the calling thread; created in onCreate, it
     * runs the ticks on the main thread, so it can update the time label that Timer threads cannot
     * touch.
     */
    private void initTimeHandler() {
        timeHandler = new Handler() {//无参数构造函数
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // One tick is a hundredth of a second: mlCount 1234 gives totalSec 12,
                        // yushu 34, min 0 and sec 12, shown as "00:12:34".
                        mlCount--;
                        totalSec = 0;
                        totalSec = (int) (mlCount / 100);
                        yushu = (int) (mlCount % 100);
                        min = totalSec / 60;
                        sec = totalSec % 60;
                        try {
                            QuickKingTime.setText(String.format(Locale.CHINA, "%02d:%02d:%02d", min, sec, yushu));
                            // At zero the timer stops, which also resets mlCount to targetCount,
                            // and the results are shown.
                            if (mlCount <= 0) {
                                stopTimer();
                                gotoResultView();
                            }
                        } catch (Exception e) {
                            // Fallback text without zero padding if formatting throws.
                            QuickKingTime.setText(min + ":" + sec + ":" + yushu);
                            e.printStackTrace();
                            LogUtil.e("MyTimer onCreate", "Format string error.");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Ranked entries of the last finished round, read by the save button. The resets do not clear
     * it; they remove the save listener instead, so old results cannot be saved twice.
     */
    List<QuickKingData> scoreListForDB = new ArrayList<>();

    /**
     * Ranks the four slots by hit count, assigns medals, starts the timed medal reveal and may
     * store a new best score for the current time and difficulty.
     */
    public void sort() throws InterruptedException {
        playSoundPool();
        List<QuickKingData> rankList = new ArrayList<>();
        // Position 1 to 4 ties each entry to its on-screen slot through the sort; the username is
        // the trimmed text of that slot's name field.
        rankList.add(new QuickKingData(FirstNumber, edt_1.getText().toString().trim(), 1));
        rankList.add(new QuickKingData(SecondNumber, edt_2.getText().toString().trim(), 2));
        rankList.add(new QuickKingData(ThirdNumber, edt_3.getText().toString().trim(), 3));
        rankList.add(new QuickKingData(FourthNumber, edt_4.getText().toString().trim(), 4));
        // Swaps copy field values through temp instead of moving objects, so each list element
        // stays in place while carrying another slot's data.
        QuickKingData temp = new QuickKingData(0, "", 0);
        for (int i = rankList.size() - 1; i > 0; --i) {
            for (int j = 0; j < i; ++j) {// 比较相邻元素，如果顺序（如从大到小）错误就把他们交换位置
                // Bubble sort in descending order; the strict comparison leaves tied entries in
                // their earlier order, so a lower slot stays ahead on a tie.
                if (rankList.get(j + 1).getNumber() > rankList.get(j).getNumber()) {//第2项成绩大于第1项,由大到小排列
                    temp.setNumber(rankList.get(j).getNumber());
                    temp.setUsername(rankList.get(j).getUsername());
                    temp.setPosition(rankList.get(j).getPosition());
                    rankList.get(j).setNumber(rankList.get(j + 1).getNumber());
                    rankList.get(j).setUsername(rankList.get(j + 1).getUsername());
                    rankList.get(j).setPosition(rankList.get(j + 1).getPosition());
                    rankList.get(j + 1).setNumber(temp.getNumber());
                    rankList.get(j + 1).setUsername(temp.getUsername());
                    rankList.get(j + 1).setPosition(temp.getPosition());
                }
            }
        }


        // Dense ranking: a score equal to the one above shares its medal, otherwise the medal
        // rises by one. Scores 8, 8, 5, 3 get medals 1, 1, 2, 3.
        for (int k = 0; k < rankList.size(); k++) {
            if (k == 0) {
                rankList.get(k).setMedal(1);
            }
            if (k > 0) {
                if (rankList.get(k).getNumber() == rankList.get(k - 1).getNumber()) {
                    rankList.get(k).setMedal(rankList.get(k - 1).getMedal());
                } else {
                    rankList.get(k).setMedal(rankList.get(k - 1).getMedal() + 1);
                }
            }
        }

        // Holds the same objects as rankList, so both see the medals set above.
        scoreListForDB.clear();
        scoreListForDB.addAll(rankList);

        // rankIndex walks rankList from the top. The runnable reveals one medal per second in rank
        // order and stops after the last one.
        rankIndex = 0;
        medalRunable = new Runnable() {
            @Override
            public void run() {
                if (rankIndex < rankList.size()) {
                    switch (rankList.get(rankIndex).getPosition()) {
                        case 1:
                            // Only the first connectedSize ranks get a visible medal; with two
                            // devices, ranks 0 and 1 show medals and ranks 2 and 3 are hidden.
                            if (rankIndex < connectedSize) {
                                BleFirstMedal.setVisibility(View.VISIBLE);
                                switch (rankList.get(rankIndex).getMedal()) {
                                    case 1:
                                        BleFirstMedal.setImageResource(R.mipmap.quick_king_first);
                                        break;
                                    case 2:
                                        BleFirstMedal.setImageResource(R.mipmap.quick_king_second);
                                        break;
                                    case 3:
                                        BleFirstMedal.setImageResource(R.mipmap.quick_king_third);
                                        break;
                                    case 4:
                                        BleFirstMedal.setImageResource(R.mipmap.quick_king_fourth);
                                        break;
                                }
                            } else {
                                BleFirstMedal.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case 2:
                            if (rankIndex < connectedSize) {
                                BleSecondMedal.setVisibility(View.VISIBLE);
                                switch (rankList.get(rankIndex).getMedal()) {
                                    case 1:
                                        BleSecondMedal.setImageResource(R.mipmap.quick_king_first);
                                        break;
                                    case 2:
                                        BleSecondMedal.setImageResource(R.mipmap.quick_king_second);
                                        break;
                                    case 3:
                                        BleSecondMedal.setImageResource(R.mipmap.quick_king_third);
                                        break;
                                    case 4:
                                        BleSecondMedal.setImageResource(R.mipmap.quick_king_fourth);
                                        break;
                                }
                            } else {
                                BleSecondMedal.setVisibility(View.INVISIBLE);
                            }

                            break;
                        case 3:
                            if (rankIndex < connectedSize) {
                                BleThirdMedal.setVisibility(View.VISIBLE);
                                switch (rankList.get(rankIndex).getMedal()) {
                                    case 1:
                                        BleThirdMedal.setImageResource(R.mipmap.quick_king_first);
                                        break;
                                    case 2:
                                        BleThirdMedal.setImageResource(R.mipmap.quick_king_second);
                                        break;
                                    case 3:
                                        BleThirdMedal.setImageResource(R.mipmap.quick_king_third);
                                        break;
                                    case 4:
                                        BleThirdMedal.setImageResource(R.mipmap.quick_king_fourth);
                                        break;
                                }
                            } else {
                                BleThirdMedal.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case 4:
                            if (rankIndex < connectedSize) {
                                BleFourthMedal.setVisibility(View.VISIBLE);
                                switch (rankList.get(rankIndex).getMedal()) {
                                    case 1:
                                        BleFourthMedal.setImageResource(R.mipmap.quick_king_first);
                                        break;
                                    case 2:
                                        BleFourthMedal.setImageResource(R.mipmap.quick_king_second);
                                        break;
                                    case 3:
                                        BleFourthMedal.setImageResource(R.mipmap.quick_king_third);
                                        break;
                                    case 4:
                                        BleFourthMedal.setImageResource(R.mipmap.quick_king_fourth);
                                        break;
                                }
                            } else {
                                BleFourthMedal.setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                    rankIndex++;
                    // Posts itself again after one second until every rank has been handled.
                    medalHandler.postDelayed(this, 1000);
                } else {
                    medalHandler.removeCallbacks(medalRunable);
                }
            }
        };
        // The first medal shows at once; the rest follow one second apart.
        medalHandler.post(medalRunable);
        if (scoreListForDB.size() > 0) {
            // A best record is checked only for the winner, and only if that slot has a name.
            if (!TextUtils.isEmpty(scoreListForDB.get(0).getUsername())) {
                int score = scoreListForDB.get(0).getNumber();
                // targetCount / 100 is the round length in seconds: 2000 gives 20.
                String c_time = getTimeForRecord(targetCount / 100);
                String c_limit = getLevelForRecord(curselectdiff);
                // The key joins the time and difficulty strings, so each pair keeps its own best
                // score.
                String index = "max_record_speed" + "_" + c_time + "_" + c_limit;
                int maxScore = getMaxRecord(index);
                // Only a strictly higher score replaces the stored best; a tie is not written.
                if (score > maxScore) {
                    addCacheRecord(index, score);
                    addRecord(index, "2", String.valueOf(score), c_time, c_limit, "");
                }
            }
        }
    }

    /**
     * The medal reveal step; onDestroy and resetPage remove it so it stops posting.
     */
    private Runnable medalRunable;
    private Handler medalHandler = new Handler();
    /**
     * Next rank to reveal; set to 0 before each reveal starts.
     */
    private int rankIndex = 0;

    //关闭计时器
    private void stopTimer() {
        // The guard makes repeated calls harmless; the task and timer are nulled so startTimer
        // builds fresh ones next time.
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge();
            timer = null;
            // Ticks posted before the cancel may still sit in the queue; removing them stops one
            // more decrement after the timer has stopped.
            timeHandler.removeMessages(msg.what);
        }
        // Runs even when no timer was running, so every stop leaves the countdown at its full
        // length.
        mlCount = targetCount;
    }

    //开始计时器
    private void startTimer() {
        // The null check keeps a second start from scheduling a second timer that would double the
        // tick rate.
        if (timer == null) {
            if (task == null) {
                // A fresh task is needed per round because stopTimer cancels the old one, and a
                // cancelled TimerTask cannot be scheduled again.
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread; each message only carries what = 1 to
                        // timeHandler, which does the counting on the main thread.
                        if (msg == null) {
                            msg = new Message();
                        } else {
                            msg = Message.obtain();
                        }
                        msg.what = 1;
                        timeHandler.sendMessage(msg);

                    }
                };
            }
            timer = new Timer(true);    //true 表示启动一个守护线程。当宿主线程终止时，守护线程启动的线程和timer会自动终止
            // schedule with a period uses fixed-delay runs: the first tick comes after 10 ms and
            // each later one 10 ms after the previous run.
            timer.schedule(task, mlTimerUnit, mlTimerUnit);
        }
    }

    /**
     * Hides all four medals; used by both resets.
     */
    private void dismissMedal() {
        BleFirstMedal.setVisibility(View.INVISIBLE);
        BleSecondMedal.setVisibility(View.INVISIBLE);
        BleThirdMedal.setVisibility(View.INVISIBLE);
        BleFourthMedal.setVisibility(View.INVISIBLE);
    }

    /**
     * Ends a round when the countdown reaches zero: scoring stops, the music stops, results are
     * ranked, and RESET and save become usable.
     */
    private void gotoResultView() {
        // inTheTest is already false from the ready sound's completion, so with this both flags
        // are off and readings are ignored.
        inTheGame = false;
        if (!isfinish) {
            isfinish = true;
        }
        soundPool.play(parent_success, 1, 1, 0, 0, 1);
        if (isplaying) {
            isplaying = false;
        }
        stopMusic();
        try {
            sort();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Brings back full opacity and the listeners on RESET and save, which the resets dim or
        // clear.
        QuickKingPrepare.setAlpha(1.0f);
        QuickKingPrepare.setOnClickListener(this);

        iv_make_score.setAlpha(1.0f);
        iv_make_score.setOnClickListener(this);

    }

    /**
     * Saved picker indexes read in onCreate; onValueChange stores new choices but only updates
     * groupPosition and turnPosition here.
     */
    private int timePosition = 1;
    private int diffPosition = 0;
    private int groupPosition = 0;
    private int turnPosition = 0;

    /**
     * Difficulty positions 0 to 39 map to thresholds 0 to 390 in steps of 10: position 3 gives 30.
     */
    private void initDiffPicker() {
        curselectdiff = diffPosition * 10;
        diffpicker.setDisplayedValues(getResources().getStringArray(R.array.quickking_difficult));
        diffpicker.setMaxValue(39);
        diffpicker.setMinValue(0);
        diffpicker.setValue(diffPosition);
        diffpicker.setOnValueChangedListener(this);

        // Each picker loads the same font from assets for its item text.
        String filePath = "fonts/RTWSYueGoTrial-Regular.otf";
        Typeface typeFace = Typeface.createFromAsset(getAssets(), filePath);
        diffpicker.setContentTextTypeface(typeFace);
    }

    /**
     * Five group choices, 0 to 4; the text at the saved index becomes curselectGroup.
     */
    private void initGroupPicker() {
        curselectGroup = getResources().getStringArray(R.array.pk_group)[groupPosition];
        grouppicker.setDisplayedValues(getResources().getStringArray(R.array.pk_group));
        grouppicker.setMaxValue(4);
        grouppicker.setMinValue(0);
        grouppicker.setValue(groupPosition);
        grouppicker.setOnValueChangedListener(this);

        String filePath = "fonts/RTWSYueGoTrial-Regular.otf";
        Typeface typeFace = Typeface.createFromAsset(getAssets(), filePath);
        grouppicker.setContentTextTypeface(typeFace);
    }

    /**
     * Two turn choices, 0 and 1; the text at the saved index becomes curselectTurn.
     */
    private void initTurnPicker() {
        curselectTurn = getResources().getStringArray(R.array.pk_turn)[turnPosition];
        turnpicker.setDisplayedValues(getResources().getStringArray(R.array.pk_turn));
        turnpicker.setMaxValue(1);
        turnpicker.setMinValue(0);
        turnpicker.setValue(turnPosition);
        turnpicker.setOnValueChangedListener(this);

        String filePath = "fonts/RTWSYueGoTrial-Regular.otf";
        Typeface typeFace = Typeface.createFromAsset(getAssets(), filePath);
        turnpicker.setContentTextTypeface(typeFace);
    }

    private void initTimePicker() {

        // Position p gives (p + 1) * 1000 hundredths, that is (p + 1) * 10 seconds: the default
        // position 1 gives 2000, twenty seconds.
        targetCount = (timePosition + 1) * 1000;
        mlCount = targetCount;
        String[] vlaues = getResources().getStringArray(R.array.quickking_time);
        totalTimeArrayCount = vlaues.length;
        timepicker.setDisplayedValues(vlaues);
        // The top index is length minus two, so the last entry of the array is never reachable.
        timepicker.setMaxValue(totalTimeArrayCount - 2);
        timepicker.setMinValue(0);
        timepicker.setValue(timePosition);
        timepicker.setOnValueChangedListener(this);

        String filePath = "fonts/RTWSYueGoTrial-Regular.otf";
        Typeface typeFace = Typeface.createFromAsset(getAssets(), filePath);
        timepicker.setContentTextTypeface(typeFace);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.diffpicker:
                // The threshold takes effect for the very next reading, even during a round.
                curselectdiff = newVal * 10;
                sp.setInteger("pk_diffPosition",newVal);
                break;
            case R.id.grouppicker:
                groupPosition = newVal;
                curselectGroup = getResources().getStringArray(R.array.pk_group)[newVal];
                sp.setInteger("pk_groupPosition",newVal);
                break;
            case R.id.timepicker:
                // The countdown total is recomputed the same way as in initTimePicker, and mlCount
                // follows it.
                targetCount = (newVal + 1) * 1000;
                mlCount = targetCount;
                sp.setInteger("pk_timePosition",newVal);
                break;
            case R.id.turnpicker:
                turnPosition = newVal;
                curselectTurn = getResources().getStringArray(R.array.pk_turn)[newVal];
                sp.setInteger("pk_turnPosition",newVal);
                break;
        }
    }

    /**
     * Stops the music and frees the sound pool before leaving through back or the back button.
     */
    private void closeAll() {
        stopMusic();
        releaseSoundPool();
        if (isplaying) {
            isplaying = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ready player, stops event delivery, saves the title, stops the timer and
        // cancels a pending medal step, so nothing runs against the views after this.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        EventBus.getDefault().unregister(this);
        // Saves the title so initEdit can restore it next time.
        sp.setString("pk_title", mQuickKingEt.getText().toString());
        stopTimer();
        stopMusic();
        releaseSoundPool();
        medalHandler.removeCallbacks(medalRunable);
    }

    /**
     * True means the slot is drawn expanded; each tap passes the current value to changeBle and
     * then flips it.
     */
    private boolean expand1 = true, expand2 = true, expand3 = true, expand4 = true;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_ble:             // 连接蓝牙
                // The device list cannot be opened during a round; otherwise the result comes back
                // under request code 1001.
                if (inTheGame) {
                    showToast(getString(R.string.banDevices));
                } else {
                    startActivityForResult(new Intent(this, BleListActivity.class), 1001);
                }
                break;
            case R.id.iv_details:       // GAME记录
                PKLocalRecordActivity.start(this);
                break;
            case R.id.iv_question_mark: // 帮助信息
                HelpActivity.start(this);
                break;
            case R.id.mBleFirst:
            case R.id.mBleFirstLogo:
            case R.id.mBleFirstName:
                // Collapses or expands slot one and flips its flag for the next tap.
                changeBle(BleFirstName, BleFirstPower, BleFirst, expand1);
                expand1 = !expand1;
                break;
            case R.id.mBleSecond:
            case R.id.mBleSecondLogo:
            case R.id.mBleSecondName:
                changeBle(BleSecondName, BleSecondPower, BleSecond, expand2);
                expand2 = !expand2;
                break;
            case R.id.mBleThird:
            case R.id.mBleThirdLogo:
            case R.id.mBleThirdName:
                changeBle(BleThirdName, BleThirdPower, BleThird, expand3);
                expand3 = !expand3;
                break;
            case R.id.mBleFourth:
            case R.id.mBleFourthLogo:
            case R.id.mBleFourthName:
                changeBle(BleFourthName, BleFourthPower, BleFourth, expand4);
                expand4 = !expand4;
                break;
            case R.id.mBack:            // 返回
                // Same exit path as onBackPressed.
                closeAll();
                finish();
                break;
            case R.id.mQuickKingPlay:   // 准备开始
                // Play disables itself so a second tap cannot restart the sound; the round starts
                // in the completion listener.
                QuickKingPlay.setAlpha(0.5f);
                QuickKingPlay.setOnClickListener(null);
                mediaPlayer.start();
                break;
            case R.id.mQuickKingPrepare:// RESET
                // RESET enables Play and clears scores, time, names and medals.
                QuickKingPlay.setAlpha(1.0f);
                QuickKingPlay.setOnClickListener(this);
                resetPage();
                break;
            case R.id.iv_make_score:
                // 保存成绩
                if (scoreListForDB.size() != 0) {
                    for (int i = 0; i < scoreListForDB.size(); i++) {
                        // Rows without a name are not stored.
                        if (!TextUtils.isEmpty(scoreListForDB.get(i).getUsername()))
                            DBTool.insertRecord(new PkRecord(curselectTurn,
                                    curselectGroup,
                                    scoreListForDB.get(i).getUsername(),
                                    targetCount / 100,
                                    curselectdiff,
                                    String.valueOf(scoreListForDB.get(i).getNumber()),
                                    scoreListForDB.get(i).getMedal(),
                                    System.currentTimeMillis(),
                                    false));
                    }
                    showToast(getString(R.string.saveSuccess));
                    QuickKingPlay.setAlpha(1.0f);
                    QuickKingPlay.setOnClickListener(this);
                    // After saving, the page returns to test mode with Play enabled.
                    resetPage();
                }
                break;
        }
    }

    /**
     * expand true collapses the slot, hiding name and battery icon and removing the container;
     * false shows them again with the blue container.
     */
    public void changeBle(TextView name, ImageView power, LinearLayout layout, boolean expand) {
        if (expand) {
            name.setVisibility(View.GONE);
            power.setVisibility(View.GONE);
            layout.setBackgroundResource(0);
        } else {
            name.setVisibility(View.VISIBLE);
            power.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(R.drawable.ble_container_blue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the device list rebuilds the slots.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    clearBleData();
                    // Runs before initPlayNum so it still sees the old connectedSize and undoes
                    // the shifts made for the old layout.
                    clearAniApi();
                    initPlayNum();
                    break;
            }
        }
    }

    //开启背景音乐
    public void startMusic() {
        // Starts the background music service with music = 3 in its extras.
        Intent intent = new Intent(PKActivity.this, BackGroundService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("music", 3);
        intent.putExtras(bundle);
        startService(intent);
    }

    //关闭背景音乐
    public void stopMusic() {
        Intent intent = new Intent(PKActivity.this, BackGroundService.class);
        // Stops the music service; harmless if it is not running.
        stopService(intent);
    }

    /**
     * Shared slide animations; setNeedShowBle applies them to the panels.
     */
    private TranslateAnimation mShowAction, mHiddenAction;

    private void initAnimation() {

        // Slides a panel down from one own height above into place, over 600 ms, and keeps the end
        // state.
        mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setFillAfter(true);
        mShowAction.setFillBefore(false);
        mShowAction.setDuration(600);

        // Moves a panel right and down by its own width and height over 600 ms, keeping the moved
        // state, so hidden panels stay off their spots.
        mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        mHiddenAction.setFillAfter(true);
        mHiddenAction.setFillBefore(false);
        mHiddenAction.setDuration(600);

        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * With n devices from 1 to 3, the first n panels slide in, the rest slide out, and
     * moveRandomXinApi(4 - n) shifts the shown ones sideways; with 0 or 4 all four show with no
     * shift.
     */
    private void setNeedShowBle(int connectedSize) {
        switch (connectedSize) {
            case 1:
                mQuickingOneRl.setAnimation(mShowAction);
                mQuickingOneRl.startAnimation(mShowAction);
                mQuickingOneRl.setVisibility(View.VISIBLE);

                mQuickingTwoRl.setAnimation(mHiddenAction);
                mQuickingTwoRl.startAnimation(mHiddenAction);
                mQuickingThreeRl.setAnimation(mHiddenAction);
                mQuickingThreeRl.startAnimation(mHiddenAction);
                mQuickingFourRl.setAnimation(mHiddenAction);
                mQuickingFourRl.startAnimation(mHiddenAction);
                moveRandomXinApi(3);
                break;
            case 2:
                mQuickingOneRl.setAnimation(mShowAction);
                mQuickingOneRl.startAnimation(mShowAction);
                mQuickingOneRl.setVisibility(View.VISIBLE);

                mQuickingTwoRl.setAnimation(mShowAction);
                mQuickingTwoRl.startAnimation(mShowAction);
                mQuickingTwoRl.setVisibility(View.VISIBLE);
                mQuickingThreeRl.setAnimation(mHiddenAction);
                mQuickingThreeRl.startAnimation(mHiddenAction);
                mQuickingFourRl.setAnimation(mHiddenAction);
                mQuickingFourRl.startAnimation(mHiddenAction);
                moveRandomXinApi(2);
                // 位移
                break;
            case 3:
                mQuickingOneRl.setAnimation(mShowAction);
                mQuickingOneRl.startAnimation(mShowAction);
                mQuickingOneRl.setVisibility(View.VISIBLE);

                mQuickingTwoRl.setAnimation(mShowAction);
                mQuickingTwoRl.startAnimation(mShowAction);
                mQuickingTwoRl.setVisibility(View.VISIBLE);

                mQuickingThreeRl.setAnimation(mShowAction);
                mQuickingThreeRl.startAnimation(mShowAction);
                mQuickingThreeRl.setVisibility(View.VISIBLE);

                mQuickingFourRl.setAnimation(mHiddenAction);
                mQuickingFourRl.startAnimation(mHiddenAction);
                moveRandomXinApi(1);
                // 位移
                break;
            // Only the fourth panel starts its animation here; the other three just get it set.
            case 0:
            case 4:
                mQuickingOneRl.setAnimation(mShowAction);
                mQuickingOneRl.setVisibility(View.VISIBLE);

                mQuickingTwoRl.setAnimation(mShowAction);
                mQuickingTwoRl.setVisibility(View.VISIBLE);

                mQuickingThreeRl.setAnimation(mShowAction);
                mQuickingThreeRl.setVisibility(View.VISIBLE);

                mQuickingFourRl.setAnimation(mShowAction);
                mQuickingFourRl.startAnimation(mShowAction);
                mQuickingFourRl.setVisibility(View.VISIBLE);
                moveRandomXinApi(0);
                // 位移

                break;
            default:
                break;
        }

    }

    /**
     * Moves the shown panels right by fractions of their own width, then fixes each panel at the
     * moved spot, since a TranslateAnimation only moves the drawing.
     */
    private void moveRandomXinApi(final int position) {
        int fromXType1 = Animation.RELATIVE_TO_SELF;
        int fromYType1 = Animation.RELATIVE_TO_SELF;
        int fromXType2 = Animation.RELATIVE_TO_SELF;
        int fromYType2 = Animation.RELATIVE_TO_SELF;
        float toXValue1 = 1.0f;

        // position / 2 own widths: 0.5 for position 1 and 1.5 for position 3.
        float toXValue3 = toXValue1 * position / 2;
        TranslateAnimation mCenterHorizontalAction = new TranslateAnimation(
                fromXType1, 0, fromXType2, toXValue3,
                fromYType1, 0f, fromYType2, 0f);
        // All four shifts last 600 ms, the same as the slide in.
        mCenterHorizontalAction.setDuration(600);

        float toXValue4 = toXValue1 * 0.75f;
        TranslateAnimation mCenterHorizontalAction2 = new TranslateAnimation(
                fromXType1, 0, fromXType2, toXValue4,
                fromYType1, 0f, fromYType2, 0f);
        mCenterHorizontalAction2.setDuration(600);

        float toXValue5 = toXValue1 * 1.25f;
        TranslateAnimation mCenterHorizontalAction3 = new TranslateAnimation(
                fromXType1, 0, fromXType2, toXValue5,
                fromYType1, 0f, fromYType2, 0f);
        mCenterHorizontalAction3.setDuration(600);

        float toXValue6 = toXValue1 * 0.25f;
        TranslateAnimation mCenterHorizontalAction4 = new TranslateAnimation(
                fromXType1, 0, fromXType2, toXValue6,
                fromYType1, 0f, fromYType2, 0f);
        mCenterHorizontalAction4.setDuration(600);

        mCenterHorizontalAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (position) {
                    case 1:
                        // Clears the animation and sets X to the layout left plus the same
                        // fraction of width the animation covered, so the panel does not jump
                        // back; a width of 300 gives 150 more.
                        int lefttwo = mQuickingTwoRl.getLeft() + position * mQuickingTwoRl.getWidth() / 2;
                        int toptwo = mQuickingTwoRl.getTop();
                        mQuickingTwoRl.clearAnimation();
                        mQuickingTwoRl.setX(lefttwo);
                        mQuickingTwoRl.setY(toptwo);
                        break;
                    case 3:
                        // One and a half widths: a width of 301 gives 451 after integer division.
                        int left = mQuickingOneRl.getLeft() + mQuickingOneRl.getWidth() * 3 / 2;
                        int top = mQuickingOneRl.getTop();
                        mQuickingOneRl.clearAnimation();
                        mQuickingOneRl.setX(left);
                        mQuickingOneRl.setY(top);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mCenterHorizontalAction2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (position) {
                    case 1:
                        // Three quarters of a width, matching the 0.75 animation used for panel
                        // three with position 1.
                        int lefttwo = mQuickingThreeRl.getLeft() + mQuickingThreeRl.getWidth() * 3 / 4;
                        int toptwo = mQuickingThreeRl.getTop();
                        mQuickingThreeRl.clearAnimation();
                        mQuickingThreeRl.setX(lefttwo);
                        mQuickingThreeRl.setY(toptwo);
                        break;
                    case 2:
                        int left = mQuickingOneRl.getLeft() + mQuickingOneRl.getWidth() * 3 / 4;
                        int top = mQuickingOneRl.getTop();
                        mQuickingOneRl.clearAnimation();
                        mQuickingOneRl.setX(left);
                        mQuickingOneRl.setY(top);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCenterHorizontalAction3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (position) {
                    case 2:
                        // Five quarters of a width, matching the 1.25 animation used for panel two
                        // with position 2.
                        int lefttwo = mQuickingTwoRl.getLeft() + mQuickingTwoRl.getWidth() * 5 / 4;
                        int toptwo = mQuickingTwoRl.getTop();
                        mQuickingTwoRl.clearAnimation();
                        mQuickingTwoRl.setX(lefttwo);
                        mQuickingTwoRl.setY(toptwo);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mCenterHorizontalAction4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (position) {
                    case 1:
                        // A quarter of a width, matching the 0.25 animation used for panel one
                        // with position 1.
                        int leftOne = mQuickingOneRl.getLeft() + mQuickingOneRl.getWidth() * 1 / 4;
                        int topOne = mQuickingOneRl.getTop();
                        mQuickingOneRl.clearAnimation();
                        mQuickingOneRl.setX(leftOne);
                        mQuickingOneRl.setY(topOne);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Position 1 (three devices) shifts panels one, two and three by 1/4, 1/2 and 3/4 widths;
        // position 2 (two devices) shifts one and two by 3/4 and 5/4; position 3 (one device)
        // shifts panel one by 3/2. Position 0 moves nothing.
        switch (position) {
            case 1:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction4);//1/4
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction);//2
                mQuickingThreeRl.setAnimation(mCenterHorizontalAction2);//3/4

                mQuickingOneRl.startAnimation(mCenterHorizontalAction4);//1/4
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction);//2
                mQuickingThreeRl.startAnimation(mCenterHorizontalAction2);//3/4
                break;
            case 2:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction2);//3/4
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction3);//5/4

                mQuickingOneRl.startAnimation(mCenterHorizontalAction2);//3/4
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction3);//5/4
                break;
            case 3:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction);//2
                // 位移
                mQuickingOneRl.startAnimation(mCenterHorizontalAction);
                break;
        }
    }

    private void clearAniApi() {
        // getLeft and getTop are the layout positions, which setX and setY do not change, so
        // setting X and Y back to them undoes the shifts.
        int left = mQuickingOneRl.getLeft();
        int top = mQuickingOneRl.getTop();
        int lefttwo = mQuickingTwoRl.getLeft();
        int toptwo = mQuickingTwoRl.getTop();
        int leftthree = mQuickingThreeRl.getLeft();
        int topthree = mQuickingThreeRl.getTop();

        // Only counts 1 to 3 had shifts applied; 0 and 4 need nothing.
        switch (connectedSize) {
            case 1:
                mQuickingOneRl.setX(left);
                mQuickingOneRl.setY(top);
                break;
            case 2:
                mQuickingOneRl.setX(left);
                mQuickingOneRl.setY(top);
                mQuickingTwoRl.setX(lefttwo);
                mQuickingTwoRl.setY(toptwo);
                break;
            case 3:
                mQuickingOneRl.setX(left);
                mQuickingOneRl.setY(top);
                mQuickingTwoRl.setX(lefttwo);
                mQuickingTwoRl.setY(toptwo);
                mQuickingThreeRl.setX(leftthree);
                mQuickingThreeRl.setY(topthree);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Frees sounds and stops music before finishing, like the back arrow.
        closeAll();
        finish();
    }

    private void resetPage() {
        // Stops the timer and music, zeroes counts and time, clears names, disables save, cancels
        // a pending medal step and hides medals; the page goes back to test mode.
        stopTimer();
        stopMusic();
        mlCount = targetCount;
        inTheGame = false;
        inTheTest = true;
        FirstNumber = 0;
        SecondNumber = 0;
        ThirdNumber = 0;
        FourthNumber = 0;
        FirstScore.setText("0");
        SecondScore.setText("0");
        ThirdScore.setText("0");
        FourthScore.setText("0");
        QuickKingTime.setText("00:00:00");
        edt_1.setText("");
        edt_2.setText("");
        edt_3.setText("");
        edt_4.setText("");

        iv_make_score.setAlpha(0.5f);
        iv_make_score.setOnClickListener(null);
        medalHandler.removeCallbacks(medalRunable);
        dismissMedal();
    }

    private void resetPageNoEt() {
        // Same as resetPage but keeps the typed names and leaves a pending medal step alone; run
        // when the ready sound ends.
        stopTimer();
        stopMusic();
        mlCount = targetCount;
        inTheGame = false;
        inTheTest = true;
        FirstNumber = 0;
        SecondNumber = 0;
        ThirdNumber = 0;
        FourthNumber = 0;
        FirstScore.setText("0");
        SecondScore.setText("0");
        ThirdScore.setText("0");
        FourthScore.setText("0");
        QuickKingTime.setText("00:00:00");
        iv_make_score.setAlpha(0.5f);
        iv_make_score.setOnClickListener(null);
        dismissMedal();
    }

    /**
     * Shows the battery icon for levels 0 to 5, where 0 and 1 share the one-bar image; other
     * values keep whatever image was set before.
     */
    private void initPower(ImageView power, int powerNum) {
        power.setVisibility(View.VISIBLE);
        switch (powerNum) {
            case 0:
            case 1:
                power.setImageResource(R.mipmap.power_one);
                break;
            case 2:
                power.setImageResource(R.mipmap.power_two);
                break;
            case 3:
                power.setImageResource(R.mipmap.power_three);
                break;
            case 4:
                power.setImageResource(R.mipmap.power_four);
                break;
            case 5:
                power.setImageResource(R.mipmap.power_five);
                break;
        }
    }


    //友盟统计
    @Override
    protected void onPause() {
        // The page end is reported before super.onPause, paired with the start in onResume.
        MobclickAgent.onPageEnd("GAME_快腿王争霸");
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The page start is reported before super.onResume, under the same page name used in
        // onPause.
        MobclickAgent.onPageStart("GAME_快腿王争霸");
        super.onResume();
    }
}
