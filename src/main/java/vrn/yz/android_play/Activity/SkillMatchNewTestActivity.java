/*
 * Runs a timed hitting match for up to four lanes, each fed by one connected BLE device. onCreate
 * restores saved picker positions, then builds the views, pickers, countdown and lanes. Prepare
 * enables Play; Play starts the ready-go clip, and the clip's completion clears scores, switches
 * to game mode, starts background music and starts the countdown unless the untimed slot is
 * chosen. EventBus delivers hit values on the main thread to bleReceiveData, which appends them to
 * a lane's list and running total until the lane reaches CurSelectedTimes entries. When the
 * countdown finishes or every connected lane is full, gotoResultView ranks the four totals, shows
 * medals one rank per second through medalHandler, and may store a new record.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.Model.QuickKingData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Srvice.BackGroundService;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

/**
 * 功力赛
 */
public class SkillMatchNewTestActivity extends BaseActivty implements
        View.OnClickListener, NumberPickerView.OnValueChangeListener {

    /**
     * Full-screen skill match for up to four lanes, one per connected BLE device.
     * getSharedPreferences(TAG, MODE_PRIVATE) below uses this simple class name as the preferences
     * file name, so renaming the class abandons the saved title, time and count choices.
     */
    private static final String TAG = SkillMatchNewTestActivity.class.getSimpleName();

    /**
     * Set to this in onCreate and used wherever a Context is needed, including the MediaPlayer,
     * the SoundPool load and the title shadow colour.
     */
    private Context context;
    private SimpleDraweeView mSkTitleimg;
    private EditText mSkTitleet;

    private SimpleDraweeView mSkBack, mSkPlay, mSkBle, mSkPrepare;
    private TextView mSkTime;

    private TextView mSkOneShow, mSkTwoShow, mSkThreeShow, mSkFourShow;
    private TextView mSkOneName, mSkTwoName, mSkThreeName, mSkFourName;
    private TextView mSkOneScore, mSkTwoScore, mSkThreeScore, mSkFourScore;
    private LinearLayout mSkOneLayout, mSkTwoLayout, mSkThreeLayout, mSkFourLayout;

    private RelativeLayout mSkOneViewRl, mSkTwoViewRl, mSkThreeViewRl, mSkFourViewRl;
    private SimpleDraweeView mSkOnePower, mSkTwoPower, mSkThreePower, mSkFourPower;

    private CommonAdapter mSkOneAdapter, mSkTwoAdapter, mSkThreeAdapter, mSkFourAdapter;
    private RecyclerView mSkOneRecyclerView, mSkTwoRecyclerView, mSkThreeRecyclerView, mSkFourRecyclerView;

    /**
     * Number of hits a lane accepts before it counts as full. initTimePicker replaces this default
     * in onCreate from the saved picker index, and the last picker slot maps to 9999.
     */
    private int CurSelectedTimes = 10;
    /**
     * 1 shows each lane's running total; 2 shows its average per hit. It is always the show
     * picker's index plus one, and the default of 1 matches that picker's starting index of 0.
     */
    private int CurShow = 1;

    private SoundPool soundPool;
    /**
     * Sound ID returned by SoundPool.load and played by gotoResultView when a match ends.
     */
    private int parent_success;

    private SimpleDraweeView mSkOneLogo, mSkTwoLogo, mSkThreeLogo, mSkFourLogo;

    private SimpleDraweeView mSkOneMedalImage, mSkTwoMedalImage, mSkThreeMedalImage, mSkFourMedalImage;

    private Boolean isplaying = false;
    private boolean isfinish = false;
    /**
     * Per-lane hit values as strings, lane index 0 to 3. The four adapters are built over these
     * lists and refreshed with notifyDataSetChanged after each add or clear, and a list's size is
     * compared with CurSelectedTimes to decide whether the lane is full.
     */
    private List<String> mSkOneDatas = new ArrayList<>();
    private List<String> mSkTwoDatas = new ArrayList<>();
    private List<String> mSkThreeDatas = new ArrayList<>();
    private List<String> mSkFourDatas = new ArrayList<>();
    /**
     * Running sums of the hit values for lanes 0 to 3. clearScore zeroes them, sort ranks them,
     * and setShowTextSize reads them to decide how to pad a one-character score.
     */
    private int FirstNumber = 0;
    private int SecondNumber = 0;
    private int ThirdNumber = 0;
    private int FourthNumber = 0;

    private MediaPlayer mediaPlayer;

    /**
     * Chooses between total and average display; its two indexes become CurShow 1 and 2.
     */
    private NumberPickerView mSkChooseShowPicker;
    /**
     * Chooses the match length as an index from 0 to 12; index 12 means no time limit, and any
     * other index i gives (i + 1) * 10 seconds.
     */
    private NumberPickerView mSkSecondPicker;
    /**
     * Chooses the hit count per lane as an index into arraySelectedTimes, from 0 to 42.
     */
    private NumberPickerView mSkTimePicker;

    /**
     * Slide-in and slide-out animations for the lane panels, built once by initAnimation and
     * shared by every panel that setNeedShowBle moves.
     */
    private TranslateAnimation mShowAction;
    private TranslateAnimation mHiddenAction;

    /**
     * Rebuilt on every call to moveRandomX or moveRandomXinApi, so the field only ever holds the
     * most recent centering slide.
     */
    private TranslateAnimation mCenterHorizontalAction;

    private SharedPreferences sharedPreferences;

    /**
     * Displayed values of the hit-count picker. Every entry except the last is parsed as an
     * integer hit count.
     */
    private String[] arraySelectedTimes;

    /**
     * medalRunable shows one rank group per run and reposts itself after one second. nedshow
     * counts the groups already shown, from 0 to 4, and sort resets it before the first post.
     */
    private Runnable medalRunable;
    private int nedshow = 0;
    private Handler medalHandler = new Handler();

    /**
     * Saved indexes of the time picker and the hit-count picker, read from preferences in onCreate
     * under the keys "timePosition" and "diffPosition".
     */
    private int timePosition = 0;
    private int diffPosition = 0;
    private CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds, computed as (time index + 1) * 10000. For example, index 2
     * gives 30000 ms, which the timer shows as 00:30:00 when it starts.
     */
    private int targetCount;
    private int newValue;// 时间选择器当前值，12 表示不限时
    private boolean inTheGame = false;//正在游戏中
    /**
     * Starts true, so hits are scored as soon as the screen opens. resetPage sets it true again,
     * and the ready-go completion sets it false for the match, so after gotoResultView hits are
     * ignored until Prepare is tapped.
     */
    private boolean inTheTest = true;//刚进入测试页面
    /**
     * Snapshot taken in initPlayNum, with the screen's own copy of the device list. A device that
     * disconnects keeps its place in that copy, so no lane shifts.
     */
    private int connectedSize;
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();

    /**
     * True means the next tap on that lane hides its name and power icon; onClick flips the flag
     * after each tap, and clearBleData resets all four to true.
     */
    private boolean expand1 = true, expand2 = true, expand3 = true, expand4 = true;

    private TextWatcher watcher;

    /**
     * The call order below matters: initViews creates the lane views and slide animations that
     * initPlayNum uses, initTimePicker sets CurSelectedTimes, and initSecondPicker recomputes
     * targetCount before initCountDownTimer reads it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_testnew_skillmatch);
        context = this;
        // Registers bleReceiveData and bleDisConnection for BLE events; onDestroy unregisters
        // them.
        EventBus.getDefault().register(this);

        // Stops the BackGroundService so no background music plays while the screen waits for
        // Play.
        stopMusic();
        // The ready-go clip is the bridge from Play to a running match: the match state only
        // changes in its completion listener.
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // resetPage leaves inTheGame false and clears the hits scored in test mode, so the
                // toggle on the next line always makes inTheGame true. Calling resetPage after the
                // toggle would turn game mode straight back off.
                resetPage();
                inTheGame = !inTheGame;
                inTheTest = false;
                startMusic();
                // Index 12 on the time picker is the untimed slot. The display is fixed at
                // 99:99:99 and the match can then end only when every connected lane is full.
                if (newValue == 12) {
                    mSkTime.setText("99:99:99");
                } else {
                    // Starts whichever timer initCountDownTimer last built, so a time change made
                    // before Play takes effect here.
                    countDownTimer.start();
                }
            }
        });
        sharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
        // Saved picker indexes default to 0, which means 10 seconds and the first hit-count entry.
        timePosition = sharedPreferences.getInt("timePosition", 0);
        diffPosition = sharedPreferences.getInt("diffPosition", 0);
        // Example: a saved index of 5 gives (5 + 1) * 10000 = 60000 ms.
        targetCount = (timePosition + 1) * 10000;
        // Mirrors the time picker index so the untimed check in the completion listener works
        // before the picker is ever changed.
        newValue = timePosition;
        //有哪些圈上场
        initBleDatas();
        initViews();
        initEdit();
        initSoundPool();
        initTimePicker();
        initShowPicker();
        initSecondPicker();
        initCountDownTimer();
        initPlayNum();
    }

    /**
     * Cancels the previous timer before replacing it, so only one countdown ticks and calls
     * gotoResultView. The 10 ms interval keeps the hundredths display moving.
     */
    private void initCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(targetCount, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The last field shows the hundreds and tens digits of the remaining milliseconds.
                // For example, 25437 ms gives min 0 and sec 25, and substring(2, 4) of "25437"
                // gives "43", so the display reads 00:25:43.
                String value = String.valueOf(millisUntilFinished);
                int min = (int) (millisUntilFinished / 1000 / 60);
                int sec = (int) (millisUntilFinished / 1000 % 60);
                // Below 1000 ms the string has at most three digits, so the last field stays "00".
                String mill = "00";
                if (value.length() > 3) {
                    mill = value.substring(value.length() - 3, value.length() - 1);
                }
                if (mSkTime != null) {
                    mSkTime.setText(String.format(Locale.CHINA,
                            "%02d:%02d", min, sec) + ":" + mill);
                }
            }

            @Override
            public void onFinish() {
                // A timed match ends here; the other way to finish is isallover when every lane is
                // full.
                gotoResultView();
            }
        };
    }

    /**
     * Takes the screen's own copy of the application's device list, then shows one lane layout per
     * device. Zero devices shows all four layouts. More than four matches no case, so the layouts
     * keep their previous visibility.
     */
    private void initPlayNum() {
        // A copy rather than the shared list, so a later disconnect elsewhere can't shift the lane
        // indexes used by bleReceiveData.
        connectedAllBleDevices = new ArrayList<>(BaseApplication.connectedAllBleDevices);
        connectedSize = connectedAllBleDevices.size();
        // Runs the slide-in, slide-out and centering animations for the device count before the
        // layouts are switched on or off.
        setNeedShowBle(connectedSize);
        switch (connectedSize) {
            case 0:
                mSkOneLayout.setVisibility(View.VISIBLE);
                mSkTwoLayout.setVisibility(View.VISIBLE);
                mSkThreeLayout.setVisibility(View.VISIBLE);
                mSkFourLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                mSkOneLayout.setVisibility(View.VISIBLE);
                mSkTwoLayout.setVisibility(View.GONE);
                mSkThreeLayout.setVisibility(View.GONE);
                mSkFourLayout.setVisibility(View.GONE);
                break;
            case 2:
                mSkOneLayout.setVisibility(View.VISIBLE);
                mSkTwoLayout.setVisibility(View.VISIBLE);
                mSkThreeLayout.setVisibility(View.GONE);
                mSkFourLayout.setVisibility(View.GONE);
                break;
            case 3:
                mSkOneLayout.setVisibility(View.VISIBLE);
                mSkTwoLayout.setVisibility(View.VISIBLE);
                mSkThreeLayout.setVisibility(View.VISIBLE);
                mSkFourLayout.setVisibility(View.GONE);
                break;
            case 4:
                mSkOneLayout.setVisibility(View.VISIBLE);
                mSkTwoLayout.setVisibility(View.VISIBLE);
                mSkThreeLayout.setVisibility(View.VISIBLE);
                mSkFourLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Fills the power icon and name only for lanes that have a device; the switch ignores any
        // index past 3.
        for (int i = 0; i < connectedSize; i++) {
            switch (i) {
                case 0:
                    initPower(mSkOnePower, connectedAllBleDevices.get(i).getPower());
                    mSkOneName.setVisibility(View.VISIBLE);
                    mSkOneName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 1:
                    initPower(mSkTwoPower, connectedAllBleDevices.get(i).getPower());
                    mSkTwoName.setVisibility(View.VISIBLE);
                    mSkTwoName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 2:
                    initPower(mSkThreePower, connectedAllBleDevices.get(i).getPower());
                    mSkThreeName.setVisibility(View.VISIBLE);
                    mSkThreeName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
                case 3:
                    initPower(mSkFourPower, connectedAllBleDevices.get(i).getPower());
                    mSkFourName.setVisibility(View.VISIBLE);
                    mSkFourName.setText(connectedAllBleDevices.get(i).getDeviceName());
                    break;
            }
        }
    }

    /**
     * Shows the power icon and maps levels 0 and 1 to the same image. Any other value leaves
     * whatever image the view already had.
     */
    private void initPower(SimpleDraweeView imageView, int power) {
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

    private void initBleDatas() {
    }

    /**
     * The title is restored from the preferences key "mSkTitleet", falling back to the skill
     * competition string. onDestroy writes it back, so an edit survives only if onDestroy runs.
     */
    private void initEdit() {
        mSkTitleimg = (SimpleDraweeView) findViewById(R.id.mSkTitleimg);
        mSkTitleet = (EditText) findViewById(R.id.mSkTitleEt);
        mSkTitleet.setText(sharedPreferences.getString("mSkTitleet", getString(R.string.skillCompetition)));
        mSkTitleet.setShadowLayer(8, .5f, .5f, context.getResources().getColor(R.color.glszt));

        // Only afterTextChanged does any work; it swaps between the typed title and the
        // placeholder image.
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The placeholder image mSkTitleimg is visible only while the title is empty.
            // INVISIBLE rather than GONE keeps its layout space when text is present.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mSkTitleet.getText().toString())) {
                    mSkTitleimg.setVisibility(View.VISIBLE);
                } else {
                    mSkTitleimg.setVisibility(View.INVISIBLE);
                }
            }
        };
        mSkTitleet.addTextChangedListener(watcher);
    }

    /**
     * Calls isallover only when the given count equals CurSelectedTimes, so it checks for the end
     * of the match once, at the moment a lane fills.
     */
    private void enterTimesEnd(int i, int Snum) {
        if (i == CurSelectedTimes) {
            isallover(Snum);
        }
    }

    /**
     * Builds the same four horizontal slides as moveRandomXinApi, but with fillAfter and without
     * end listeners. The panels stay drawn at the final offset while their layout position does
     * not change.
     */
    private void moveRandomX(final int i) {
        // The offset is a fraction of the panel's own width; for example, i = 3 gives 1.5 widths.
        float toX = 1.0f * i / 2;
        mCenterHorizontalAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction.setFillAfter(true);
        mCenterHorizontalAction.setFillBefore(false);
        mCenterHorizontalAction.setDuration(600);

        float tox2 = 3 / 4f;
        TranslateAnimation mCenterHorizontalAction2;
        mCenterHorizontalAction2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox2,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction2.setFillAfter(true);
        mCenterHorizontalAction2.setFillBefore(false);
        mCenterHorizontalAction2.setDuration(600);

        float tox3 = 5 / 4f;
        TranslateAnimation mCenterHorizontalAction3;
        mCenterHorizontalAction3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox3,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction3.setFillAfter(true);
        mCenterHorizontalAction3.setFillBefore(false);
        mCenterHorizontalAction3.setDuration(600);

        float tox4 = 1 / 4f;
        TranslateAnimation mCenterHorizontalAction4;
        mCenterHorizontalAction4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox4,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction4.setFillAfter(true);
        mCenterHorizontalAction4.setFillBefore(false);
        mCenterHorizontalAction4.setDuration(600);
        // The cases match setNeedShowBle's arguments: 1 shifts three panels, 2 shifts two and 3
        // shifts one. Any other value starts nothing.
        switch (i) {
            case 1:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction4);
                mSkTwoViewRl.setAnimation(mCenterHorizontalAction);
                mSkThreeViewRl.setAnimation(mCenterHorizontalAction2);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction4);
                mSkTwoViewRl.startAnimation(mCenterHorizontalAction);
                mSkThreeViewRl.startAnimation(mCenterHorizontalAction2);
                break;
            case 2:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction2);
                mSkTwoViewRl.setAnimation(mCenterHorizontalAction3);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction2);
                mSkTwoViewRl.startAnimation(mCenterHorizontalAction3);
                break;
            case 3:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction);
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
     * Looks up every view and wires the click handlers. At the end it builds the lists and
     * animations and sizes the timer text from BleConstant.WIDTH.
     */
    private void initViews() {
        GifImageView iv_bg = (GifImageView) findViewById(R.id.iv_bg);

        // The cast requires the iv_bg layout drawable to be a GIF. A loop count of 0 makes it play
        // without end.
        GifDrawable gifDrawable = (GifDrawable) iv_bg.getDrawable();
        gifDrawable.start();
        gifDrawable.setLoopCount(0);

        findViewById(R.id.iv_ble).setOnClickListener(this);

        mSkBack = (SimpleDraweeView) findViewById(R.id.mSkBack);

        mSkPlay = (SimpleDraweeView) findViewById(R.id.mSkPlay);
        // Play starts dimmed and without a click listener; only Prepare in onClick makes it
        // active.
        mSkPlay.setAlpha(0.5f);

        mSkBle = (SimpleDraweeView) findViewById(R.id.mSkBle);
        mSkPrepare = (SimpleDraweeView) findViewById(R.id.mSkPrepare);
        mSkBle.setOnClickListener(this);
        mSkPrepare.setOnClickListener(this);

        mSkTime = (TextView) findViewById(R.id.mSkTime);

        mSkBack.setOnClickListener(this);
        mSkBle.setOnClickListener(this);

        mSkOneLayout = (LinearLayout) findViewById(R.id.mSkOneLayout);
        mSkTwoLayout = (LinearLayout) findViewById(R.id.mSkTwoLayout);
        mSkThreeLayout = (LinearLayout) findViewById(R.id.mSkThreeLayout);
        mSkFourLayout = (LinearLayout) findViewById(R.id.mSkFourLayout);

        mSkOneLayout.setOnClickListener(this);
        mSkTwoLayout.setOnClickListener(this);
        mSkThreeLayout.setOnClickListener(this);
        mSkFourLayout.setOnClickListener(this);

        mSkOnePower = (SimpleDraweeView) findViewById(R.id.mSkOnePower);
        mSkOneLogo = (SimpleDraweeView) findViewById(R.id.mSkOneLogo);
        mSkTwoPower = (SimpleDraweeView) findViewById(R.id.mSkTwoPower);//整个条第二个
        mSkTwoLogo = (SimpleDraweeView) findViewById(R.id.mSkTwoLogo);
        mSkThreePower = (SimpleDraweeView) findViewById(R.id.mSkThreePower);//整个条第三个
        mSkThreeLogo = (SimpleDraweeView) findViewById(R.id.mSkThreeLogo);
        mSkFourPower = (SimpleDraweeView) findViewById(R.id.mSkFourPower);//整个条第四个
        mSkFourLogo = (SimpleDraweeView) findViewById(R.id.mSkFourLogo);

        mSkOneName = (TextView) findViewById(R.id.mSkOneName);
        mSkTwoName = (TextView) findViewById(R.id.mSkTwoName);
        mSkThreeName = (TextView) findViewById(R.id.mSkThreeName);
        mSkFourName = (TextView) findViewById(R.id.mSkFourName);

        mSkOneShow = (TextView) findViewById(R.id.mSkOneShow);
        mSkTwoShow = (TextView) findViewById(R.id.mSkTwoShow);
        mSkThreeShow = (TextView) findViewById(R.id.mSkThreeShow);
        mSkFourShow = (TextView) findViewById(R.id.mSkFourShow);

        mSkOneScore = (TextView) findViewById(R.id.mSkOneScore);
        mSkTwoScore = (TextView) findViewById(R.id.mSkTwoScore);
        mSkThreeScore = (TextView) findViewById(R.id.mSkThreeScore);
        mSkFourScore = (TextView) findViewById(R.id.mSkFourScore);

        // Every score starts as "00". Each call goes through setShowTextSize so the padding
        // matches later updates.
        setShowTextSize(0, "00");
        setShowTextSize(1, "00");
        setShowTextSize(2, "00");
        setShowTextSize(3, "00");

        mSkOneRecyclerView = (RecyclerView) findViewById(R.id.mSkOneRecyclerView);
        mSkTwoRecyclerView = (RecyclerView) findViewById(R.id.mSkTwoRecyclerView);
        mSkThreeRecyclerView = (RecyclerView) findViewById(R.id.mSkThreeRecyclerView);
        mSkFourRecyclerView = (RecyclerView) findViewById(R.id.mSkFourRecyclerView);

        mSkOneViewRl = (RelativeLayout) findViewById(R.id.mSkOneViewRl);
        mSkTwoViewRl = (RelativeLayout) findViewById(R.id.mSkTwoViewRl);
        mSkThreeViewRl = (RelativeLayout) findViewById(R.id.mSkThreeViewRl);
        mSkFourViewRl = (RelativeLayout) findViewById(R.id.mSkFourViewRl);

        mSkOneMedalImage = (SimpleDraweeView) findViewById(R.id.mSkMedalOneImg);
        mSkTwoMedalImage = (SimpleDraweeView) findViewById(R.id.mSkMedalTwoImg);
        mSkThreeMedalImage = (SimpleDraweeView) findViewById(R.id.mSkMedalThreeImg);
        mSkFourMedalImage = (SimpleDraweeView) findViewById(R.id.mSkMedalFourImg);

        initRecyclerView();
        initAnimation();

        // The timer box is derived from BleConstant.WIDTH. For example, 1920 gives a bgwith of
        // 345, a width of 276 and a height of 125.
        int bgwith = (int) (BleConstant.WIDTH * 0.18);
        mSkTime.setWidth((int) (bgwith * 0.8));
        mSkTime.setHeight((int) (bgwith / 2.75));
    }

    /**
     * mShowAction slides a panel down from one of its own heights above to its place.
     * mHiddenAction slides it one width right and one height down, and fillAfter keeps it drawn
     * there.
     */
    private void initAnimation() {
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, (float) -1,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setFillAfter(true);
        mShowAction.setFillBefore(false);
        mShowAction.setDuration(600);

        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, (float) 1,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, (float) 1);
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
     * Each RecyclerView gets its own LinearLayoutManager, because a layout manager can be attached
     * to only one RecyclerView at a time.
     */
    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(this);
        linearLayoutManager3.setOrientation(LinearLayoutManager.VERTICAL);
        LinearLayoutManager linearLayoutManager4 = new LinearLayoutManager(this);
        linearLayoutManager4.setOrientation(LinearLayoutManager.VERTICAL);
        mSkOneRecyclerView.setLayoutManager(linearLayoutManager);
        mSkTwoRecyclerView.setLayoutManager(linearLayoutManager2);
        mSkThreeRecyclerView.setLayoutManager(linearLayoutManager3);
        mSkFourRecyclerView.setLayoutManager(linearLayoutManager4);
        // Each row shows its 1-based hit number and the stored value, read from the adapter's
        // mDatas. For example, position 2 holding "35" shows "第3次：35" when BleConstant.Language is
        // 0 and "3st：35" otherwise.
        mSkOneAdapter = new CommonAdapter<String>(this, R.layout.grade_item, mSkOneDatas) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                TextView textView = holder.getView(R.id.mPlayNumbers);
                if (BleConstant.Language == 0) {
                    textView.setText("第" + (position + 1) + "次：" + mDatas.get(position));
                } else {
                    textView.setText((position + 1) + "st：" + mDatas.get(position));
                }
            }
        };
        mSkTwoAdapter = new CommonAdapter<String>(this, R.layout.grade_item, mSkTwoDatas) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                TextView textView = holder.getView(R.id.mPlayNumbers);
                if (BleConstant.Language == 0) {
                    textView.setText("第" + (position + 1) + "次：" + mDatas.get(position));
                } else {
                    textView.setText((position + 1) + "st：" + mDatas.get(position));
                }
            }
        };
        mSkThreeAdapter = new CommonAdapter<String>(this, R.layout.grade_item, mSkThreeDatas) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                TextView textView = holder.getView(R.id.mPlayNumbers);
                if (BleConstant.Language == 0) {
                    textView.setText("第" + (position + 1) + "次：" + mDatas.get(position));
                } else {
                    textView.setText((position + 1) + "st：" + mDatas.get(position));
                }
            }
        };
        mSkFourAdapter = new CommonAdapter<String>(this, R.layout.grade_item, mSkFourDatas) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                TextView textView = holder.getView(R.id.mPlayNumbers);
                if (BleConstant.Language == 0) {
                    textView.setText("第" + (position + 1) + "次：" + mDatas.get(position));
                } else {
                    textView.setText((position + 1) + "st：" + mDatas.get(position));
                }
            }
        };
        mSkOneRecyclerView.setAdapter(mSkOneAdapter);
        mSkOneRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mSkTwoRecyclerView.setAdapter(mSkTwoAdapter);
        mSkTwoRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mSkThreeRecyclerView.setAdapter(mSkThreeAdapter);
        mSkThreeRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mSkFourRecyclerView.setAdapter(mSkFourAdapter);
        mSkFourRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * expand true hides the lane's name and power icon and removes the background (resource 0);
     * false shows them again with the blue container. The caller flips the lane's flag after the
     * call.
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
     * Handles the device-list button, Back, the four lane toggles, Prepare and Play.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ble:
                // Changing devices mid-match would remap lanes, so the device list is refused
                // while inTheGame is set.
                if (inTheGame) {
                    showToast(getString(R.string.banDevices));
                } else {
                    // Request code 1001 is the one onActivityResult handles to rebuild the lanes.
                    startActivityForResult(new Intent(this, BleListActivity.class), 1001);
                }
                break;
            case R.id.mSkBack:
                // Stops music and releases the SoundPool before finishing; onBackPressed does the
                // same.
                closeAll();
                finish();
                break;
            case R.id.mSkOneLayout:
                changeBle(mSkOneName, mSkOnePower, mSkOneLayout, expand1);
                expand1 = !expand1;
                break;
            case R.id.mSkTwoLayout:
                changeBle(mSkTwoName, mSkTwoPower, mSkTwoLayout, expand2);
                expand2 = !expand2;
                break;
            case R.id.mSkThreeLayout:
                changeBle(mSkThreeName, mSkThreePower, mSkThreeLayout, expand3);
                expand3 = !expand3;
                break;
            case R.id.mSkFourLayout:
                changeBle(mSkFourName, mSkFourPower, mSkFourLayout, expand4);
                expand4 = !expand4;
                break;
            case R.id.mSkPrepare:
                // Prepare arms Play and clears scores and medals through resetPage, which also
                // puts the screen back into test mode.
                mSkPlay.setAlpha(1f);
                mSkPlay.setOnClickListener(this);
                resetPage();
                break;
            case R.id.mSkPlay:
                // Play disarms itself at once, so a second tap can't restart the clip. The match
                // itself starts in the clip's completion listener.
                mSkPlay.setAlpha(0.5f);
                mSkPlay.setOnClickListener(null);
                mediaPlayer.start();
                // The analytics event records the user id, the game name and the size of the
                // application-wide device list, not this screen's copy.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("uid", getLocalUserId());
                map.put("game", "GAME_功力赛");
                map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                MobclickAgent.onEvent(this, "game_start_parms", map);
                break;
        }
    }

    /**
     * Returns to test mode: stops the timer and music, zeroes all lanes, resets the timer text,
     * stops the medal sequence and hides the medals.
     */
    private void resetPage() {
        inTheTest = true;
        inTheGame = false;
        // Cancelling here means a reset during a timed match never reaches onFinish and
        // gotoResultView.
        countDownTimer.cancel();
        stopMusic();

        inTheGame = false;

        clearScore();

        mSkTime.setText("00:00:00");

        // Removing the pending runnable stops medals from an earlier match from appearing after
        // the reset.
        medalHandler.removeCallbacks(medalRunable);
        dismissMedal();
    }

    /**
     * Only a RESULT_OK return for request 1001 rebuilds the lanes; any other result keeps the
     * current layout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // The order matters: clearBleData resets the lane visuals, clearAniApi undoes
                    // panel shifts using the old connectedSize, and only then does initPlayNum
                    // take the new device snapshot.
                    clearBleData();
                    clearAniApi();
                    initPlayNum();
                    break;
            }
        }
    }

    /**
     * Puts all four lanes back to their blue, expanded look with empty names and no power image,
     * ready for initPlayNum to fill the connected ones.
     */
    public void clearBleData() {
        expand1 = expand2 = expand3 = expand4 = true;
        mSkOneName.setText("");
        mSkTwoName.setText("");
        mSkThreeName.setText("");
        mSkFourName.setText("");

        mSkOneName.setVisibility(View.VISIBLE);
        mSkTwoName.setVisibility(View.VISIBLE);
        mSkThreeName.setVisibility(View.VISIBLE);
        mSkFourName.setVisibility(View.VISIBLE);

        mSkOneLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mSkTwoLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mSkThreeLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mSkFourLogo.setImageResource(R.drawable.ic_ble_mark_blue);

        mSkOneLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mSkTwoLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mSkThreeLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mSkFourLogo.setBackgroundResource(R.drawable.ble_container_blue);

        mSkOneLayout.setBackgroundResource(R.drawable.ble_container_blue);
        mSkTwoLayout.setBackgroundResource(R.drawable.ble_container_blue);
        mSkThreeLayout.setBackgroundResource(R.drawable.ble_container_blue);
        mSkFourLayout.setBackgroundResource(R.drawable.ble_container_blue);

        // Resource 0 clears the image; initPower sets it again only for lanes that have a device.
        mSkOnePower.setImageResource(0);
        mSkTwoPower.setImageResource(0);
        mSkThreePower.setImageResource(0);
        mSkFourPower.setImageResource(0);
    }

    private void dismissMedal() {
        mSkOneMedalImage.setVisibility(View.GONE);
        mSkTwoMedalImage.setVisibility(View.GONE);
        mSkThreeMedalImage.setVisibility(View.GONE);
        mSkFourMedalImage.setVisibility(View.GONE);
    }

    /**
     * Zeroes the totals before redrawing the scores, and resets each score colour from the red set
     * when a lane filled. It then empties the hit lists and refreshes their adapters.
     */
    private void clearScore() {
        FirstNumber = 0;
        SecondNumber = 0;
        ThirdNumber = 0;
        FourthNumber = 0;

        setShowTextSize(0, "00");
        setShowTextSize(1, "00");
        setShowTextSize(2, "00");
        setShowTextSize(3, "00");

        mSkOneScore.setTextColor(getResources().getColor(R.color.fourpgrown));
        mSkTwoScore.setTextColor(getResources().getColor(R.color.fourpgrown));
        mSkThreeScore.setTextColor(getResources().getColor(R.color.fourpgrown));
        mSkFourScore.setTextColor(getResources().getColor(R.color.fourpgrown));

        mSkOneDatas.clear();
        mSkTwoDatas.clear();
        mSkFourDatas.clear();
        mSkThreeDatas.clear();

        mSkOneAdapter.notifyDataSetChanged();
        mSkTwoAdapter.notifyDataSetChanged();
        mSkThreeAdapter.notifyDataSetChanged();
        mSkFourAdapter.notifyDataSetChanged();
    }

    /**
     * Used by Back and onBackPressed before finish; onDestroy stops music and releases the
     * SoundPool again afterwards.
     */
    private void closeAll() {
        stopMusic();
        releaseSoundPool();
        if (isplaying) {
            isplaying = false;
        }
    }


    private void initSoundPool() {
        // One stream on the system audio stream; load returns an ID at once while the sound loads
        // in the background.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        //加载声音
        parent_success = soundPool.load(context, R.raw.parentty_success, 1);
    }

    private void playSoundPool() {
        soundPool.play(parent_success, 1, 1, 0, 0, 1);
    }

    private void releaseSoundPool() {
        soundPool.release();
    }

    /**
     * Starts BackGroundService with the extra "music" set to 4; stopMusic stops the same service.
     */
    public void startMusic() {
        Intent intent = new Intent(this, BackGroundService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("music", 4);
        intent.putExtras(bundle);
        startService(intent);
    }

    public void stopMusic() {
        Intent intent = new Intent(this, BackGroundService.class);
        this.stopService(intent);
    }

    /**
     * The show picker always opens on index 0 (totals). The choice isn't saved, which matches
     * CurShow's default of 1.
     */
    private void initShowPicker() {
        mSkChooseShowPicker = (NumberPickerView) findViewById(R.id.mSkChooseShowPicker);
        mSkChooseShowPicker.setDisplayedValues(getResources().getStringArray(R.array.skill_choseshow));
        mSkChooseShowPicker.setMaxValue(1);
        mSkChooseShowPicker.setMinValue(0);
        mSkChooseShowPicker.setValue(0);
        mSkChooseShowPicker.setOnValueChangedListener(this);
    }

    /**
     * Thirteen slots, 0 to 12, where 12 is the untimed slot. targetCount is recomputed from the
     * saved index so the timer built next matches the picker.
     */
    private void initSecondPicker() {
        targetCount = (timePosition + 1) * 10000;
        mSkSecondPicker = (NumberPickerView) findViewById(R.id.mSkSecondPicker);
        mSkSecondPicker.setDisplayedValues(getResources().getStringArray(R.array.sk_time));
        mSkSecondPicker.setMaxValue(12);
        mSkSecondPicker.setMinValue(0);
        mSkSecondPicker.setValue(timePosition);
        mSkSecondPicker.setOnValueChangedListener(this);
    }

    /**
     * The last entry of sk_time_number maps to 9999 hits instead of being parsed. The picker range
     * of 0 to 42 and the check for 42 in onValueChange both assume that last index is 42.
     */
    private void initTimePicker() {
        arraySelectedTimes = getResources().getStringArray(R.array.sk_time_number);
        if (diffPosition == arraySelectedTimes.length - 1) {
            CurSelectedTimes = 9999;
        } else {
            CurSelectedTimes = Integer.parseInt(arraySelectedTimes[diffPosition]);
        }
        mSkTimePicker = (NumberPickerView) findViewById(R.id.mSkTimePicker);
        mSkTimePicker.setDisplayedValues(arraySelectedTimes);
        mSkTimePicker.setMaxValue(42);
        mSkTimePicker.setMinValue(0);
        mSkTimePicker.setValue(diffPosition);
        mSkTimePicker.setOnValueChangedListener(this);
    }

    /**
     * Reacts to all three pickers. It recomputes the score display, rebuilds the countdown or
     * changes the hit count, and saves the time and count choices to preferences.
     */
    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.mSkChooseShowPicker:
                LogUtil.i(TAG, "===oldshow====" + oldVal + "===newshow==" + newVal);
                // Index 0 becomes CurShow 1 (totals) and index 1 becomes CurShow 2 (averages).
                CurShow = newVal + 1;
                if (CurShow == 1) {
                    mSkOneShow.setText(getResources().getString(R.string.sk_total));
                    mSkTwoShow.setText(getResources().getString(R.string.sk_total));
                    mSkThreeShow.setText(getResources().getString(R.string.sk_total));
                    mSkFourShow.setText(getResources().getString(R.string.sk_total));
                    setShowTextSize(0, FirstNumber + "");
                    setShowTextSize(1, SecondNumber + "");
                    setShowTextSize(2, ThirdNumber + "");
                    setShowTextSize(3, FourthNumber + "");
                } else {
                    mSkOneShow.setText(getResources().getString(R.string.sk_average));
                    mSkTwoShow.setText(getResources().getString(R.string.sk_average));
                    mSkThreeShow.setText(getResources().getString(R.string.sk_average));
                    mSkFourShow.setText(getResources().getString(R.string.sk_average));
                    // Averages are computed only for lanes with hits. An empty lane would divide
                    // by zero, and a non-finite double can't be turned into a BigDecimal. Empty
                    // lanes keep their current text.
                    if (mSkOneDatas.size() > 0) {
                        setShowTextSize(0, getaveragescore(mSkOneDatas.size(), FirstNumber) + "");
                    }
                    if (mSkTwoDatas.size() > 0) {
                        setShowTextSize(1, getaveragescore(mSkTwoDatas.size(), SecondNumber) + "");
                    }
                    if (mSkThreeDatas.size() > 0) {
                        setShowTextSize(2, getaveragescore(mSkThreeDatas.size(), ThirdNumber) + "");
                    }
                    if (mSkFourDatas.size() > 0) {
                        setShowTextSize(3, getaveragescore(mSkFourDatas.size(), FourthNumber) + "");
                    }
                }
                break;
            case R.id.mSkSecondPicker:
                LogUtil.i(TAG, "===oldsecond====" + oldVal + "===newsecond==" + newVal);
                // Stored before the branch so the ready-go completion later knows whether the slot
                // is untimed.
                newValue = newVal;
                // The untimed slot stops any running countdown. It isn't written to preferences,
                // so a later start restores the last timed choice.
                if (newVal == 12) {
                    if (inTheGame) {
                        mSkTime.setText("99:99:99");
                    }
                    countDownTimer.cancel();
                } else {
                    // Example: newVal 5 gives 60000 ms. A match already running restarts from the
                    // full new length, not from the time left.
                    targetCount = (newVal + 1) * 10000;
                    initCountDownTimer();
                    if (inTheGame) {
                        countDownTimer.start();
                    }

                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                    editor1.putInt("timePosition", newVal);
                    editor1.commit();
                }
                break;
            // Index 42 maps to 9999; any other index is parsed from the displayed array. The index
            // is saved for the next start either way.
            case R.id.mSkTimePicker:
                LogUtil.i(TAG, "===oldtime====" + oldVal + "===newtime==" + newVal);
                if (newVal == 42) {
                    CurSelectedTimes = 9999;
                } else {
                    CurSelectedTimes = Integer.parseInt(arraySelectedTimes[newVal]);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("diffPosition", newVal);
                editor.commit();
                break;
        }
    }

    /**
     * Ends a match, either from the countdown's onFinish or from isallover. It leaves game mode,
     * plays the finish sound, stops music, ranks and shows medals, then re-arms Prepare.
     */
    private void gotoResultView() {
        // Cancelling covers the case where every lane filled first, so the timer can't call this
        // method a second time.
        countDownTimer.cancel();
        if (!isfinish) {
            isfinish = true;
        }
        // inTheTest stays false here, so bleReceiveData ignores hits until Prepare calls
        // resetPage.
        inTheGame = false;
        soundPool.play(parent_success, 1, 1, 0, 0, 1);
        if (isplaying) {
            isplaying = false;
        }
        stopMusic();

        sort();
        // Prepare is made fully opaque again; its click listener was already set in initViews.
        mSkPrepare.setAlpha(1f);
        mSkPrepare.setOnClickListener(this);

    }

    /**
     * Ranks all four lanes, connected or not, by total. It gives dense medal ranks, shows them one
     * rank per second, and checks the best total against the stored record.
     */
    private void sort() {
        List<QuickKingData> quickKingDatas = new ArrayList<>();
        quickKingDatas.add(new QuickKingData(FirstNumber, 1));
        quickKingDatas.add(new QuickKingData(SecondNumber, 2));
        quickKingDatas.add(new QuickKingData(ThirdNumber, 3));
        quickKingDatas.add(new QuickKingData(FourthNumber, 4));
        // The bubble sort runs in descending order and swaps field values through temp, so the
        // list objects stay in place while their contents move. It swaps only when strictly
        // greater, so tied lanes keep lane order.
        QuickKingData temp = new QuickKingData(0, 0);
        for (int i = quickKingDatas.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (quickKingDatas.get(j + 1).getNumber() > quickKingDatas.get(j).getNumber()) {
                    temp.setNumber(quickKingDatas.get(j).getNumber());
                    temp.setPosition(quickKingDatas.get(j).getPosition());
                    quickKingDatas.get(j).setNumber(quickKingDatas.get(j + 1).getNumber());
                    quickKingDatas.get(j).setPosition(quickKingDatas.get(j + 1).getPosition());
                    quickKingDatas.get(j + 1).setNumber(temp.getNumber());
                    quickKingDatas.get(j + 1).setPosition(temp.getPosition());
                }
            }
        }

        // Dense ranking: the first entry gets 1, and each later entry gets the previous rank, or
        // that rank plus one if its total differs. For example, totals 50, 50, 30, 0 get medals 1,
        // 1, 2, 3.
        for (int k = 0; k < quickKingDatas.size(); k++) {
            if (k == 0) {
                quickKingDatas.get(k).setMedal(1);
            }
            if (k > 0) {
                if (quickKingDatas.get(k).getNumber() == quickKingDatas.get(k - 1).getNumber()) {
                    quickKingDatas.get(k).setMedal(quickKingDatas.get(k - 1).getMedal());
                } else {
                    quickKingDatas.get(k).setMedal(quickKingDatas.get(k - 1).getMedal() + 1);
                }
            }
        }

        // Groups by medal rank. Dense ranking fills the groups without gaps, so the runnable can
        // stop at the first empty group.
        List<QuickKingData> fistMedal = new ArrayList<>();
        List<QuickKingData> secondMedal = new ArrayList<>();
        List<QuickKingData> thidMedal = new ArrayList<>();
        List<QuickKingData> fourthMedal = new ArrayList<>();
        for (int j = 0; j < quickKingDatas.size(); j++) {
            switch (quickKingDatas.get(j).getMedal()) {
                case 1:
                    fistMedal.add(quickKingDatas.get(j));
                    break;
                case 2:
                    secondMedal.add(quickKingDatas.get(j));
                    break;
                case 3:
                    thidMedal.add(quickKingDatas.get(j));
                    break;
                case 4:
                    fourthMedal.add(quickKingDatas.get(j));
                    break;
            }
        }

        // Starts at the first group. Each run shows one group, and the else branch ends the chain
        // after the fourth group or at an empty one.
        nedshow = 0;
        medalRunable = new Runnable() {
            @Override
            public void run() {
                // Lanes with a position above connectedSize are skipped. For example, with two
                // devices at 40 and 20 and two idle lanes at 0, the ranks are 1, 2, 3, 3, and only
                // lanes 1 and 2 show medals.
                if (nedshow == 0 && fistMedal != null && fistMedal.size() > 0) {
                    for (int k = 0; k < fistMedal.size(); k++) {
                        if (fistMedal.get(k).getPosition() <= connectedSize) {
                            switch (fistMedal.get(k).getPosition()) {
                                case 1:
                                    mSkOneMedalImage.setVisibility(View.VISIBLE);
                                    mSkOneMedalImage.setImageURI("res://vrn.yz.android_play/2131558630");
                                    break;
                                case 2:
                                    mSkTwoMedalImage.setVisibility(View.VISIBLE);
                                    mSkTwoMedalImage.setImageURI("res://vrn.yz.android_play/2131558630");
                                    break;
                                case 3:
                                    mSkThreeMedalImage.setVisibility(View.VISIBLE);
                                    mSkThreeMedalImage.setImageURI("res://vrn.yz.android_play/2131558630");
                                    break;
                                case 4:
                                    mSkFourMedalImage.setVisibility(View.VISIBLE);
                                    mSkFourMedalImage.setImageURI("res://vrn.yz.android_play/2131558630");
                                    break;
                            }
                        }
                    }
                    // Each rank group has its own fixed image URI, and the next group appears one
                    // second after this one.
                    nedshow++;
                    medalHandler.postDelayed(this, 1000);
                } else if (nedshow == 1 && secondMedal != null && secondMedal.size() > 0) {
                    for (int k = 0; k < secondMedal.size(); k++) {
                        if (secondMedal.get(k).getPosition() <= connectedSize) {
                            switch (secondMedal.get(k).getPosition()) {
                                case 1:
                                    mSkOneMedalImage.setVisibility(View.VISIBLE);
                                    mSkOneMedalImage.setImageURI("res://vrn.yz.android_play/2131558632");
                                    break;
                                case 2:
                                    mSkTwoMedalImage.setVisibility(View.VISIBLE);
                                    mSkTwoMedalImage.setImageURI("res://vrn.yz.android_play/2131558632");
                                    break;
                                case 3:
                                    mSkThreeMedalImage.setVisibility(View.VISIBLE);
                                    mSkThreeMedalImage.setImageURI("res://vrn.yz.android_play/2131558632");
                                    break;
                                case 4:
                                    mSkFourMedalImage.setVisibility(View.VISIBLE);
                                    mSkFourMedalImage.setImageURI("res://vrn.yz.android_play/2131558632");
                                    break;
                            }
                        }
                    }
                    nedshow++;
                    medalHandler.postDelayed(this, 1000);
                } else if (nedshow == 2 && thidMedal != null && thidMedal.size() > 0) {
                    for (int k = 0; k < thidMedal.size(); k++) {
                        if (thidMedal.get(k).getPosition() <= connectedSize) {
                            switch (thidMedal.get(k).getPosition()) {
                                case 1:
                                    mSkOneMedalImage.setVisibility(View.VISIBLE);
                                    mSkOneMedalImage.setImageURI("res://vrn.yz.android_play/2131558631");
                                    break;
                                case 2:
                                    mSkTwoMedalImage.setVisibility(View.VISIBLE);
                                    mSkTwoMedalImage.setImageURI("res://vrn.yz.android_play/2131558631");
                                    break;
                                case 3:
                                    mSkThreeMedalImage.setVisibility(View.VISIBLE);
                                    mSkThreeMedalImage.setImageURI("res://vrn.yz.android_play/2131558631");
                                    break;
                                case 4:
                                    mSkFourMedalImage.setVisibility(View.VISIBLE);
                                    mSkFourMedalImage.setImageURI("res://vrn.yz.android_play/2131558631");
                                    break;
                            }
                        }
                    }
                    nedshow++;
                    medalHandler.postDelayed(this, 1000);
                } else if (nedshow == 3 && fourthMedal != null && fourthMedal.size() > 0) {
                    for (int k = 0; k < fourthMedal.size(); k++) {
                        if (fourthMedal.get(k).getPosition() <= connectedSize) {
                            switch (fourthMedal.get(k).getPosition()) {
                                case 1:
                                    mSkOneMedalImage.setVisibility(View.VISIBLE);
                                    mSkOneMedalImage.setImageURI("res://vrn.yz.android_play/2131558629");
                                    break;
                                case 2:
                                    mSkTwoMedalImage.setVisibility(View.VISIBLE);
                                    mSkTwoMedalImage.setImageURI("res://vrn.yz.android_play/2131558629");
                                    break;
                                case 3:
                                    mSkThreeMedalImage.setVisibility(View.VISIBLE);
                                    mSkThreeMedalImage.setImageURI("res://vrn.yz.android_play/2131558629");
                                    break;
                                case 4:
                                    mSkFourMedalImage.setVisibility(View.VISIBLE);
                                    mSkFourMedalImage.setImageURI("res://vrn.yz.android_play/2131558629");
                                    break;
                            }
                        }
                    }
                    nedshow++;
                    medalHandler.postDelayed(this, 1000);
                } else {
                    medalHandler.removeCallbacks(medalRunable);
                }
            }
        };
        // The first group appears immediately; the later ones follow at one-second steps.
        medalHandler.post(medalRunable);
        // The list always holds four entries, so this check always passes. After sorting, index 0
        // holds the highest total of any lane.
        if (quickKingDatas.size() > 0) {
            int score = quickKingDatas.get(0).getNumber();

            // The record key is "max_record_power_3", built from c_level. When the best total
            // beats the stored value, the screen shows a toast and saves the new value in the
            // cache and the record store.
            String c_level = "3";
            String index = "max_record_power_" + c_level;
            int maxPower = getMaxRecord(index);
            if (score > maxPower) {
                showToast(getString(R.string.congratulationsRecord));
                addCacheRecord(index, score);
                addRecord(index, "1", String.valueOf(score), "", "", c_level);
            }
        }
    }

    /**
     * Appends one hit to lane curPostion (0 to 3). It refreshes the lane's list, updates its total
     * and display, and when the lane reaches CurSelectedTimes it turns the score red and checks
     * whether the match is over.
     */
    private void addAndRefreshRecyclerView(String msg, int curPostion) {
        switch (curPostion) {
            case 0:
                mSkOneDatas.add(msg);
                mSkOneAdapter.notifyDataSetChanged();
                // Scrolling starts only after the fourth row, because the first three rows fit
                // without it.
                if (mSkOneDatas.size() > 3) {
                    mSkOneRecyclerView.smoothScrollToPosition(mSkOneDatas.size());
                }

                // msg is always built from an int in bleReceiveData, so parseInt gets a plain
                // integer string.
                FirstNumber += Integer.parseInt(msg);

                // With averages shown, the value is total divided by hits. For example, 100 over 3
                // hits displays 33.33.
                if (CurShow == 1) {
                    setShowTextSize(0, FirstNumber + "");
                } else {
                    if (mSkOneDatas.size() > 0) {
                        setShowTextSize(0, getaveragescore(mSkOneDatas.size(), FirstNumber) + "");
                    }
                }
                // Equality fires once, at the moment the lane fills, because bleReceiveData stops
                // adding when size reaches CurSelectedTimes.
                if (mSkOneDatas.size() == CurSelectedTimes) {
                    isallover(1);
                    mSkOneScore.setTextColor(getResources().getColor(R.color.colorRed));
                }
                break;
            case 1:
                mSkTwoDatas.add(msg);
                mSkTwoAdapter.notifyDataSetChanged();
                if (mSkTwoDatas.size() > 3) {
                    mSkTwoRecyclerView.smoothScrollToPosition(mSkTwoDatas.size());
                }

                SecondNumber += Integer.parseInt(msg);

                if (CurShow == 1) {
                    setShowTextSize(1, SecondNumber + "");
                } else {
                    if (mSkTwoDatas.size() > 0) {
                        setShowTextSize(1, getaveragescore(mSkTwoDatas.size(), SecondNumber) + "");
                    }
                }
                // Lane two follows lane one's logic but colours the score before it checks for the
                // end of the match.
                if (mSkTwoDatas.size() == CurSelectedTimes) {
                    mSkTwoScore.setTextColor(getResources().getColor(R.color.colorRed));
                    isallover(2);
                }

                break;
            case 2:
                mSkThreeDatas.add(msg);
                mSkThreeAdapter.notifyDataSetChanged();
                if (mSkThreeDatas.size() > 3) {
                    mSkThreeRecyclerView.smoothScrollToPosition(mSkThreeDatas.size());
                }

                ThirdNumber += Integer.parseInt(msg);

                if (CurShow == 1) {
                    setShowTextSize(2, ThirdNumber + "");
                } else {
                    if (mSkThreeDatas.size() > 0) {
                        setShowTextSize(2, getaveragescore(mSkThreeDatas.size(), ThirdNumber) + "");
                    }
                }
                if (mSkThreeDatas.size() == CurSelectedTimes) {
                    mSkThreeScore.setTextColor(getResources().getColor(R.color.colorRed));
                    isallover(3);
                }
                break;
            case 3:
                mSkFourDatas.add(msg);
                mSkFourAdapter.notifyDataSetChanged();
                if (mSkFourDatas.size() > 3) {
                    mSkFourRecyclerView.smoothScrollToPosition(mSkFourDatas.size());
                }

                FourthNumber += Integer.parseInt(msg);

                if (CurShow == 1) {
                    setShowTextSize(3, FourthNumber + "");
                } else {
                    if (mSkFourDatas.size() > 0) {
                        setShowTextSize(3, getaveragescore(mSkFourDatas.size(), FourthNumber) + "");
                    }
                }
                if (mSkFourDatas.size() == CurSelectedTimes) {
                    mSkFourScore.setTextColor(getResources().getColor(R.color.colorRed));
                    isallover(4);
                }

                break;
        }
    }

    /**
     * Divides as doubles and rounds half-up to two places. new BigDecimal(double) takes the exact
     * binary value. Example: a total of 1 over 8 hits is exactly 0.125 and becomes 0.13.
     */
    private double getaveragescore(double Tnumber, double power) {
        BigDecimal bigDecimal = new BigDecimal(power / Tnumber);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Chooses the panel animations for a device count: used panels slide in, unused ones slide
     * out, and moveRandomXinApi centers the rest. Its argument is the number of unused panels, so
     * 1 gives 3, 2 gives 2, 3 gives 1, and both 0 and 4 give 0.
     */
    private void setNeedShowBle(int needShowBtSize) {
        switch (needShowBtSize) {
            case 0:
            case 4:
                mSkOneViewRl.setAnimation(mShowAction);
                mSkOneViewRl.setVisibility(View.VISIBLE);
                mSkTwoViewRl.setAnimation(mShowAction);
                mSkTwoViewRl.setVisibility(View.VISIBLE);
                mSkThreeViewRl.setAnimation(mShowAction);
                mSkThreeViewRl.setVisibility(View.VISIBLE);
                mSkFourViewRl.setAnimation(mShowAction);
                mSkFourViewRl.startAnimation(mShowAction);
                mSkFourViewRl.setVisibility(View.VISIBLE);
                // With 0, moveRandomXinApi starts no slide, so four panels (or none connected)
                // stay in their layout places.
                moveRandomXinApi(0);
                break;
            case 1:
                mSkOneViewRl.setAnimation(mShowAction);
                mSkOneViewRl.startAnimation(mShowAction);
                mSkOneViewRl.setVisibility(View.VISIBLE);

                mSkTwoViewRl.setAnimation(mHiddenAction);
                mSkTwoViewRl.startAnimation(mHiddenAction);
                mSkThreeViewRl.setAnimation(mHiddenAction);
                mSkThreeViewRl.startAnimation(mHiddenAction);
                mSkFourViewRl.setAnimation(mHiddenAction);
                mSkFourViewRl.startAnimation(mHiddenAction);

                // One device: panels two to four slide out, and panel one is shifted 1.5 of its
                // widths toward the middle.
                moveRandomXinApi(3);
                break;
            case 2:
                mSkOneViewRl.setAnimation(mShowAction);
                mSkOneViewRl.startAnimation(mShowAction);
                mSkOneViewRl.setVisibility(View.VISIBLE);

                mSkTwoViewRl.setAnimation(mShowAction);
                mSkTwoViewRl.startAnimation(mShowAction);
                mSkTwoViewRl.setVisibility(View.VISIBLE);

                mSkThreeViewRl.setAnimation(mHiddenAction);
                mSkThreeViewRl.startAnimation(mHiddenAction);
                mSkFourViewRl.setAnimation(mHiddenAction);
                mSkFourViewRl.startAnimation(mHiddenAction);

                moveRandomXinApi(2);
                break;
            case 3:
                mSkOneViewRl.setAnimation(mShowAction);
                mSkOneViewRl.startAnimation(mShowAction);
                mSkOneViewRl.setVisibility(View.VISIBLE);
                mSkTwoViewRl.setAnimation(mShowAction);
                mSkTwoViewRl.startAnimation(mShowAction);
                mSkTwoViewRl.setVisibility(View.VISIBLE);
                mSkThreeViewRl.setAnimation(mShowAction);
                mSkThreeViewRl.startAnimation(mShowAction);
                mSkThreeViewRl.setVisibility(View.VISIBLE);

                mSkFourViewRl.setAnimation(mHiddenAction);
                mSkFourViewRl.startAnimation(mHiddenAction);
                moveRandomXinApi(1);
                break;
        }
    }

    /**
     * Undoes the setX and setY shifts that the end listeners in moveRandomXinApi applied, by
     * moving each shifted panel back to its layout left and top. It must run before initPlayNum,
     * because it switches on the old connectedSize.
     */
    private void clearAniApi() {
        int left = mSkOneViewRl.getLeft();
        int top = mSkOneViewRl.getTop();
        int lefttwo = mSkTwoViewRl.getLeft();
        int toptwo = mSkTwoViewRl.getTop();
        int leftthree = mSkThreeViewRl.getLeft();
        int topthree = mSkThreeViewRl.getTop();
        // Counts of 0 and 4 shift no panel, so there is nothing to undo.
        switch (connectedSize) {
            case 1:
                mSkOneViewRl.setX(left);
                mSkOneViewRl.setY(top);
                break;
            case 2:
                mSkOneViewRl.setX(left);
                mSkOneViewRl.setY(top);
                mSkTwoViewRl.setX(lefttwo);
                mSkTwoViewRl.setY(toptwo);
                break;
            case 3:
                mSkOneViewRl.setX(left);
                mSkOneViewRl.setY(top);
                mSkTwoViewRl.setX(lefttwo);
                mSkTwoViewRl.setY(toptwo);
                mSkThreeViewRl.setX(leftthree);
                mSkThreeViewRl.setY(topthree);
                break;
        }
    }

    /**
     * Builds horizontal slides of n/2, 3/4, 5/4 and 1/4 of a panel's own width. Without fillAfter
     * a panel snaps back when its slide ends, so each end listener clears the animation and moves
     * the panel with setX to its layout left plus the same fraction of its width.
     */
    private void moveRandomXinApi(final int n) {
        // Example: n = 3 with a 400 px panel gives toX 1.5, and the end listener then sets X to
        // left + 600.
        float toX = 1.0f * n / 2;
        mCenterHorizontalAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction.setDuration(600);

        float tox2 = 3 / 4f;
        TranslateAnimation mCenterHorizontalAction2;
        mCenterHorizontalAction2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox2,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction2.setDuration(600);

        float tox3 = 5 / 4f;
        TranslateAnimation mCenterHorizontalAction3;
        mCenterHorizontalAction3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox3,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction3.setDuration(600);

        float tox4 = 1 / 4f;
        TranslateAnimation mCenterHorizontalAction4;
        mCenterHorizontalAction4 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, tox4,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mCenterHorizontalAction4.setDuration(600);

        // This slide is n/2 of a width. It carries panel two when n is 1 (half a width) and panel
        // one when n is 3 (1.5 widths). Its end listener repeats that offset in integer pixels.
        mCenterHorizontalAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int lefttwo;
                int toptwo;
                int left;
                int top;
                switch (n) {
                    case 1:
                        lefttwo = mSkTwoViewRl.getLeft() + n * mSkTwoViewRl.getWidth() / 2;
                        toptwo = mSkTwoViewRl.getTop();
                        mSkTwoViewRl.clearAnimation();
                        mSkTwoViewRl.setX(lefttwo);
                        mSkTwoViewRl.setY(toptwo);
                        break;
                    case 3:
                        left = mSkOneViewRl.getLeft() + 3 * mSkOneViewRl.getWidth() / 2;
                        top = mSkOneViewRl.getTop();
                        mSkOneViewRl.clearAnimation();
                        mSkOneViewRl.setX(left);
                        mSkOneViewRl.setY(top);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The 3/4-width slide carries panel three when n is 1 and panel one when n is 2. Integer
        // division truncates; for example, a width of 401 gives an offset of 300.
        mCenterHorizontalAction2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int lefttwo;
                int toptwo;
                int left;
                int top;
                switch (n) {
                    case 1:
                        lefttwo = mSkThreeViewRl.getLeft() + 3 * mSkThreeViewRl.getWidth() / 4;
                        toptwo = mSkThreeViewRl.getTop();
                        mSkThreeViewRl.clearAnimation();
                        mSkThreeViewRl.setX(lefttwo);
                        mSkThreeViewRl.setY(toptwo);
                        break;
                    case 2:
                        left = mSkOneViewRl.getLeft() + 3 * mSkOneViewRl.getWidth() / 4;
                        top = mSkOneViewRl.getTop();
                        mSkOneViewRl.clearAnimation();
                        mSkOneViewRl.setX(left);
                        mSkOneViewRl.setY(top);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The 5/4-width slide is used only when n is 2, for panel two.
        mCenterHorizontalAction3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int lefttwo;
                int toptwo;
                switch (n) {
                    case 2:
                        lefttwo = mSkTwoViewRl.getLeft() + 5 * mSkTwoViewRl.getWidth() / 4;
                        toptwo = mSkTwoViewRl.getTop();
                        mSkTwoViewRl.clearAnimation();
                        mSkTwoViewRl.setX(lefttwo);
                        mSkTwoViewRl.setY(toptwo);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The 1/4-width slide is used only when n is 1, for panel one.
        mCenterHorizontalAction4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int leftOne;
                int topOne;
                switch (n) {
                    case 1:
                        leftOne = mSkOneViewRl.getLeft() + 1 * mSkOneViewRl.getWidth() / 4;
                        topOne = mSkOneViewRl.getTop();
                        mSkOneViewRl.clearAnimation();
                        mSkOneViewRl.setX(leftOne);
                        mSkOneViewRl.setY(topOne);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Panel assignments per case: n = 1 moves panels one to three by 1/4, 1/2 and 3/4; n = 2
        // moves panels one and two by 3/4 and 5/4; n = 3 moves panel one by 3/2.
        switch (n) {
            case 1:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction4);
                mSkTwoViewRl.setAnimation(mCenterHorizontalAction);
                mSkThreeViewRl.setAnimation(mCenterHorizontalAction2);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction4);
                mSkTwoViewRl.startAnimation(mCenterHorizontalAction);
                mSkThreeViewRl.startAnimation(mCenterHorizontalAction2);
                break;
            case 2:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction2);
                mSkTwoViewRl.setAnimation(mCenterHorizontalAction3);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction2);
                mSkTwoViewRl.startAnimation(mCenterHorizontalAction3);
                break;
            case 3:
                mSkOneViewRl.setAnimation(mCenterHorizontalAction);
                mSkOneViewRl.startAnimation(mCenterHorizontalAction);
                break;
        }
    }

    /**
     * The match finishes only when every connected lane holds exactly CurSelectedTimes hits in a
     * game; full lanes in test mode end nothing. With 0 connected devices or more than 4 no case
     * matches, and the match can only end by time.
     */
    private void isallover(int num) {
        boolean istofinish = false;
        switch (connectedSize) {
            case 1:
                if (mSkOneDatas.size() == CurSelectedTimes) {
                    istofinish = true;
                } else {
                    istofinish = false;
                }
                break;
            case 2:
                if (mSkOneDatas.size() == CurSelectedTimes && mSkTwoDatas.size() == CurSelectedTimes) {
                    istofinish = true;
                } else {
                    istofinish = false;
                }
                break;
            case 3:
                if (mSkOneDatas.size() == CurSelectedTimes && mSkTwoDatas.size() == CurSelectedTimes && mSkThreeDatas.size() == CurSelectedTimes) {
                    istofinish = true;
                } else {
                    istofinish = false;
                }
                break;
            case 4:
                if (mSkOneDatas.size() == CurSelectedTimes && mSkTwoDatas.size() == CurSelectedTimes && mSkThreeDatas.size() == CurSelectedTimes && mSkFourDatas.size() == CurSelectedTimes) {
                    istofinish = true;
                } else {
                    istofinish = false;
                }
                break;
        }
        if (istofinish && inTheGame) {
            gotoResultView();
        }
    }

    /**
     * Does the same cleanup as the Back button, then finishes without calling super.
     */
    @Override
    public void onBackPressed() {
        closeAll();
        finish();
    }

    /**
     * Pads the score with HTML non-breaking spaces so scores of different lengths take similar
     * room. Two characters get four spaces, three get three, four get two, five get one, and six
     * or more get none. One character becomes "0" plus the digit while the lane total is 0;
     * otherwise it gets five spaces. For example, "7" shows five spaces then 7, and "31.67" shows
     * one space.
     */
    private void setShowTextSize(int position, String newstring) {
        switch (position) {
            case 0:
                if (newstring.length() == 1 && FirstNumber == 0) {
                    // The "0" prefix turns a bare "0" into "00", matching the initial display.
                    mSkOneScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;0" + newstring));
                } else if (newstring.length() == 1 && FirstNumber != 0) {
                    mSkOneScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 2) {
                    mSkOneScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 3) {
                    mSkOneScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 4) {
                    mSkOneScore.setText(Html.fromHtml("&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 5) {
                    mSkOneScore.setText(Html.fromHtml("&nbsp;" + newstring));
                } else {
                    mSkOneScore.setText(Html.fromHtml("" + newstring));
                }
                break;
            // Same padding rule for lane two, using SecondNumber for the one-character case.
            case 1:
                if (newstring.length() == 1 && SecondNumber == 0) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;0" + newstring));
                } else if (newstring.length() == 1 && SecondNumber != 0) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 2) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 3) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 4) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 5) {
                    mSkTwoScore.setText(Html.fromHtml("&nbsp;" + newstring));
                } else {
                    mSkTwoScore.setText(Html.fromHtml("" + newstring));
                }
                break;
            // Same padding rule for lane three, using ThirdNumber.
            case 2:
                if (newstring.length() == 1 && ThirdNumber == 0) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;0" + newstring));
                } else if (newstring.length() == 1 && ThirdNumber != 0) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 2) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 3) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 4) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 5) {
                    mSkThreeScore.setText(Html.fromHtml("&nbsp;" + newstring));
                } else {
                    mSkThreeScore.setText(Html.fromHtml("" + newstring));
                }
                break;
            // Same padding rule for lane four, using FourthNumber.
            case 3:
                if (newstring.length() == 1 && FourthNumber == 0) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;0" + newstring));
                } else if (newstring.length() == 1 && FourthNumber != 0) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 2) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 3) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 4) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;&nbsp;" + newstring));
                } else if (newstring.length() == 5) {
                    mSkFourScore.setText(Html.fromHtml("&nbsp;" + newstring));
                } else {
                    mSkFourScore.setText(Html.fromHtml("" + newstring));
                }
                break;
        }
    }

    /**
     * Runs on the main thread, because it touches views. It finds the disconnected device by MAC
     * in the screen's copy, shows a toast with its name, and greys that lane's logo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // The loop bound comes from the screen's copy, so the index is the same lane index that
        // bleReceiveData uses.
        int clen = connectedAllBleDevices.size();
        for (int i = 0; i < clen; i++) {
            if (TextUtils.equals(event.getMac(), connectedAllBleDevices.get(i).getBleDevice().getMac())) {
                showToast(getString(R.string.devices) + connectedAllBleDevices.get(i).getDeviceName() + getString(R.string.disconnected));
                switch (i) {
                    case 0:
                        mSkOneLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        mSkOneLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 1:
                        mSkTwoLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        mSkTwoLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 2:
                        mSkThreeLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        mSkThreeLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                    case 3:
                        mSkFourLogo.setImageResource(R.drawable.ic_ble_mark_gray);
                        mSkFourLogo.setBackgroundResource(R.drawable.ble_container_gray);
                        break;
                }
                // FastBleUtils takes the device off the application-wide list. This screen's copy
                // keeps it in its lane, so the later lanes keep their devices.
            }
        }
    }

    /**
     * Runs on the main thread. It scores one hit for the lane whose device MAC matches the event,
     * in either game or test mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        // Between a finished match and the next Prepare both flags are false, and hits are
        // dropped.
        if (inTheGame || inTheTest) {
            // Called for every accepted event, before the MAC lookup, so it also runs when no lane
            // matches or the lane is already full.
            addHitTotalCountValue();
            int newpower = event.getNewpower();
            // A disconnected device stays in this screen's list, which keeps connectedSize entries.
            for (int i = 0; i < connectedSize && i < connectedAllBleDevices.size(); i++) {
                if (TextUtils.equals(connectedAllBleDevices.get(i).getBleDevice().getMac(), event.getMac())) {
                    // The lane is the device's index in the list taken by initPlayNum. Each lane
                    // stops accepting hits once it holds CurSelectedTimes entries.
                    switch (i) {
                        case 0:
                            if (mSkOneDatas.size() < CurSelectedTimes) {
                                addAndRefreshRecyclerView(newpower + "", 0);
                            }
                            break;
                        case 1:
                            if (mSkTwoDatas.size() < CurSelectedTimes) {
                                addAndRefreshRecyclerView(newpower + "", 1);
                            }
                            break;
                        case 2:
                            if (mSkThreeDatas.size() < CurSelectedTimes) {
                                addAndRefreshRecyclerView(newpower + "", 2);
                            }
                            break;
                        case 3:
                            if (mSkFourDatas.size() < CurSelectedTimes) {
                                addAndRefreshRecyclerView(newpower + "", 3);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unregisters from EventBus, releases the media, cancels the countdown, saves the title and
     * removes the medal runnable, so no callback touches this screen's views after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The title is saved only here, under the same key that initEdit reads.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mSkTitleet", mSkTitleet.getText().toString());
        editor.commit();

        stopMusic();
        releaseSoundPool();
        medalHandler.removeCallbacks(medalRunable);
    }

    /**
     * Ends the analytics page timing that onResume starts; both calls must use the same page name
     * to pair up.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("GAME_功夫赛");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_功夫赛");
        super.onResume();
    }
}
