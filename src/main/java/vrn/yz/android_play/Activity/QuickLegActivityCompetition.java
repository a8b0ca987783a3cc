/*
 * Runs a timed competition screen for up to four connected BLE sensors, where each hit whose
 * reported power reaches the chosen difficulty threshold plays a beat and adds one to the score of
 * the slot whose list index matches the sender's MAC. Play moves through flags in a fixed order:
 * Prepare resets the scores and enables Play, Play starts an intro clip, the clip's completion
 * starts the countdown, and the countdown's finish ranks the four scores and reveals medals one
 * per second through a Handler. EventBus delivers hit and disconnect events on the main thread.
 * SharedPreferences keeps the picker positions and the title text between visits. The device list
 * is copied from the application on creation and again after returning from the device list
 * screen, and each copy also re-lays out the slot panels with translate animations.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

/**
 * The activity is the click listener for most of its views and the value listener for both
 * pickers, so onClick and onValueChange both dispatch on the view id.
 */
public class QuickLegActivityCompetition extends BaseActivty implements View.OnClickListener, NumberPickerView.OnValueChangeListener {
    private Context context;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    private RelativeLayout mQuickingOneRl, mQuickingTwoRl, mQuickingThreeRl, mQuickingFourRl;
    /**
     * The slot views come in sets of four. Index 0 of connectedAllBleDevices maps to the First
     * views, 1 to Second, 2 to Third and 3 to Fourth, in every handler that touches them.
     */
    SimpleDraweeView mBack, QuickKingBle, QuickKingPlay, QuickKingPrepare, BleFirstLogo, BleSecondLogo, BleThirdLogo, BleFourthLogo, BleFirstPower, BleSecondPower,
            BleThirdPower, BleFourthPower, BleFirstMedal, BleSecondMedal, BleThirdMedal, BleFourthMedal, star, timebg;
    TextView BleFirstName, BleSecondName, BleThirdName, BleFourthName, FirstScore, SecondScore, ThirdScore, FourthScore, QuickKingTime;
    private LinearLayout BleFirst, BleSecond, BleThird, BleFourth;
    private EditText mQuickKingEt;
    /**
     * curselectdiff is the minimum power a hit needs in order to count, and equals the difficulty
     * picker position times ten (position 3 gives 30). The initial 10 is overwritten by
     * initDiffPicker. The four Number fields are per-slot hit counts that resetPage zeroes.
     */
    private int curselectdiff = 10, FirstNumber = 0, SecondNumber = 0, ThirdNumber = 0, FourthNumber = 0;
    NumberPickerView timepicker, diffpicker;
    private SoundPool soundPool;
    /**
     * These hold the sample ids returned by SoundPool.load, and play() takes them to pick which
     * clip to sound.
     */
    private int parent_success, beat_sound;
    private boolean isplaying = false, isfinish = false;
    /**
     * The Handler is built during field initialisation on the main thread, so medalRunable runs on
     * the UI thread and can touch views directly.
     */
    private Handler medalHandler = new Handler();
    private Runnable medalRunable;
    /**
     * This is the index into the ranked list of the next entry the medal runnable will reveal.
     */
    private int rankIndex = 0;
    /**
     * inTheGame is true while a countdown runs. inTheTest lets hits count before a game starts and
     * is cleared when the intro clip ends, so after a game finishes hits are ignored until Prepare
     * calls resetPage. Each expand flag records whether its slot's name and power icon are
     * showing.
     */
    private boolean inTheGame = false, inTheTest = true, expand1 = true, expand2 = true, expand3 = true, expand4 = true;
    private SharedPreferences sharedPreferences;
    /**
     * valueNew is the time index picked on the picker, starting from the saved one.
     */
    private int timePosition = 1, diffPosition = 0, connectedSize, targetCount,valueNew;
    /**
     * This is a per-screen snapshot that initPlayNum refreshes. Slot lookups go through it, not
     * through the application list.
     */
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    /**
     * These are shared slide-in and slide-out animations built once by initAnimation and reused by
     * setNeedShowBle for every panel.
     */
    private TranslateAnimation mShowAction, mHiddenAction;
    private TextWatcher watcher;
    /**
     * This holds the number of entries in the time string array. It sets the picker's maximum and
     * detects when the last entry is chosen.
     */
    private int totalTimeArrayCount;

