/*
 * Runs a monster-hitting game screen driven by the first connected Bluetooth device: the progress
 * bar is the monster's health, which a timer slowly refills while each strong enough hit lowers
 * it. Device readings and disconnects arrive as EventBus events on the main thread, and hits are
 * counted only from the device whose MAC was stored by initBleData. The begin button plays a
 * ready-go clip, and that clip's completion starts the background music and the refill timer. Each
 * progress change goes through updateProgress, which also moves the number label, plays sounds at
 * set bands and swaps the monster image.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.Commons;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

public class DGWActivity extends BaseActivty implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView tv_progress;
    private GifImageView gifImageView;
    private GifDrawable gif0, gif4;
    private MediaPlayer mediaPlayerReadyGo, mediaPlayerBg;
    private SoundPool soundPool;
    private int sound_beat, sound_success, sound_disconnect;
    private int sound_hurt1, sound_hurt2, sound_hurt3;
    private SharedPreUtils sharedPreUtils;

    public static void start(Context context) {
        Intent starter = new Intent(context, DGWActivity.class);
        context.startActivity(starter);
    }

    /**
     * Both flags together decide whether hits count; starting in the test state lets hits lower
     * the bar before any game is started, though nothing refills it then.
     */
    private boolean inTheGame = false;
    private boolean inTheTest = true;
    private ImageView iv_begin, iv_ble_logo, iv_ble_power;
    private LinearLayout ll_ble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dgw);
        EventBus.getDefault().register(this);

        sharedPreUtils = new SharedPreUtils(this);
        // The saved picker position is read before the views are built so initDiffPicker can
        // select it; the hit threshold is ten times that position.
        diffPosition = sharedPreUtils.getInteger("dgw_diffPosition", 0);
        currentDiff = diffPosition * 10;

        mediaPlayerReadyGo = MediaPlayer.create(this, R.raw.readygo);
        // A game starts only when this clip ends, not when the begin button is tapped.
        mediaPlayerReadyGo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayerBg.start();
                startGame();
            }
        });
        mediaPlayerBg = MediaPlayer.create(this, R.raw.dgw_bg);
        // The first play of the music ends here and is restarted with looping on, so later runs
        // repeat on their own.
        mediaPlayerBg.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayerBg.start();
                mediaPlayerBg.setLooping(true);
            }
        });

        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
        sound_disconnect = soundPool.load(this, R.raw.bluetoothdis, 1);
        sound_success = soundPool.load(this, R.raw.dgw_success, 1);
        sound_beat = soundPool.load(this, R.raw.dgw_beat, 1);
        sound_hurt1 = soundPool.load(this, R.raw.dgw_hurt1, 1);
        sound_hurt2 = soundPool.load(this, R.raw.dgw_hurt2, 1);
        sound_hurt3 = soundPool.load(this, R.raw.dgw_hurt3, 1);

        initViews();
        initGif();
        initBleData();

    }

    private void initViews() {
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        gifImageView = (GifImageView) findViewById(R.id.gifImageView);
        iv_begin = (ImageView) findViewById(R.id.iv_begin);
        // The begin button starts dimmed and unclickable; only clearPage enables it.
        iv_begin.setAlpha(0.5f);
        iv_begin.setOnClickListener(null);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_ble).setOnClickListener(this);
        findViewById(R.id.iv_help).setOnClickListener(this);

        iv_ble_logo = (ImageView) findViewById(R.id.iv_ble_logo);
        tv_ble_name = (TextView) findViewById(R.id.tv_ble_name);
        iv_ble_power = (ImageView) findViewById(R.id.iv_ble_power);
        ll_ble = (LinearLayout) findViewById(R.id.ll_ble);
        ll_ble.setOnClickListener(this);
        initDiffPicker();

    }

    private void initDiffPicker() {
        NumberPickerView diffpicker = (NumberPickerView) findViewById(R.id.diffpicker);
        currentDiff = diffPosition * 10;
        diffpicker.setDisplayedValues(getResources().getStringArray(R.array.quickking_difficult));
        // Forty positions (0 to 39) give thresholds 0 to 390; for example, position 5 gives 50, so
        // a reading of 51 counts as a hit and 50 does not.
        diffpicker.setMaxValue(39);
        diffpicker.setMinValue(0);
        diffpicker.setValue(diffPosition);
        diffpicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                diffPosition = newVal;
                currentDiff = diffPosition * 10;
                // Each change is saved at once, so the next visit to this screen reopens at the
                // same difficulty.
                sharedPreUtils.setInteger("dgw_diffPosition", diffPosition);
            }
        });
    }

    // 初始化选中的设备
    public void initBleData() {
        tv_ble_name.setVisibility(View.VISIBLE);
        ll_ble.setVisibility(View.VISIBLE);
        ll_ble.setBackgroundResource(R.drawable.ble_container_blue);
        iv_ble_logo.setImageResource(R.drawable.ic_ble_mark_blue);
        iv_ble_logo.setBackgroundResource(R.drawable.ble_container_blue);

        // Only the first device in the shared list is shown and tracked, and its MAC is what the
        // BLE event handlers compare against.
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        connectSize = connectedAllBleDevices.size();
        if (connectSize > 0) {
            initPower(iv_ble_power, connectedAllBleDevices.get(0).getPower());
            tv_ble_name.setText(connectedAllBleDevices.get(0).getDeviceName());
            bleMac = connectedAllBleDevices.get(0).getBleDevice().getMac();
        } else {
            // With no device, the battery icon and name are blanked, and bleMac keeps any value it
            // already had.
            iv_ble_power.setImageResource(0);
            tv_ble_name.setText("");
        }
    }

    /**
     * Levels 0 and 1 share the one-bar icon; any value outside 0 to 5 makes the view visible but
     * leaves its previous image.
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
            default:
                break;
        }
    }

    private Message msg;

    /**
     * Created on the main thread, so each timer tick's message is handled there and the bar grows
     * by one unit; at one tick per 50 ms that is 20 units, or 2 shown points, per second.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int oldProgress = progressBar.getProgress();
            updateProgress(oldProgress + 1);
        }
    };
    private TimerTask task;
    private Timer timer;

    /**
     * Clears the pending task, the timer and any queued tick messages, so startTimer can later
     * build a fresh timer and task.
     */
    private void stopTimer() {
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel(); //将原任务从队列中移除
            timer.purge();
            timer = null;
            handler.removeMessages(msg.what);
        }
    }

    private void startTimer() {
        // A Timer cannot be rescheduled after cancel, so a new one is made each start; the null
        // check keeps a second start from adding another timer.
        if (timer == null) {
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        if (msg == null) {
                            msg = new Message();
                        } else {
                            msg = Message.obtain();
                        }
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                };
            }

            // A daemon timer, so it does not keep the process alive; the first tick fires at once,
            // then every 50 ms.
            timer = new Timer(true);
            timer.schedule(task, 0, 50);
        }
    }

    private void initGif() {
        try {
            // Only the full-health and near-death images are kept as GifDrawables; the middle
            // stages are set from resources in updateProgress.
            gif0 = new GifDrawable(getResources(), R.drawable.dgw0);
            gif0.start();
            gif0.setLoopCount(0);
            gifImageView.setImageDrawable(gif0);

            gif4 = new GifDrawable(getResources(), R.drawable.dgw4);
            gif4.start();
            gif4.setLoopCount(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last image stage set (0 to 5) so the drawable is replaced only when the band
     * changes, not on every tick; -1 forces the first call to set one.
     */
    private int status = -1;

    public synchronized void updateProgress(int newProgress) {
        // Sounds key on the shown value, so each plays on every call whose raw value lies in its
        // band of ten, e.g. hurt1 for 800 to 809 and success for 0 to 9.
        int showProgress = newProgress / 10;
        switch (showProgress) {
            case 0:
                soundPool.play(sound_success, 1, 1, 0, 0, 1);
                break;
            case 80:
                soundPool.play(sound_hurt1, 1, 1, 0, 0, 1);
                break;
            case 40:
                soundPool.play(sound_hurt2, 1, 1, 0, 0, 1);
                break;
            case 20:
                soundPool.play(sound_hurt3, 1, 1, 0, 0, 1);
                break;
        }
        tv_progress.setText(String.valueOf(newProgress / 10));
        float width = progressBar.getWidth();
        float border = Commons.dp2px(this, 4);
        // Places the label so it sits at offset 0 at full progress and slides left as progress
        // falls; for example, width 404 px, border 4 px and max 1000 give 0.4 px per unit, so
        // progress 500 moves it to 200 - 400 = -200.
        float minP = (width - border) / progressBar.getMax();
        currentTVPosition = newProgress * minP - (width - border);
        tv_progress.setTranslationX(currentTVPosition);
        progressBar.setProgress(newProgress);
        // Bands run from full to empty: 800-1000 full-health image, then 600, 400 and 200 steps,
        // 1-199 the near-death image, and exactly 0 the defeated one.
        if (newProgress >= 800 && newProgress <= 1000) {
            if (status != 0) {
                gifImageView.setImageDrawable(gif0);
                status = 0;
            }
        } else if (newProgress >= 600 && newProgress < 800) {
            if (status != 1) {
                gifImageView.setImageResource(R.drawable.dgw1);
                status = 1;
            }
        } else if (newProgress >= 400 && newProgress < 600) {
            if (status != 2) {
                gifImageView.setImageResource(R.drawable.dgw2);
                status = 2;
            }
        } else if (newProgress >= 200 && newProgress < 400) {
            if (status != 3) {
                gifImageView.setImageResource(R.drawable.dgw3);
                status = 3;
            }
        } else if (newProgress > 0 && newProgress < 200) {
            if (status != 4) {
                gifImageView.setImageDrawable(gif4);
                status = 4;
            }
        } else if (newProgress == 0) {
            if (status != 5) {
                gifImageView.setImageResource(R.drawable.dgw5);
                status = 5;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10001 is the one used when opening the device list, so returning from it
        // reloads the tracked device.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            initBleData();
        }
    }

    /**
     * 重置页面，回到测试状态
     */
    private void clearPage() {
        if (mediaPlayerBg.isPlaying()) {
            mediaPlayerBg.pause();
        }
        inTheGame = false;
        inTheTest = true;
        iv_begin.setAlpha(1.0f);
        iv_begin.setOnClickListener(this);
        updateProgress(1000);
        stopTimer();
    }

    /**
     * 开始游戏
     */
    private void startGame() {
        inTheTest = false;
        inTheGame = true;
        iv_begin.setAlpha(0.5f);
        iv_begin.setOnClickListener(null);
        updateProgress(1000);
        startTimer();
    }

    /**
     * Both flags end false, so further hits are ignored until clearPage returns to the test state.
     */
    private void gameOver() {
        if (mediaPlayerBg.isPlaying()) {
            mediaPlayerBg.pause();
        }
        stopTimer();
        inTheTest = false;
        inTheGame = false;
        tv_progress.setText(String.valueOf(100));
        tv_progress.setTranslationX(0);
    }

    private int currentDiff = 0;
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    private TextView tv_ble_name;
    private int connectSize;
    private String bleMac;
    private boolean expand = true;
    private int diffPosition = 0;
    private float currentTVPosition = 0;

    /**
     * A disconnect of the tracked device plays an alert and grays out the logo; the game state and
     * timer are left running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        if (TextUtils.equals(event.getMac(), bleMac)) {
            soundPool.play(sound_disconnect, 1, 1, 0, 0, 1);
            iv_ble_logo.setImageResource(R.drawable.ic_ble_mark_gray);
            iv_ble_logo.setBackgroundResource(R.drawable.ble_container_gray);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        // Hits count only in the test or game state, only from the tracked MAC, and only while
        // progress is above 0.
        if (inTheGame || inTheTest) {
            if (TextUtils.equals(event.getMac(), bleMac)) {
                int currentProgress = progressBar.getProgress();
                if (currentProgress > 0)
                    if (event.getNewpower() > currentDiff) {
                        soundPool.play(sound_beat, 1, 1, 0, 0, 1);
                        // Each hit removes 10 units, one shown point; for example, 15 goes to 5,
                        // while 10 or less goes to 0 and ends the game.
                        int newProgress = currentProgress - 10;
                        if (newProgress <= 0) {
                            newProgress = 0;
                            // 游戏结束，初始化各状态
                            gameOver();
                        }
                        // This runs after gameOver, so the label ends at 0 and in its leftmost
                        // position rather than what gameOver wrote.
                        updateProgress(newProgress);
                    }
            }
        }
    }

    /**
     * The flag given is the state before the tap: true hides the name and battery and drops the
     * background, false shows them again.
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The timer is stopped first so no tick reaches the handler after the views and sounds are
        // released.
        stopTimer();
        if (soundPool != null)
            soundPool.release();
        if (mediaPlayerReadyGo != null) {
            mediaPlayerReadyGo.release();
        }
        if (mediaPlayerBg != null) {
            mediaPlayerBg.release();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                stopTimer();
                finish();
                break;
            case R.id.iv_help:
                HelpActivity.start(this);
                break;
            case R.id.iv_ble:
                if (inTheGame) {
                    showToast("比赛进行中，禁止更换设备！");
                    return;
                }
                // Device changes are blocked only while a game runs; the result returns through
                // onActivityResult with code 10001.
                startActivityForResult(new Intent(this, BleListActivity.class), 10001);
                break;
            case R.id.ll_ble:
                changeBle(tv_ble_name, iv_ble_power, ll_ble, expand);
                // Flipped after the call, so with the starting value true the first tap collapses
                // the panel and the next expands it.
                expand = !expand;
                break;
            case R.id.iv_begin:
                // Only the clip starts here; its completion listener calls startGame.
                mediaPlayerReadyGo.start();
                HashMap<String, String> map = new HashMap<>();
                map.put("uid", getLocalUserId());
                map.put("game", "GAME_打怪物");
                // Counts every connected device, not only the one tracked on this screen.
                map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                MobclickAgent.onEvent(this, "game_start_parms", map);
                break;
            case R.id.iv_clear:
                clearPage();
                break;
        }
    }

    @Override
    protected void onPause() {
        // The page name given here matches the one given in onResume, so analytics records each
        // visit as one start and end pair.
        MobclickAgent.onPageEnd("GAME_打怪物");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_打怪物");
        super.onResume();
    }
}
