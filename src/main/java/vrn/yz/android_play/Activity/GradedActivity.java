/*
 * Runs a timed or counted hitting session from BLE device data. Tapping play plays a countdown
 * clip; when the clip ends the page is reset and a java.util.Timer posts a message every 10 ms to
 * a main-thread Handler, which advances a hundredth-second counter and the clock text. Hits arrive
 * as EventBus BleReceiveData events, and only those from the first device in
 * BaseApplication.connectedAllBleDevices are listed, spoken and drawn on the speed board. A
 * session ends in time mode when the counter reaches targetCount, and in count mode when the hit
 * list reaches numSelected; both paths go through finishPlaying, which shows and speaks an average
 * and may store a record. The mode and amount come from two pickers whose indices are kept in
 * SharedPreferences, along with the title.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.BleUtils.BleManager;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Widget.SpeedBoardView;
import vrn.yz.android_play.adapter.GradedAdapter;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

/**
 * Acts as its own click and picker listener. The flags inTheGame and inTheTest decide whether BLE
 * hits are recorded. Test mode is on at start and after every reset, so hits are listed before a
 * session begins. After finishPlaying both flags are false, and hits are ignored until the prepare
 * button calls resetPage.
 */
public class GradedActivity extends BaseActivty implements View.OnClickListener, NumberPickerView.OnValueChangeListener {
    /**
     * connectedAllBleDevices : 蓝牙列表
     * bleMac : 蓝牙地址
     * connectSize ： 已经连接的蓝牙数量
     */
    private String bleMac;
    /**
     * Snapshot of the shared device list size, taken in initBleData; only its sign is used there.
     */
    private int connectSize;
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    private LinearLayout deviceLayout;
    private Context context;
    /**
     * mTts : 讯飞的语音初始化对象
     * totalScore ： 一共得了多少分
     * mDatas： RecyclerView的集合
     * isplaying ：是否开始了游戏(计时还是计数)
     * twoSelected ： 1为计时模式，2为计次模式
     * numSelected ： 选中的次数
     * timeSelected ：选中的时间
     * targetCount ： 选中的时间乘以100 计时结束时的计数值
     * yushu: 当前秒内的百分之一秒数
     * mediaPlayer:用来播放声音（三二一go）
     * mlTimerUnit: 计时器的时间间隔（毫秒）
     * inTheGame ：是否处于游戏开始计时计数状态中
     * inTheTest: 是否处于测试状态
     * expand： 蓝牙列表是否展开了
     * sharedPreferences ： 用来存储标题和时间的选择
     */
    private SpeechSynthesizer mTts;
    /**
     * Sum of newpower over the tracked device's hits since the last resetPage; it is the numerator
     * of the average power in count mode.
     */
    private int totalScore = 0;
    private List<String> mDatas = new ArrayList<>();
    private boolean isplaying = false;
    /**
     * These defaults are overwritten in onCreate by initTimePicker from the stored picker index.
     */
    private int timeSelected = 5;
    private int numSelected = 5;
    private int twoSelected = 1;
    /**
     * The Handler counts hundredths of a second, so a 5 s choice needs 5 * 100 = 500 ticks.
     */
    private int targetCount = 500;
    private int yushu = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed on every tick from mlCount; sec is only the seconds within the current minute,
     * and finishPlaying divides by it.
     */
    private int min = 0, sec = 0, totalSec = 0;
    /**
     * Number of 10 ms ticks handled since the last stopTimer, which sets it back to 0.
     */
    private long mlCount = 0;
    private Timer timer = null;
    private TimerTask task = null;
    private Message msg = null;
    /**
     * Used by schedule as both the first delay and the period, in milliseconds.
     */
    private long mlTimerUnit = 10;
    private boolean inTheGame = false, inTheTest = true;
    private boolean expand = true;
    private SharedPreferences sharedPreferences;
    /**
     * Stored index of twopicker: 0 gives twoSelected 1 (time mode), 1 gives 2 (count mode).
     */
    private int timeOrTime = 0;
    /**
     * Stored index of timepicker, 0..30; adding 1 gives the seconds or hit count.
     */
    private int chooseNum = 0;
    private Handler timeHandler;
    private static final String TAG = GradedActivity.class.getSimpleName();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gradeed);

        context = this;

        //设置声音播放器
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        // Runs after the countdown clip. resetPage comes first because it stops any running timer,
        // clears the list and sets test mode, and the flags are switched to game mode only after
        // it. The play button loses its listener here and gets it back only through resetPage.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPage();    //所有的页面数据都初始化
                inTheGame = true;
                inTheTest = false;
                isplaying = true;
                startTimer();
                mPlayAndPause.setAlpha(0.5f);
                mPlayAndPause.setOnClickListener(null);
            }
        });

        // Private store for the keys "title", "timeOrTime" and "chooseNum".
        sharedPreferences = getSharedPreferences("GradedActivity", Context.MODE_PRIVATE);

        // Paired with unregister in onDestroy; both subscriber methods run on the main thread.
        EventBus.getDefault().register(this);

        findViewById(R.id.iv_ble).setOnClickListener(this);
        iv_time = (ImageView) findViewById(R.id.iv_time);
        speedBoard = (SpeedBoardView) findViewById(R.id.view);
        mPlayAndPause = (ImageView) findViewById(R.id.mGradedPlayAndPaused);
        // The play button starts dimmed with no listener of its own, so it stays inert until
        // resetPage attaches one.
        mPlayAndPause.setAlpha(0.5f);

        mGradePrepare = (ImageView) findViewById(R.id.mGradedPrepare);
        mGradePrepare.setOnClickListener(this);

        mGradeBle = (ImageView) findViewById(R.id.mGradedBle);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        mBleLogo = (ImageView) findViewById(R.id.mGradedBleLogo);
        mBlePower = (SimpleDraweeView) findViewById(R.id.mGradedBlePower);
        mBleName = (TextView) findViewById(R.id.mGradedBleName);
        averageSpeed = (TextView) findViewById(R.id.mGradeAverageSpeed);
        totalTime = (TextView) findViewById(R.id.mGradeTime);
        timeTextView = (TextView) findViewById(R.id.mGradeTimeCount);

        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);

        title = (EditText) findViewById(R.id.mGradedTitleEt);
        // The title is restored from prefs, falling back to a string resource; onDestroy saves it
        // back.
        title.setText(sharedPreferences.getString("title", getString(R.string.gradedtitle)));

        //初始化讯飞的语音
        initTts();

        initRecyclerView();

        twopicker = (NumberPickerView) findViewById(R.id.twopicker);
        timepicker = (NumberPickerView) findViewById(R.id.timepicker);

        // Both picker setups must run after their views are found. initTwoPicker also writes to
        // iv_time and averageSpeed, which are looked up above.
        initTimePicker();
        initTwoPicker();

        mGradeBle.setOnClickListener(this);


        // Created here on the main thread, before startTimer can post any tick to it.
        initTimeHandler();

        deviceLayout = (LinearLayout) findViewById(R.id.mGradedBleLayout);
        deviceLayout.setOnClickListener(this);

        // Runs last because it styles deviceLayout, which is found just above.
        initBleData();
    }

    /**
     * 设置蓝牙的数据
     */
    public void initBleData() {
        // Takes the application's shared list rather than building a new one. Only the first entry
        // is shown and tracked.
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        connectSize = connectedAllBleDevices.size();

        mBleName.setVisibility(View.VISIBLE);
        deviceLayout.setBackgroundResource(R.drawable.ble_container_blue);
        mBleLogo.setImageResource(R.drawable.ic_ble_mark_blue);

        mBleLogo.setBackgroundResource(R.drawable.ble_container_blue);

        if (connectSize > 0) {
            initPower(mBlePower, connectedAllBleDevices.get(0).getPower());
            mBleName.setText(connectedAllBleDevices.get(0).getDeviceName());
            // This MAC filters both hit events and disconnect events. When the list is empty the
            // else branch leaves bleMac unchanged.
            bleMac = connectedAllBleDevices.get(0).getBleDevice().getMac();
        } else {
            // Resource id 0 clears the battery image.
            mBlePower.setImageResource(0);
            mBleName.setVisibility(View.VISIBLE);
            mBleName.setText("");
        }
    }

    /**
     * 改变指定imageview的显示
     *
     * @param imageView
     * @param power     0-5对应不同的电量图片
     */
    private void initPower(ImageView imageView, int power) {
        imageView.setVisibility(View.VISIBLE);
        // Levels 0 and 1 share the lowest image. Any value outside 0..5 leaves the previous image
        // while still making the view visible.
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
            default:
                break;
        }
    }

    /**
     * 设置handle 用来更新主线程中的UI数据
     */
    private void initTimeHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // main thread via onCreate, so the UI updates below are safe to make there.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Each message is one 10 ms tick. For example, mlCount 6507 gives totalSec
                        // 65, yushu 7, min 1 and sec 5, shown as "01:05:07".
                        mlCount++;  //计数单位为0.01s
                        totalSec = 0;
                        totalSec = (int) (mlCount / 100);
                        yushu = (int) (mlCount % 100);
                        min = totalSec / 60;
                        sec = totalSec % 60;
                        String fen = String.valueOf(min);
                        if (fen.length() < 2) {
                            fen = "0" + fen;
                        }
                        String miao = String.valueOf(sec);
                        if (miao.length() < 2) {
                            miao = "0" + miao;
                        }
                        String hMiao = String.valueOf(yushu);
                        if (hMiao.length() < 2) {
                            hMiao = "0" + hMiao;
                        }
                        timeTextView.setText(fen + ":" + miao + ":" + hMiao);
                        totalTime.setText(getResources().getString(R.string.total_time) + fen + ":" + miao + ":" + hMiao);
                        //考级是时间的话 就到达该秒数时结束 --- 如果是以次数的话 在endTimeNumber里结束
                        if (twoSelected == 1 && timeSelected < 31) {
                            // Exact equality works because mlCount starts at 0 and rises by
                            // exactly one per message.
                            if (mlCount == targetCount) {
                                // stopTimer zeroes mlCount but leaves sec, totalSec and the clock
                                // text alone, so finishPlaying can still read them.
                                stopTimer();
                                isplaying = false;
                                finishPlaying();
                            }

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
     * 停止计时器
     */
    private void stopTimer() {
        if (timer != null) {
            // The task is cancelled and set to null so the next startTimer builds a fresh one. A
            // TimerTask cannot be scheduled again once cancelled.
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge();
            timer = null;
            // Drops ticks already queued, so none of them can advance mlCount after the reset.
            timeHandler.removeMessages(msg.what);
        }
        // Runs even when no timer exists, so every resetPage starts the count from zero.
        mlCount = 0;
    }

    /**
     * 重设TextView到0
     */
    private void resetTimer() {
        timeTextView.setText("00:00:00");
    }


    /**
     * 设置好定时器后 开始发送数据到开始计时计数的方法
     */
    private void startTimer() {
        // The null check stops a second timer from being started while one runs.
        if (timer == null) {
            if (task == null) {
                task = new TimerTask() {

                    @Override
                    public void run() {
                        // Message.obtain takes a new message from the pool for each tick, so each
                        // queued tick is a separate object.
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
            // A daemon timer thread does not keep the process alive on its own.
            timer = new Timer(true);
            // Fixed-delay scheduling: the first tick comes after 10 ms, then about every 10 ms
            // after that.
            timer.schedule(task, mlTimerUnit, mlTimerUnit); //0.01秒一个单位
        }
    }

    /**
     * 完成游戏流程的方法
     */
    private void finishPlaying() {

        inTheGame = false;

        mGradePrepare.setAlpha(1f);
        mPlayAndPause.setAlpha(0.5f);
        mGradePrepare.setOnClickListener(this);
        // Elapsed time here is sec, the seconds within the current minute. For example, 25 hits in
        // 5 s gives an average of 5.0.
        long seconds = sec;
        int number = mDatas.size();

        if (twoSelected == 1) {
            // An average speed of 0 is shown but not spoken; getaveragespeed returns 0 whenever
            // sec is 0.
            double speed = getaveragespeed(number, seconds);
            averageSpeed.setText(getResources().getString(R.string.average_speed) + speed);
            if (speed != 0) {
                tTsEveryTime(getResources().getString(R.string.average_everyseconds) + speed +
                        getResources().getString(R.string.average_times));
            }
        } else {
            // Here number is at least 1, because count mode only reaches this point when the list
            // size equals numSelected.
            double power = getaveragePower(number, totalScore);
            averageSpeed.setText(getResources().getString(R.string.average_power) + power);
            if (power != 0) {
                tTsEveryTime(getResources().getString(R.string.average_power2)
                        + power);
            }
        }

        totalTime.setText(getResources().getString(R.string.total_time) + timeTextView.getText().toString());

        // In count mode the chosen hit count is the score. It is compared with the stored best
        // under a key built from the elapsed seconds, which stopTimer leaves in totalSec, and the
        // level.
        if (twoSelected != 1) {
            int score = numSelected;
            String c_time = getTimeForRecord(totalSec);
            String c_limit = getLevelForRecord(100);
            String index = "max_record_speed_" + c_time + "_" + c_limit;

            // The record is replaced only when the new score is strictly greater than the stored
            // one.
            int maxScore = getMaxRecord(index);

            if (score > maxScore) {
                showToast(getString(R.string.congratulationsRecord));
                addCacheRecord(index, score);
                addRecord(index, "2", String.valueOf(score), c_time, c_limit, "");
            }
        }

    }

    /**
     * 平均力量，四舍五入保留两位小数
     *
     * @param number
     * @param totalpower
     * @return
     */
    private double getaveragePower(double number, double totalpower) {
        // Callers pass number > 0. For example, 7 hits totalling 1000 give 142.857..., rounded
        // half up to 142.86.
        BigDecimal b = new BigDecimal(totalpower / number);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    /**
     * 平均速度，四舍五入保留两位小数
     *
     * @param number
     * @param time
     * @return
     */
    private double getaveragespeed(double number, double time) {
        // Zero seconds returns 0 instead of dividing. For example, 23 hits in 7 s give 3.2857...,
        // rounded to 3.29.
        if (time == 0) {
            return 0;
        }
        BigDecimal b = new BigDecimal(number / time);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 次数和结束游戏
     * twoSelected为次数  numSelected 为固定次数的选择  达到选择的次数时结束游戏
     */
    private void endTimeNumber() {
        // Called after each tracked hit has been added, so the list size already counts that hit.
        // The session ends once the size equals numSelected. The value 31, from picker index 30,
        // never ends it here.
        if (inTheGame && twoSelected == 2 && numSelected > 0) {
            if (numSelected != 31) {
                if (mDatas.size() == numSelected) {
                    isplaying = false;
                    stopTimer();
                    finishPlaying();
                }
            }
        }
    }

    /**
     * 初始化讯飞播放器和音频设置
     */
    private void initTts() {
        SpeechUtility.createUtility(context.getApplicationContext(), "appid="
                + "YOUR_APP_ID");
        // The synthesizer is returned before onInit reports its result, and the parameters below
        // are set on it right away.
        mTts = SpeechSynthesizer.createSynthesizer(context.getApplicationContext(), new InitListener() {
            @Override
            public void onInit(int code) {
                LogUtil.e(TAG, "tts code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    LogUtil.e(TAG, " tts 初始化失败,错误码：" + code);
                }
            }
        });
        // The language constant picks the voice name and speaking speed. Volume and engine type
        // are the same for both languages.
        if (BleConstant.Language == 1) {
            mTts.setParameter("voice_name", "catherine");
            mTts.setParameter("speed", "70");
        } else {
            mTts.setParameter("voice_name", "xiaoyan");
            mTts.setParameter("speed", "90");
        }
        mTts.setParameter("volume", "150");
        mTts.setParameter("engine_type", "cloud");

    }

    /**
     * 讯飞播报方法
     *
     * @param msg
     */
    private void tTsEveryTime(String msg) {
        // The null check skips speech if the synthesizer was never created.
        if (mTts != null) {
            mTts.startSpeaking(msg, mSynListener);
        }
    }

    /**
     * Only logs progress; completion and errors are not acted on.
     */
    private SynthesizerListener mSynListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {
            LogUtil.e(TAG, "onSpeakBegin");
        }


        @Override
        public void onSpeakPaused() {
            LogUtil.e(TAG, "onSpeakPaused");
        }

        @Override
        public void onSpeakResumed() {
        }


        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            LogUtil.e(TAG, "onBufferProgress" + percent);
        }


        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            LogUtil.e(TAG, "onSpeakProgress" + percent);
        }

        @Override
        public void onCompleted(SpeechError error) {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * 停止讯飞播放
     */
    private void stopTtS() {

        if (mTts != null) {
            // The synthesizer is stopped and then destroyed, and the listener reference is cleared
            // afterwards.
            mTts.stopSpeaking();
            mTts.destroy();
            mSynListener = null;
        }
    }


    private void initTwoPicker() {
        // The default index 0 selects time mode. The average label shows a value only when hits
        // already exist, and in count mode only when totalScore is positive.
        timeOrTime = sharedPreferences.getInt("timeOrTime", 0);
        twoSelected = timeOrTime + 1;
        if (timeOrTime == 1) {
            iv_time.setImageResource(R.drawable.cishu);
            if (totalScore > 0 && mDatas != null && mDatas.size() > 0) {
                averageSpeed.setText(getResources().getString(R.string.average_power) +
                        getaveragePower(mDatas.size(), totalScore));
            } else {
                averageSpeed.setText(getResources().getString(R.string.average_power));
            }
        } else {
            iv_time.setImageResource(R.drawable.icon_time);
            if (twoSelected == 1 && mDatas != null && mDatas.size() > 0) {
                averageSpeed.setText(getResources().getString(R.string.average_speed
                ) + getaveragespeed(mDatas.size(), sec));
            } else {
                averageSpeed.setText(getResources().getString(R.string.average_speed));
            }

        }
        // Two entries from the array, indices 0..1, matching timeOrTime.
        twopicker.setDisplayedValues(getResources().getStringArray(R.array.graded_choose));
        twopicker.setMaxValue(1);
        twopicker.setMinValue(0);
        twopicker.setValue(timeOrTime);
        twopicker.setOnValueChangedListener(this);
    }

    private void initTimePicker() {
        // The default index 4 gives 5 seconds or 5 hits, and targetCount 500.
        chooseNum = sharedPreferences.getInt("chooseNum", 4);

        timeSelected = chooseNum + 1;
        numSelected = chooseNum + 1;
        targetCount = (timeSelected) * 100;

        // Indices 0..30 cover values 1..31.
        timepicker.setDisplayedValues(getResources().getStringArray(R.array.graded_time_number));
        timepicker.setMaxValue(30);
        timepicker.setMinValue(0);
        timepicker.setValue(chooseNum);
        timepicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.timepicker:
                LogUtil.i(TAG, "===olddiff====" + oldVal + "===newdiff==" + newVal);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit writes synchronously, so the choice survives even if the activity is
                // destroyed right away.
                editor.putInt("chooseNum", newVal);
                editor.commit();
                timeSelected = newVal + 1;
                numSelected = newVal + 1;
                // At index 30 targetCount keeps its old value, because the Handler does not check
                // it in that case.
                if (timeSelected < 31) {
                    targetCount = (newVal + 1) * 100;
                }
                break;
            case R.id.twopicker:
                LogUtil.i(TAG, "===oldtime====" + oldVal + "===newtime==" + newVal);
                SharedPreferences.Editor timeOrTimeEditor = sharedPreferences.edit();
                timeOrTimeEditor.putInt("timeOrTime", newVal);
                timeOrTimeEditor.commit();
                // The mode switches immediately, even mid-session, and both the Handler and
                // finishPlaying read twoSelected.
                twoSelected = newVal + 1;
                if (twoSelected == 2) {
                    iv_time.setImageResource(R.drawable.cishu);
                    if (totalScore > 0 && mDatas != null && mDatas.size() > 0) {
                        averageSpeed.setText(getResources().getString(R.string.average_power) +
                                getaveragePower(mDatas.size(), totalScore));
                    } else {
                        averageSpeed.setText(getResources().getString(R.string.average_power));
                    }
                } else {
                    iv_time.setImageResource(R.drawable.icon_time);
                    if (twoSelected == 1 && mDatas != null && mDatas.size() > 0) {
                        averageSpeed.setText(getResources().getString(R.string.average_speed
                        ) + getaveragespeed(mDatas.size(), sec));
                    } else {
                        averageSpeed.setText(getResources().getString(R.string.average_speed));
                    }

                }
                break;
            default:
                break;
        }
    }

    GradedAdapter mAdapter;

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(GradedActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // mDatas is passed to the adapter here; it is the list whose size serves as the hit count
        // for averages and the count-mode end.
        mAdapter = new GradedAdapter(R.layout.grade_item, mDatas);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void addAndRefreshRecyclerView(String msg) {
        mAdapter.addData(msg);
        // Scrolls to the newest hit after it is added.
        if (mDatas.size() > 0) {
            mRecyclerView.smoothScrollToPosition(mDatas.size() - 1);
        }
    }

    private void clearAndRefresh() {
        mDatas.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void resetPage() {
        // Returns to test mode so hits are listed again. stopTimer runs before resetTimer so that
        // no pending tick rewrites the clock after it is zeroed.
        totalScore = 0;

        inTheGame = false;
        inTheTest = true;

        stopTimer();
        resetTimer();

        totalTime.setText(getResources().getString(R.string.total_time));
        if (twoSelected == 1) {
            averageSpeed.setText(getResources().getString(R.string.average_speed));
        } else {
            averageSpeed.setText(getResources().getString(R.string.average_power));
        }
        // The speed board is drawn at zero on the same 0..400 scale used for hits.
        speedBoard.setCount("0", 0, 400);

        mDatas.clear();
        mAdapter.notifyDataSetChanged();

        mPlayAndPause.setAlpha(1f);
        // The play button is enabled only here.
        mPlayAndPause.setOnClickListener(this);
    }


    /**
     * RecyclerView
     */
    RecyclerView mRecyclerView;
    //title
    EditText title;
    /**
     * 计时、平均值和总时间的显示
     */
    TextView timeTextView, averageSpeed, totalTime;
    /**
     * 速度表
     */
    SpeedBoardView speedBoard;
    ImageView mGradePrepare, mBleLogo, mGradeBle, back;
    ImageView mPlayAndPause;
    /**
     * twopicker 选择计时还是计次  timepicker 选择时间或次数
     */
    NumberPickerView twopicker, timepicker;
    SimpleDraweeView mBlePower;

    TextView mBleName;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.iv_ble:
                // The device list is blocked during a session. The 1001 result is handled in
                // onActivityResult.
                if (inTheGame) {
                    showToast(getString(R.string.banDevices));
                } else {
                    startActivityForResult(new Intent(this, BleListActivity.class), 1001);
                }
                break;
            case R.id.mGradedBleLayout:
                // changeBle reads the current expand value before it is flipped; true collapses
                // the name and battery and removes the background.
                changeBle(mBleName, mBlePower, deviceLayout, expand);
                expand = !expand;
                break;
            case R.id.mGradedPlayAndPaused:
                //开始游戏播放语音声音
                mediaPlayer.start();

                //友盟事件
                HashMap<String, String> map = new HashMap<>();
                // Analytics parameters: the user id, the game label and the number of connected
                // devices.
                map.put("uid", getLocalUserId());
                map.put("game", "GAME_考级");
                map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                MobclickAgent.onEvent(this, "game_start_parms", map);
                break;

            //重置页面
            case R.id.mGradedPrepare:

                // This is the only path in the shown code that re-enables play after a session
                // ends.
                resetPage();

                break;
            default:
                break;
        }
    }

    private ImageView iv_time;

    public void changeBle(TextView tv_name, ImageView iv_power, LinearLayout ll_container, boolean expand) {
        // Visibility is toggled on the given views only; this does not change which device is
        // tracked.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // Reloads the tracked device only when the list screen returns OK.
                    initBleData();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Saves the edited title for the next onCreate.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("title", title.getText().toString());
        editor.commit();

        stopTtS();

        // The timer is stopped only while a session is playing, which is when isplaying is true.
        if (isplaying) {
            isplaying = false;
            stopTimer();
            resetTimer();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Calls BleManager.clearMap as the last step of destroy.
        clearMap();
    }

    /**
     * 清除存储数据的map
     */
    private void clearMap() {
        BleManager.clearMap();
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Only a disconnect of the tracked MAC greys out the logo; initBleData restores the blue
        // style.
        if (TextUtils.equals(event.getMac(), bleMac)) {
            mBleLogo.setImageResource(R.drawable.ic_ble_mark_gray);
            mBleLogo.setBackgroundResource(R.drawable.ble_container_gray);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        //处于游戏或测试状态 且蓝牙数据为对应蓝牙地址时 录数据
        if (inTheGame || inTheTest) {
            // This runs for every device's event, before the MAC filter.
            addHitTotalCountValue(); //添加测试总次数
            if (TextUtils.equals(bleMac, event.getMac())) {
                int newpower = event.getNewpower();
                totalScore += newpower;

                addAndRefreshRecyclerView(String.valueOf(newpower));
                tTsEveryTime(String.valueOf(newpower)); //讯飞播报文字

                // Values above 400 are drawn at the scale's maximum but still labelled with their
                // real number.
                if (newpower > 400) {
                    speedBoard.setCount(String.valueOf(newpower), 400, 400);
                } else {
                    speedBoard.setCount(String.valueOf(newpower), newpower, 400);
                }
                // Checked after the list add so that count mode can end on this hit.
                endTimeNumber();

                //计时模式下记录最大力量
                if (twoSelected == 1) {
                    // In time mode each tracked hit is compared with the stored best under the key
                    // "max_record_power_3".
                    String MODEL = "max_record_power_";
                    String c_level = "3";
                    String index = MODEL + c_level;
                    int maxPower = getMaxRecord(index);
                    if (newpower > maxPower) {
                        showToast(getString(R.string.congratulationsRecord));
                        addCacheRecord(index, newpower);
                        addRecord(index, "1", String.valueOf(newpower), "", "", c_level);
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
        // Paired with onPageStart in onResume for page-time analytics.
        MobclickAgent.onPageEnd("GAME_考级");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_考级");
        super.onResume();
    }


}