    /**
     * The steps run in a required order. Preferences must be read before initView, because the
     * pickers use timePosition and diffPosition. initView creates the views and animations that
     * initPlayNum needs. initCountDownTimer comes last because it reads targetCount. The
     * completion listener refers to countDownTimer, which exists before the clip can be played.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // This stops any background track left by a previous screen before this one starts its
        // own.
        stopMusic();
        setContentView(R.layout.activity_quick_leg_competition);
        // The activity subscribes to hit and disconnect events here and unsubscribes in onDestroy.
        EventBus.getDefault().register(this);
        // This is the intro clip started by the Play button. Its end, not the button press, begins
        // the game.
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // resetPage zeroes the scores, cancels any running timer and sets inTheGame false,
                // so the toggle below always makes it true.
                resetPage();
                inTheTest = false;
                inTheGame = !inTheGame;
                // This restarts the background service with this screen's track, which resetPage
                // has just stopped.
                startMusic();
                // When valueNew points at the last entry of the time array, no countdown runs and
                // the clock shows 99:99:99 instead.
                if (totalTimeArrayCount==valueNew+1)
                    QuickKingTime.setText("99:99:99");
                else countDownTimer.start();
            }
        });
        // The preferences are private to the app. Picker positions and the title text are stored
        // here.
        sharedPreferences = getSharedPreferences("QuickLegActivity", MODE_PRIVATE);
        // Defaults apply on first use: time position 1 (20 s) and difficulty position 0 (threshold
        // 0).
        timePosition = sharedPreferences.getInt("timePosition", 1);
        diffPosition = sharedPreferences.getInt("diffPosition", 0);
        valueNew = timePosition;
        // For example, a saved position of 2 gives 30000 ms. initTimePicker recomputes the same
        // value from timePosition.
        targetCount = ((timePosition + 1) * 10000);
        initView();
        initEdit();
        initSoundPool();
        initPlayNum();
        initCloudAnimation();
        initCountDownTimer();
    }

    /**
     * Any previous timer is cancelled before it is replaced, so an old countdown cannot keep
     * ticking or call gotoResultView. The new one ticks every 10 ms.
     */
    private void initCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(targetCount, 10) {
            // 在这个方法中一直不停地调用onTick方法
            public void onTick(long millisUntilFinished) {
                // The display is min:sec:hundredths. For 75432 ms, min = 1 and sec = 15, and the
                // hundredths come from the next step.
                String value = String.valueOf(millisUntilFinished);
                int min = (int) (millisUntilFinished / 1000 / 60);
                int sec = (int) (millisUntilFinished / 1000 % 60);
                String mill = "00";
                if (value.length() > 3) {
                    // This drops the final digit of the last three, which gives the hundredths.
                    // For "75432", substring(2, 4) is "43", so the clock reads "01:15:43". Values
                    // with three or fewer digits keep "00".
                    mill = value.substring(value.length() - 3, value.length() - 1);
                }
                // This guards ticks that arrive when the view field is not set.
                if (QuickKingTime != null) {
                    QuickKingTime.setText(String.format(Locale.CHINA, "%02d:%02d", min, sec) + ":" + mill);
                }
            }

            // 倒计时结束时调用这个方法
            public void onFinish() {
                // When the countdown ends, the scores are ranked and medals are shown.
                gotoResultView();
            }
        };
    }

    /**
     * Only the slot logo is greyed. The score, the name and the local list entry stay as they are,
     * so hits from a reconnecting device with the same MAC still land in the same slot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        int clen = connectedAllBleDevices.size();
        for (int i = 0; i < clen; i++) {
            // Matches the disconnected device by MAC and greys out its slot logo; FastBleUtils
            // removes it from the shared list. This screen's copy keeps it in its slot, so later
            // slots keep theirs.
            if (TextUtils.equals(event.getMac(), connectedAllBleDevices.get(i).getBleDevice().getMac())) {
                // The toast uses the name stored in the local copy. Every entry is checked, and
                // each one that matches is handled.
                showToast(getString(R.string.devices) + connectedAllBleDevices.get(i).getDeviceName() + getString(R.string.disconnected));
                // List positions beyond 3 have no case and change no view.
                switch (i) {
                    case 0:
                        BleFirstLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        BleFirstLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 1:
                        BleSecondLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        BleSecondLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 2:
                        BleThirdLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        BleThirdLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 3:
                        BleFourthLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        BleFourthLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                }
            }
        }
    }

    /**
     * A hit counts only during a game or the pre-game trial, and only when its power reaches the
     * threshold. With difficulty position 3 (threshold 30), a power of 25 is ignored and a power
     * of 40 counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        if (inTheGame || inTheTest) {
            if (event.getNewpower() >= curselectdiff) {
                // A zero-power hit can only reach this point when the threshold is 0. It still
                // counts, but plays no beat.
                if (event.getNewpower() != 0) {
                    soundPool.play(beat_sound, 1, 1, 0, 0, 1);
                }
                // This is called once for every hit that passes the threshold, before the slot
                // lookup, and so runs even when the MAC matches no slot.
                addHitTotalCountValue();
                // Only the first connectedSize entries of the local copy are searched. A MAC that
                // is not in the copy adds to no slot score.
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
     * Both clouds share one AnimationSet, so they move in step. Each slides from two widths left
     * of its place to one width right over 10 s, then reverses, repeating without end.
     */
    public void initCloudAnimation() {
        ImageView iv_left_cloud = (ImageView) findViewById(R.id.iv_left_cloud);
        ImageView iv_right_cloud = (ImageView) findViewById(R.id.iv_right_cloud);

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -2.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(10000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setRepeatMode(Animation.REVERSE);

        animationSet.addAnimation(translateAnimation);

        iv_right_cloud.setAnimation(animationSet);
        iv_left_cloud.setAnimation(animationSet);
        animationSet.start();
    }

    /**
     * This puts all four slots back to the blue connected look, with empty names, no power icon
     * (resource 0) and expand flags reset to true. It runs before initPlayNum so that slots beyond
     * the new device count do not keep stale names.
     */
    public void clearBleData() {
        expand1 = expand2 = expand3 = expand4 = true;
        BleFirstName.setText("");
        BleSecondName.setText("");
        BleThirdName.setText("");
        BleFourthName.setText("");

        BleFirstName.setVisibility(View.VISIBLE);
        BleSecondName.setVisibility(View.VISIBLE);
        BleThirdName.setVisibility(View.VISIBLE);
        BleFourthName.setVisibility(View.VISIBLE);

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

        BleFirstPower.setImageResource(0);
        BleSecondPower.setImageResource(0);
        BleThirdPower.setImageResource(0);
        BleFourthPower.setImageResource(0);
    }

    /**
     * The panels are animated by count first, then the slot containers are shown or hidden, then
     * names and power icons are filled for each connected device.
     */
    public void initPlayNum() {
        // This takes a copy of the application's list, so a device that disconnects keeps its slot
        // until the next call.
        connectedAllBleDevices = new ArrayList<>(BaseApplication.connectedAllBleDevices);
        connectedSize = connectedAllBleDevices.size();
        setNeedShowBle(connectedSize);
        // With zero devices all four slot containers stay visible. A count above four matches no
        // case and leaves visibility as it was.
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
        // Each slot's name and power icon are made visible and filled in. Slots past connectedSize
        // keep whatever clearBleData or the layout left.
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
     * The title field uses a font loaded from assets. Its text is restored from preferences,
     * falling back to the string resource, and onDestroy saves it back.
     */
    private void initEdit() {
        mQuickKingEt = (EditText) findViewById(R.id.mQuickKingEt);
        AssetManager mgr = getAssets();//得到AssetManager
        Typeface tf = Typeface.createFromAsset(mgr, "fonts/RTWSYueGoTrial-Regular.otf");//根据路径得到Typeface
        mQuickKingEt.setTypeface(tf, Typeface.BOLD);
        mQuickKingEt.setText(sharedPreferences.getString("mQuickKingEt", getString(R.string.titleQuickLeg)));
        // The cursor is shown only while the field has focus.
        mQuickKingEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {//获取焦点监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mQuickKingEt.setCursorVisible(true);
                } else {
                    mQuickKingEt.setCursorVisible(false);
                }
            }
        });

        // 实时监听编辑框
        watcher = new TextWatcher() {
            // These fields capture the text and its length once, when the watcher is built, and
            // are not updated afterwards.
            Editable editable = mQuickKingEt.getText();
            int len = editable.length();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mQuickKingEt.addTextChangedListener(watcher);
    }

    /**
     * initAnimation runs first so that mShowAction and mHiddenAction exist before initPlayNum
     * calls setNeedShowBle. Play starts dimmed and gets no click listener here, so it does nothing
     * until Prepare is pressed.
     */
    private void initView() {
        initAnimation();
        findViewById(R.id.iv_ble).setOnClickListener(this);
        mBack = (SimpleDraweeView) findViewById(R.id.mBack);
        mBack.setOnClickListener(this);
        QuickKingBle = (SimpleDraweeView) findViewById(R.id.mQuickKingBle);
        QuickKingPlay = (SimpleDraweeView) findViewById(R.id.mQuickKingPlay);
        QuickKingPlay.setAlpha(0.5f);
        QuickKingPrepare = (SimpleDraweeView) findViewById(R.id.mQuickKingPrepare);
        QuickKingBle.setOnClickListener(this);
        QuickKingPrepare.setOnClickListener(this);

        // The pickers are set up before the slot views are looked up, and they use the positions
        // already read from preferences in onCreate.
        timepicker = (NumberPickerView) findViewById(R.id.timepicker);
        diffpicker = (NumberPickerView) findViewById(R.id.diffpicker);
        initTimePicker();
        initDiffPicker();

        // The container, the logo and the name of each slot all route to the same onClick case and
        // toggle that slot together.
        BleFirst = (LinearLayout) findViewById(R.id.mBleFirst);
        BleSecond = (LinearLayout) findViewById(R.id.mBleSecond);
        BleThird = (LinearLayout) findViewById(R.id.mBleThird);
        BleFourth = (LinearLayout) findViewById(R.id.mBleFourth);
        BleFirst.setOnClickListener(this);
        BleSecond.setOnClickListener(this);
        BleThird.setOnClickListener(this);
        BleFourth.setOnClickListener(this);

        BleFirstName = (TextView) findViewById(R.id.mBleFirstName);
        BleSecondName = (TextView) findViewById(R.id.mBleSecondName);
        BleThirdName = (TextView) findViewById(R.id.mBleThirdName);
        BleFourthName = (TextView) findViewById(R.id.mBleFourthName);
        BleFirstName.setOnClickListener(this);
        BleSecondName.setOnClickListener(this);
        BleThirdName.setOnClickListener(this);
        BleFourthName.setOnClickListener(this);

        BleFirstLogo = (SimpleDraweeView) findViewById(R.id.mBleFirstLogo);
        BleSecondLogo = (SimpleDraweeView) findViewById(R.id.mBleSecondLogo);
        BleThirdLogo = (SimpleDraweeView) findViewById(R.id.mBleThirdLogo);
        BleFourthLogo = (SimpleDraweeView) findViewById(R.id.mBleFourthLogo);
        BleFirstLogo.setOnClickListener(this);
        BleSecondLogo.setOnClickListener(this);
        BleThirdLogo.setOnClickListener(this);
        BleFourthLogo.setOnClickListener(this);

        BleFirstPower = (SimpleDraweeView) findViewById(R.id.mBleFirstPower);
        BleSecondPower = (SimpleDraweeView) findViewById(R.id.mBleSecondPower);
        BleThirdPower = (SimpleDraweeView) findViewById(R.id.mBleThirdPower);
        BleFourthPower = (SimpleDraweeView) findViewById(R.id.mBleFourthPower);

        BleFirstMedal = (SimpleDraweeView) findViewById(R.id.mFirstMedal);
        BleSecondMedal = (SimpleDraweeView) findViewById(R.id.mSecondMedal);
        BleThirdMedal = (SimpleDraweeView) findViewById(R.id.mThirdMedal);
        BleFourthMedal = (SimpleDraweeView) findViewById(R.id.mFourthMedal);

        FirstScore = (TextView) findViewById(R.id.mFirstScore);
        SecondScore = (TextView) findViewById(R.id.mSecondScore);
        ThirdScore = (TextView) findViewById(R.id.mThirdScore);
        FourthScore = (TextView) findViewById(R.id.mFourthScore);

        QuickKingTime = (TextView) findViewById(R.id.mQuickKingTime);
        star = (SimpleDraweeView) findViewById(R.id.star);
        timebg = (SimpleDraweeView) findViewById(R.id.timezb);

        mQuickingOneRl = (RelativeLayout) findViewById(R.id.mQuickingOneRl);
        mQuickingTwoRl = (RelativeLayout) findViewById(R.id.mQuickingTwoRl);
        mQuickingThreeRl = (RelativeLayout) findViewById(R.id.mQuickingThreeRl);
        mQuickingFourRl = (RelativeLayout) findViewById(R.id.mQuickingFourRl);

        // The clock is sized from BleConstant values: 18% of WIDTH wide, that width divided by 2.7
        // tall, and 13.5% of HEIGHT from the top. With WIDTH 1920 and HEIGHT 1080, this gives 345
        // × 127 px with a 145 px top margin.
        int widthtime = (int) (BleConstant.WIDTH * 0.18);
        int heighttime = (int) (widthtime / 2.7);
        RelativeLayout.LayoutParams timeparams = new RelativeLayout.LayoutParams(widthtime, heighttime);
        int topm = (int) (BleConstant.HEIGHT * 0.135);
        timeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timeparams.setMargins(0, topm, 0, 0);
        QuickKingTime.setLayoutParams(timeparams);

        // This sets the initial score text. Every count is 0 at this point, so each slot takes the
        // zero branch.
        setShowTextSize(0, FirstNumber + "");
        setShowTextSize(1, SecondNumber + "");
        setShowTextSize(2, ThirdNumber + "");
        setShowTextSize(3, FourthNumber + "");
    }

    /**
     * This pads a score string with HTML spacing by digit count. A zero count with one digit shows
     * as "00" between thin spaces. A nonzero single digit gets non-breaking spaces, two digits get
     * thin spaces and three digits get none. Four or more digits match no branch, so the text is
     * left unchanged.
     */
    private void setShowTextSize(int position, String trim) {
        switch (position) {
            case 0:
                if (trim.length() == 1 && FirstNumber == 0) {
                    FirstScore.setText(Html.fromHtml("&#8201;0" + trim + "&#8201"));
                } else if (trim.length() == 1 && FirstNumber != 0) {
                    FirstScore.setText(Html.fromHtml("&nbsp;" + trim + "&nbsp;"));
                } else if (trim.length() == 2) {
                    FirstScore.setText(Html.fromHtml("&#8201;" + trim + "&#8201;"));
                } else if (trim.length() == 3) {
                    FirstScore.setText(Html.fromHtml(trim));
                }
                break;
            case 1:
                if (trim.length() == 1 && SecondNumber == 0) {
                    SecondScore.setText(Html.fromHtml("&#8201;0" + trim + "&#8201;"));
                } else if (trim.length() == 1 && SecondNumber != 0) {
                    SecondScore.setText(Html.fromHtml("&nbsp;" + trim + "&nbsp;"));
                } else if (trim.length() == 2) {
                    SecondScore.setText(Html.fromHtml("&#8201;" + trim + "&#8201;"));
                } else if (trim.length() == 3) {
                    SecondScore.setText(Html.fromHtml(trim));
                }
                break;
            case 2:
                if (trim.length() == 1 && ThirdNumber == 0) {
                    ThirdScore.setText(Html.fromHtml("&#8201;0" + trim + "&#8201;"));
                } else if (trim.length() == 1 && ThirdNumber != 0) {
                    ThirdScore.setText(Html.fromHtml("&nbsp;" + trim + "&nbsp;"));
                } else if (trim.length() == 2) {
                    ThirdScore.setText(Html.fromHtml("&#8201;" + trim + "&#8201;"));
                } else if (trim.length() == 3) {
                    ThirdScore.setText(Html.fromHtml(trim));
                }
                break;
            case 3:
                if (trim.length() == 1 && FourthNumber == 0) {
                    FourthScore.setText(Html.fromHtml("&#8201;0" + trim + "&#8201;"));
                } else if (trim.length() == 1 && FourthNumber != 0) {
                    FourthScore.setText(Html.fromHtml("&nbsp;" + trim + "&nbsp;"));
                } else if (trim.length() == 2) {
                    FourthScore.setText(Html.fromHtml("&#8201;" + trim + "&#8201;"));
                } else if (trim.length() == 3) {
                    FourthScore.setText(Html.fromHtml(trim));
                }
                break;
        }
    }

    /**
     * With one stream at most, starting a new sound while one is playing stops the older stream.
     * Sounds load asynchronously, so a play() issued before loading finishes can stay silent.
     */
    private void initSoundPool() {
        // SoundPool(int maxStreams,int streamType,int srcQuality)
        // 第一个参数：同时播放的最大数量
        // 第二个参数：播放的类型
        // 第三个参数：资源的质量
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        // 这个就是第一个声音资源。
        parent_success = soundPool.load(context, R.raw.parentty_success, 1);
        beat_sound = soundPool.load(context, R.raw.kt_beat, 1);
    }

    /**
     * This plays the result sound loaded as parent_success.
     */
    private void playSoundPool() {
        soundPool.play(parent_success, 1, 1, 0, 0, 1);
    }

    private void releaseSoundPool() {
        soundPool.release();
    }

    /**
     * All four slots are ranked, connected or not. The bubble sort orders by score from highest
     * down and swaps the number and position fields rather than the objects. Because it swaps only
     * on a strictly greater score, tied slots keep their slot order.
     */
    public void sort() throws InterruptedException {
        playSoundPool();
        List<QuickKingData> quickKingList = new ArrayList<>();
        quickKingList.add(new QuickKingData(FirstNumber, 1));
        quickKingList.add(new QuickKingData(SecondNumber, 2));
        quickKingList.add(new QuickKingData(ThirdNumber, 3));
        quickKingList.add(new QuickKingData(FourthNumber, 4));
        // temp is a scratch holder for the swap. Its starting values are overwritten before they
        // are read.
        QuickKingData temp = new QuickKingData(0, 0);
        for (int i = quickKingList.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (quickKingList.get(j + 1).getNumber() > quickKingList.get(j).getNumber()) {
                    temp.setNumber(quickKingList.get(j).getNumber());
                    temp.setPosition(quickKingList.get(j).getPosition());
                    quickKingList.get(j).setNumber(quickKingList.get(j + 1).getNumber());
                    quickKingList.get(j).setPosition(quickKingList.get(j + 1).getPosition());
                    quickKingList.get(j + 1).setNumber(temp.getNumber());
                    quickKingList.get(j + 1).setPosition(temp.getPosition());
                }
            }
        }
        // Medals use dense ranking. Scores 12, 12, 7, 0 give medals 1, 1, 2, 3: the first entry
        // gets 1, an equal score copies the previous medal, and a lower score takes the previous
        // medal plus one.
        for (int k = 0; k < quickKingList.size(); k++) {
            if (k == 0) {
                quickKingList.get(k).setMedal(1);
            }
            if (k > 0) {
                if (quickKingList.get(k).getNumber() == quickKingList.get(k - 1).getNumber()) {
                    quickKingList.get(k).setMedal(quickKingList.get(k - 1).getMedal());
                } else {
                    quickKingList.get(k).setMedal(quickKingList.get(k - 1).getMedal() + 1);
                }
            }
        }
        rankIndex = 0;
        // Reveals one ranked entry per second, best first. The runnable re-posts itself with a
        // 1000 ms delay until rankIndex has passed every entry, and rankIndex is reset to 0 just above
        // for each new result.
        medalRunable = new Runnable() {
            @Override
            public void run() {
                if (rankIndex < quickKingList.size()) {
                    switch (quickKingList.get(rankIndex).getPosition()) {
                        case 1:
                            // A medal is shown only while rankIndex is below connectedSize.
                            // Later entries have their medal view hidden instead.
                            if (rankIndex < connectedSize) {
                                BleFirstMedal.setVisibility(View.VISIBLE);
                                switch (quickKingList.get(rankIndex).getMedal()) {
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
                                switch (quickKingList.get(rankIndex).getMedal()) {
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
                                switch (quickKingList.get(rankIndex).getMedal()) {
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
                                switch (quickKingList.get(rankIndex).getMedal()) {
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
                    medalHandler.postDelayed(this, 1000);
                } else {
                    medalHandler.removeCallbacks(medalRunable);
                }
            }
        };
        medalHandler.post(medalRunable);
        // The top score is compared with a stored best keyed by duration and threshold.
        // targetCount 20000 gives c_time from 20 seconds, and the key is "max_record_speed_" +
        // c_time + "_" + c_limit. A higher score is cached locally and also passed to addRecord.
        if (quickKingList.size() > 0) {
            int score = quickKingList.get(0).getNumber();
            String c_time = getTimeForRecord(targetCount/1000);
            String c_limit = getLevelForRecord(curselectdiff);
            String index = "max_record_speed_" + c_time + "_" + c_limit;
            int maxScore = getMaxRecord(index);
            if (score > maxScore) {
                showToast(getString(R.string.congratulationsRecord));
                addCacheRecord(index, score);
                addRecord(index, "2", String.valueOf(score), c_time, c_limit, "");
            }
        }
    }

    /**
     * Hides all four medals without clearing their images. resetPage calls it after stopping the
     * reveal runnable.
     */
    private void dismissMedal() {
        BleFirstMedal.setVisibility(View.INVISIBLE);
        BleSecondMedal.setVisibility(View.INVISIBLE);
        BleThirdMedal.setVisibility(View.INVISIBLE);
        BleFourthMedal.setVisibility(View.INVISIBLE);
    }

    /**
     * This is reached from the countdown's onFinish. Clearing inTheGame, with inTheTest already
     * false, stops hits from counting. The Prepare button is made fully opaque and given its
     * listener again, ready for the next round.
     */
    private void gotoResultView() {
        inTheGame = false;
        if (!isfinish) {
            isfinish = true;
        }
        // The sound plays here, and sort plays the same sample again on entry.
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
        QuickKingPrepare.setAlpha(1.0f);
        QuickKingPrepare.setOnClickListener(this);
    }

    /**
     * Positions 0 to 39 map to thresholds 0 to 390 in steps of 10, with labels taken from the
     * difficulty string array.
     */
    private void initDiffPicker() {
        curselectdiff = diffPosition * 10;
        String[] plval = this.getResources().getStringArray(R.array.quickking_difficult);
        this.diffpicker.setDisplayedValues(plval);
        this.diffpicker.setMaxValue(39);
        this.diffpicker.setMinValue(0);
        this.diffpicker.setValue(diffPosition);
        this.diffpicker.setOnValueChangedListener(this);
    }

    /**
     * Each time position adds 10 s: position 0 gives 10000 ms and position n gives (n + 1) × 10000
     * ms. The picker range follows the array length.
     */
    private void initTimePicker() {
        targetCount = ((timePosition + 1) * 10000);
        String[] plval = this.getResources().getStringArray(R.array.quickking_time);
        totalTimeArrayCount = plval.length;
        this.timepicker.setDisplayedValues(plval);
        this.timepicker.setMaxValue(totalTimeArrayCount-1);
        this.timepicker.setMinValue(0);
        this.timepicker.setValue(timePosition);
        this.timepicker.setOnValueChangedListener(this);
    }

    /**
     * A difficulty change applies to the very next hit. A time change rebuilds the timer and, if a
     * game is running, restarts it at the full new length instead of continuing the old one. Both
     * changes are committed synchronously to preferences.
     */
    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.diffpicker:
                curselectdiff = newVal * 10;
                SharedPreferences.Editor diffEditor = sharedPreferences.edit();
                diffEditor.putInt("diffPosition", newVal);
                diffEditor.commit();
                break;
            case R.id.timepicker:
                targetCount = (newVal + 1) * 10000;
                valueNew = newVal;
                initCountDownTimer();
                if(inTheGame)
                    countDownTimer.start();
                SharedPreferences.Editor timeEditor = sharedPreferences.edit();
                timeEditor.putInt("timePosition", newVal);
                timeEditor.commit();
                break;
        }
    }

    /**
     * Called on both exit paths before finish(). It stops the background service and releases the
     * SoundPool, so no sound can be played afterwards.
     */
    private void closeAll() {
        stopMusic();
        releaseSoundPool();
        if (isplaying) {
            isplaying = false;
        }
    }

    /**
     * The pending medal callbacks are removed so the runnable cannot touch views after the
     * activity is gone. The title text is saved here, at the very end of the screen's life.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        EventBus.getDefault().unregister(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mQuickKingEt", mQuickKingEt.getText().toString());
        editor.commit();
        stopMusic();
        releaseSoundPool();
        medalHandler.removeCallbacks(medalRunable);
    }

    /**
     * Every case dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Changing devices is refused during a game. Request code 1001 is the one
            // onActivityResult checks.
            case R.id.iv_ble:
                if (inTheGame)
                    showToast(getString(R.string.banDevices));
                else
                    startActivityForResult(new Intent(this, BleListActivity.class), 1001);
                break;

            case R.id.mBack:
                closeAll();
                finish();
                break;

            // Each slot toggles its name and power icon. changeBle acts on the current flag, which
            // is then flipped for the next click.
            case R.id.mBleFirst:
            case R.id.mBleFirstLogo:
            case R.id.mBleFirstName:
                changeBle(BleFirstName, BleFirstPower, BleFirst, expand1);
                expand1 = !expand1;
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
            case R.id.mBleSecond:
            case R.id.mBleSecondLogo:
            case R.id.mBleSecondName:
                changeBle(BleSecondName, BleSecondPower, BleSecond, expand2);
                expand2 = !expand2;
                break;

            // Prepare makes Play active and clears scores, timer and medals, and resetPage also
            // re-enables trial hits.
            case R.id.mQuickKingPrepare:
                QuickKingPlay.setAlpha(1.0f);
                QuickKingPlay.setOnClickListener(this);
                resetPage();
                break;
            // Play dims itself and drops its listener, so it cannot be pressed again until
            // Prepare. The game actually starts when the clip completes.
            case R.id.mQuickKingPlay:
                QuickKingPlay.setAlpha(0.5f);
                QuickKingPlay.setOnClickListener(null);
                mediaPlayer.start();
                // The analytics event carries the local user id, a fixed game label and the device
                // count from the application list, not from the local copy.
                HashMap<String, String> map = new HashMap<>();
                map.put("uid", getLocalUserId());
                map.put("game", "GAME_快腿王争霸赛");
                map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                MobclickAgent.onEvent(this, "game_start_parms", map);
                break;
        }
    }

    /**
     * With expand true, the name and power icon are hidden and the container background is
     * cleared. With expand false, they are shown again on the blue background.
     */
    public void changeBle(TextView tv_name, ImageView iv_power, LinearLayout ll_container, boolean expand) {
        if (expand) {
            tv_name.setVisibility(View.GONE);
            iv_power.setVisibility(View.GONE);
            ll_container.setBackgroundResource(0);
        } else {
            tv_name.setVisibility(View.VISIBLE);
            iv_power.setVisibility(View.VISIBLE);
            ll_container.setBackgroundResource(R.drawable.ble_container_blue);
        }
    }

    /**
     * The order matters here. clearAniApi switches on the previous connectedSize to undo the old
     * panel positions before initPlayNum replaces the device copy and the count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1001) {
            clearBleData();
            clearAniApi();
            initPlayNum();
        }
    }

    /**
     * Enables Play the same way Prepare does, without resetting the page.
     */
    private void setplay() {
        QuickKingPlay.setAlpha(1.0f);
        QuickKingPlay.setOnClickListener(this);
    }

    /**
     * Starts the background service with the extra "music" set to 3, passed in a Bundle.
     */
    public void startMusic() {
        Intent intent = new Intent(this, BackGroundService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("music", 3);
        intent.putExtras(bundle);
        startService(intent);
    }

    public void stopMusic() {
        Intent intent = new Intent(this, BackGroundService.class);
        stopService(intent);
    }

    /**
     * The show animation slides a panel down from one own height above its place. The hide
     * animation slides it one own size right and down. fillAfter keeps each panel at its end
     * position once the animation finishes.
     */
    private void initAnimation() {
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        mShowAction.setFillAfter(true);
        mShowAction.setFillBefore(false);
        mShowAction.setDuration(600);
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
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
     * Shifts panels right by fractions of their own width: toX is i/2, so i = 3 gives 1.5 widths.
     * fillAfter keeps only the drawn offset, and no listener moves the view itself.
     */
    private void moveRandomX(final int i) {
        float toX = 1f * i / 2;
        final TranslateAnimation mCenterHorizontalAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction.setFillAfter(true);
        mCenterHorizontalAction.setFillBefore(false);
        mCenterHorizontalAction.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.75f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction2.setFillAfter(true);
        mCenterHorizontalAction2.setFillBefore(false);
        mCenterHorizontalAction2.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.25f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction3.setFillAfter(true);
        mCenterHorizontalAction3.setFillBefore(false);
        mCenterHorizontalAction3.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.25f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction4.setFillAfter(true);
        mCenterHorizontalAction4.setFillBefore(false);
        mCenterHorizontalAction4.setDuration(600);

        switch (i) {
            case 1:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction4);
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction);
                mQuickingThreeRl.setAnimation(mCenterHorizontalAction2);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction4);
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction);
                mQuickingThreeRl.startAnimation(mCenterHorizontalAction2);
                break;
            case 2:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction2);
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction3);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction2);
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction3);
                break;
            case 3:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction);
                break;
        }
        mCenterHorizontalAction.setAnimationListener(new Animation.AnimationListener() {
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
     * Chooses, by device count, which of the four panels slide in and which slide out, then shifts
     * the remaining ones right. Counts 0 and 4 show all panels and pass 0, which matches no case
     * in moveRandomXinApi. Panels that slide out keep their visibility and rely on the hide
     * animation's end position.
     */
    private void setNeedShowBle(int connectedSize) {
        switch (connectedSize) {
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
                break;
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
                break;
        }
    }

    /**
     * View animations move only the drawing, so each end listener clears the animation and sets X
     * to left plus the same fraction of width, which keeps the panel where it was drawn and moves
     * its touch area too. For i = 1, panels one, two and three end at 0.25, 0.5 and 0.75 widths.
     * For i = 2, panels one and two end at 0.75 and 1.25. For i = 3, panel one ends at 1.5.
     */
    private void moveRandomXinApi(final int i) {
        // For example, i = 1 gives toX 0.5 and i = 3 gives 1.5, both in the panel's own widths.
        float toX = 1f * i / 2;
        final TranslateAnimation mCenterHorizontalAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.75f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction2.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.25f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction3.setDuration(600);
        final TranslateAnimation mCenterHorizontalAction4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.25f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mCenterHorizontalAction4.setDuration(600);

        mCenterHorizontalAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (i) {
                    case 1:
                        // The integer arithmetic truncates. With width 201 and i = 1, the shift is
                        // 201 / 2 = 100 px.
                        int lefttwo = mQuickingTwoRl.getLeft() + i * mQuickingTwoRl.getWidth() / 2;
                        int toptwo = mQuickingTwoRl.getTop();
                        mQuickingTwoRl.clearAnimation();
                        mQuickingTwoRl.setX(lefttwo);
                        mQuickingTwoRl.setY(toptwo);
                        break;
                    case 3:
                        // This matches the 1.5-width animation used when i is 3. A 200 px panel
                        // ends 300 px right of its layout left.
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
                switch (i) {
                    case 1:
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
                switch (i) {
                    case 2:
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
                switch (i) {
                    case 1:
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
        // Listeners are attached before the animations start, so every end callback is in place
        // when a 600 ms run finishes.
        switch (i) {
            case 1:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction4);
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction);
                mQuickingThreeRl.setAnimation(mCenterHorizontalAction2);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction4);
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction);
                mQuickingThreeRl.startAnimation(mCenterHorizontalAction2);
                break;
            case 2:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction2);
                mQuickingTwoRl.setAnimation(mCenterHorizontalAction3);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction2);
                mQuickingTwoRl.startAnimation(mCenterHorizontalAction3);
                break;
            case 3:
                mQuickingOneRl.setAnimation(mCenterHorizontalAction);
                mQuickingOneRl.startAnimation(mCenterHorizontalAction);
                break;
        }
    }

    /**
     * Puts the panels shifted under the previous count back at their layout left and top, undoing
     * the X set by moveRandomXinApi. Counts 0 and 4 moved nothing and match no case.
     */
    private void clearAniApi() {
        int left = mQuickingOneRl.getLeft();
        int top = mQuickingOneRl.getTop();
        int lefttwo = mQuickingTwoRl.getLeft();
        int toptwo = mQuickingTwoRl.getTop();
        int leftthree = mQuickingThreeRl.getLeft();
        int topthree = mQuickingThreeRl.getTop();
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

    /**
     * Leaves through the same cleanup as the back button instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        closeAll();
        finish();
    }

    /**
     * This needs countDownTimer to exist already, which onCreate ensures before any click or clip
     * completion can call it. Cancelling the timer first stops its ticks from overwriting the
     * "00:00:00" set below.
     */
    private void resetPage() {
        inTheTest = true;
        countDownTimer.cancel();
        stopMusic();
        inTheGame = false;
        FirstNumber = 0;
        SecondNumber = 0;
        ThirdNumber = 0;
        FourthNumber = 0;
        FirstScore.setText("00");
        SecondScore.setText("00");
        ThirdScore.setText("00");
        FourthScore.setText("00");
        QuickKingTime.setText("00:00:00");
        // Removing the pending runnable stops a half-finished medal reveal before the medals are
        // hidden.
        medalHandler.removeCallbacks(medalRunable);
        dismissMedal();
    }

    /**
     * Power 0 and 1 share the lowest icon. A value outside 0 to 5 makes the view visible but
     * leaves its image as it was, which after clearBleData means none.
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
     * The page-end call here pairs with the page-start call in onResume, so the analytics timing
     * covers only the time the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("GAME_快腿王争霸");
        super.onPause();
    }

    /**
     * Opens the analytics page span that onPause closes, using the same label.
     */
    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_快腿王争霸");
        super.onResume();
    }
}
