/*
 * Runs a timed two-player hitting match. Hits from up to four connected Bluetooth devices count
 * down two health bars on a JSBView, and each bar is shown as a number from 0 to 100. Device MACs
 * come from the application-wide connected list, and readings arrive as EventBus events on the
 * main thread. Before a match starts, test mode lets hits move the bars without ending anything.
 * The begin button plays a ready-go clip, and the match starts when that clip completes. A match
 * ends when a bar empties or the countdown finishes; onGameOver then updates the score, and
 * prepareNextGame resets everything for the next round, up to three rounds.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Widget.JSBView;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

public class JSBActivity extends BaseActivty implements View.OnClickListener {

    private ImageView iv_begin;
    private JSBView jsbView;
    private Context context;
    private ImageView iv_left_icon;
    private ImageView iv_right_icon;
    private LinearLayout ll_ble_left;
    private LinearLayout ll_ble_right;
    private TextView tv_ble_name_left;
    private TextView tv_ble_name_right;
    private ImageView iv_ble_leftlogo;
    private ImageView iv_ble_rightlogo;
    private ImageView iv_ble_power_left;
    private ImageView iv_ble_power_right;
    private LinearLayout ll_ble_left2;
    private LinearLayout ll_ble_right2;
    private TextView tv_ble_name_left2;
    private TextView tv_ble_name_right2;
    private ImageView iv_ble_leftlogo2;
    private ImageView iv_ble_rightlogo2;
    private ImageView iv_ble_power_left2;
    private ImageView iv_ble_power_right2;

    /**
     * After initBleData this field refers to the same list object held by BaseApplication, not a
     * copy.
     */
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    /**
     * Number of connected devices seen at the last initBleData call. The begin button needs at
     * least 2.
     */
    private int connectSize;
    private TextView tv_left_num;
    private TextView tv_right_num;
    private TextView tv_time;
    /**
     * Starts this activity with an empty intent; it takes no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, JSBActivity.class);
        context.startActivity(starter);
    }

    /**
     * Slot MACs: index 0 of the connected list is leftMac, 1 is rightMac, 2 is leftMac2 and 3 is
     * rightMac2. A hit from a "2" slot removes 3 bar units instead of 1.
     */
    private String leftMac, rightMac;
    private String leftMac2, rightMac2;
    /**
     * Sound IDs returned by SoundPool.load in initSoundPool, passed to playSoundPool.
     */
    private int sound_strike, sound_disconnect;
    private int sound_strike3; //3递增运算
    private SoundPool soundPool;
    private int sound_ko;
    private TextView tv_score;
    private TextView tv_numofgame;
    private EditText et_name_right;
    private EditText et_name_left;
    private CountDownTimer countDownTimer;
    /**
     * Full countdown text for an idle timer, as "mm:ss:00". For example, 90 seconds gives
     * "01:30:00".
     */
    private String defTime;
    /**
     * Match length in seconds. The countdown runs for jsb_time * 1000 ms.
     */
    private int jsb_time = 60;
    /**
     * Minimum-force setting stored as a number followed by two suffix characters, such as "30kg".
     * bleReceiveData strips the last two characters before parsing it.
     */
    private String jsb_weight;
    private SharedPreUtils sharedPreUtils;
    /**
     * Only forwarded to the settings screen as extras; no returned value is read back into these.
     */
    private int judgeTimeDiff = 1;
    private int judgeScore = 6;
    /**
     * Background music player. It is paused, not stopped, at the end of a round so start() can
     * resume it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Ready-go clip. Its completion listener is what actually starts a round.
     */
    private MediaPlayer mMediaPlayerReadyGo;

    /**
     * Round counters for the score text and the round label. A draw only raises dogfallTime.
     */
    private int leftWinTime = 0;
    private int rightWinTime = 0;
    private int dogfallTime = 0;
    /**
     * True only between ready-go completion and onGameOver or prepareNextGame. It blocks settings,
     * help and the Bluetooth list.
     */
    private boolean intTheGame = false;
    /**
     * Test mode starts true so hits move the bars before the first match. Ready-go completion
     * clears it and prepareNextGame sets it again. When both flags are false, hits are ignored.
     */
    private boolean intTheTest = true;

    /**
     * Per-slot toggles for changeBle. They start true, so the first tap on a slot hides its name
     * and power icon.
     */
    private boolean expandLeft = true;
    private boolean expandRight = true;
    private boolean expandLeft2 = true;
    private boolean expandRight2 = true;

    /**
     * Greys out the BLE logo of a disconnected device and plays the disconnect sound. Only the
     * first left and right slots are matched; a disconnect from leftMac2 or rightMac2 has no
     * effect here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {

        if (TextUtils.equals(event.getMac(), leftMac)) {
            playSoundPool(sound_disconnect);
            iv_ble_leftlogo.setImageResource(R.drawable.ic_ble_mark_gray);
            iv_ble_leftlogo.setBackgroundResource(R.drawable.ble_container_gray);
        } else if (TextUtils.equals(event.getMac(), rightMac)) {
            playSoundPool(sound_disconnect);
            iv_ble_rightlogo.setImageResource(R.drawable.ic_ble_mark_gray);
            iv_ble_rightlogo.setBackgroundResource(R.drawable.ble_container_gray);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        // addHitTotalCountValue runs for every received event in game or test mode, before the MAC
        // is matched or the force is checked.
        if (intTheGame || intTheTest) {
            addHitTotalCountValue();
            // Force threshold; a reading must be strictly greater than it to count. "30kg" parses
            // to 30, and an empty or null setting leaves it at 0.
            int kg = 0;
            if (!TextUtils.isEmpty(jsb_weight)) {
                kg = Integer.parseInt(jsb_weight.substring(0, jsb_weight.length() - 2));
            }
            // Left-slot devices lower the blue bar, which is shown in tv_left_num. Emptying it
            // reports code 2, and the right-slot devices mirror this for the red bar with code 1.
            if (TextUtils.equals(event.getMac(), leftMac)) {
                int currentLeft = jsbView.getBlueProgress();
                // A bar already at 0 ignores further hits. In test mode this is what stops hits
                // after the bar empties, because onGameOver returns early there.
                if (currentLeft > 0 && event.getNewpower() > kg) {
                    int newProgress = currentLeft - 1;
                    jsbView.setBlueProgress(newProgress);
                    jsbView.invalidate();
                    // Each bar unit is worth 5 points, so a full bar of 20 shows 100.
                    tv_left_num.setText(String.valueOf(jsbView.getBlueProgress() * 5));
                    playSoundPool(sound_strike);
                    // In test mode onGameOver returns at once, so an emptied bar just stays empty.
                    if (newProgress <= 0) {
                        onGameOver(2);
                    }
                }
            } else if (TextUtils.equals(event.getMac(), leftMac2)) {
                int currentLeft = jsbView.getBlueProgress();
                if (currentLeft > 0 && event.getNewpower() > kg) {
                    // Subtracting 3 can take the bar below zero. For example, 2 - 3 = -1 is stored
                    // as is, and the label below shows 0 instead of -5.
                    int newProgress = currentLeft - 3;
                    jsbView.setBlueProgress(newProgress);
                    jsbView.invalidate();
                    if (jsbView.getBlueProgress() > 0) {
                        tv_left_num.setText(String.valueOf(jsbView.getBlueProgress() * 5));
                    } else {
                        tv_left_num.setText(String.valueOf(0));
                    }
                    playSoundPool(sound_strike3);
                    if (newProgress <= 0) {
                        onGameOver(2);
                    }
                }
            } else if (TextUtils.equals(event.getMac(), rightMac)) {
                int currentRight = jsbView.getRedProgress();
                if (currentRight > 0 && event.getNewpower() > kg) {
                    int newProgress = currentRight - 1;
                    jsbView.setRedProgress(newProgress);
                    jsbView.invalidate();
                    tv_right_num.setText(String.valueOf(jsbView.getRedProgress() * 5));
                    playSoundPool(sound_strike);
                    if (newProgress <= 0) {
                        onGameOver(1);
                    }
                }
            } else if (TextUtils.equals(event.getMac(), rightMac2)) {
                int currentRight = jsbView.getRedProgress();
                if (currentRight > 0 && event.getNewpower() > kg) {
                    int newProgress = currentRight - 3;
                    jsbView.setRedProgress(newProgress);
                    jsbView.invalidate();
                    if (jsbView.getRedProgress() > 0) {
                        tv_right_num.setText(String.valueOf(jsbView.getRedProgress() * 5));
                    } else {
                        tv_right_num.setText(String.valueOf(0));
                    }
                    playSoundPool(sound_strike3);
                    if (newProgress <= 0) {
                        onGameOver(1);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsb);
        context = this;
        // Registered before initBleData and the timer are set up. Events arriving before those
        // steps finish see null MACs.
        EventBus.getDefault().register(this);
        sharedPreUtils = new SharedPreUtils(this);
        //初始化Data
        jsb_weight = sharedPreUtils.getString("jsb_weight", "0kg");
        jsb_time = sharedPreUtils.getInteger("jsb_time", 60);
        String jsb_left_pic_path = sharedPreUtils.getString("jsb_left_pic_path", "");
        String jsb_right_pic_path = sharedPreUtils.getString("jsb_right_pic_path", "");
        // 60 seconds gives min 1 and sec 0, so defTime is "01:00:00".
        int min = jsb_time / 60;
        int sec = jsb_time % 60;
        // The order matters: initViews must run before initBleData and the timer setup, which use
        // the views. initSoundPool also needs jsbView, which its ready-go listener touches.
        defTime = String.format(Locale.CHINA, "%02d:%02d", min, sec) + ":00";
        initViews();
        initSoundPool();
        initBleData();
        initCountDownTimer();
        tv_time.setText(defTime);
        et_name_left.setText(sharedPreUtils.getString("jsb_et_name_left", ""));
        et_name_right.setText(sharedPreUtils.getString("jsb_et_name_right", ""));

        // Both avatars are cropped to circles, and default_icon shows while loading or when the
        // stored path is empty.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.default_icon);
        options.apply(RequestOptions.bitmapTransform(new CircleCrop()));
        Glide.with(this).load(jsb_left_pic_path).apply(options).into(iv_left_icon);
        Glide.with(this).load(jsb_right_pic_path).apply(options).into(iv_right_icon);
    }

    /**
     * Builds a fresh, unstarted timer from jsb_time. The ready-go completion listener starts it.
     * Calling this again replaces the field without cancelling the old timer; the settings path
     * that does so is only reachable while no match is running.
     */
    private void initCountDownTimer() {
        //millisInFuture以毫秒为单位，countDownInterval以毫秒为倒数的间隔。
        countDownTimer = new CountDownTimer(jsb_time * 1000, 10) {
            // Fires every 10 ms with the remaining time and renders it as "mm:ss:hh".
            @Override
            public void onTick(long millisUntilFinished) {
                // The centiseconds come from the decimal digits of the remaining milliseconds. For
                // example, 59873 gives min 0, sec 59, and the substring from length-3 to length-1
                // is "87", so the label reads "00:59:87".
                String value = String.valueOf(millisUntilFinished);
                int min = (int) (millisUntilFinished / 1000 / 60);
                int sec = (int) (millisUntilFinished / 1000 % 60);
                String mill = "00";
                // Under 1000 ms the string has at most three digits, so mill stays "00".
                if (value.length() > 3) {
                    mill = value.substring(value.length() - 3, value.length() - 1);
                }
                if (tv_time != null) {
                    tv_time.setText(String.format(Locale.CHINA, "%02d:%02d", min, sec) + ":" + mill);
                }
            }

            // When time runs out, the larger bar wins: blue ahead gives code 1, red ahead gives
            // code 2, and equal bars give a draw (3). onGameOver ignores this if the round already
            // ended.
            @Override
            public void onFinish() {

                int left = jsbView.getBlueProgress();
                int right = jsbView.getRedProgress();
                if (left > right) {
                    onGameOver(1);
                } else if (left < right) {
                    onGameOver(2);
                } else {
                    onGameOver(3);
                }
            }
        };
    }

    /**
     * Maps the connected list onto the four slots, in list order. All four logos are reset to blue
     * first, including slots with no device.
     */
    private void initBleData() {
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        connectSize = connectedAllBleDevices.size();
        iv_ble_leftlogo.setImageResource(R.drawable.ic_ble_mark_blue);
        iv_ble_leftlogo.setBackgroundResource(R.drawable.ble_container_blue);
        iv_ble_rightlogo.setImageResource(R.drawable.ic_ble_mark_blue);
        iv_ble_rightlogo.setBackgroundResource(R.drawable.ble_container_blue);

        iv_ble_leftlogo2.setImageResource(R.drawable.ic_ble_mark_blue);
        iv_ble_leftlogo2.setBackgroundResource(R.drawable.ble_container_blue);
        iv_ble_rightlogo2.setImageResource(R.drawable.ic_ble_mark_blue);
        iv_ble_rightlogo2.setBackgroundResource(R.drawable.ble_container_blue);
        // With 1 to 3 devices, the slots past the list size keep whatever name, power icon and MAC
        // they already had.
        if (connectSize > 0) {
            initPower(iv_ble_power_left, connectedAllBleDevices.get(0).getPower());
            tv_ble_name_left.setText(connectedAllBleDevices.get(0).getDeviceName());
            leftMac = connectedAllBleDevices.get(0).getBleDevice().getMac();
            if (connectSize > 1) {
                initPower(iv_ble_power_right, connectedAllBleDevices.get(1).getPower());
                tv_ble_name_right.setText(connectedAllBleDevices.get(1).getDeviceName());
                rightMac = connectedAllBleDevices.get(1).getBleDevice().getMac();
            }
            if (connectSize > 2) {
                initPower(iv_ble_power_left2, connectedAllBleDevices.get(2).getPower());
                tv_ble_name_left2.setText(connectedAllBleDevices.get(2).getDeviceName());
                leftMac2 = connectedAllBleDevices.get(2).getBleDevice().getMac();
            }
            if (connectSize > 3) {
                initPower(iv_ble_power_right2, connectedAllBleDevices.get(3).getPower());
                tv_ble_name_right2.setText(connectedAllBleDevices.get(3).getDeviceName());
                rightMac2 = connectedAllBleDevices.get(3).getBleDevice().getMac();
            }
        } else {
            // With no devices, the power icons and names are cleared, but the MAC fields keep
            // their earlier values.
            iv_ble_power_left.setImageResource(0);
            tv_ble_name_left.setText("");
            iv_ble_power_right.setImageResource(0);
            tv_ble_name_right.setText("");
            iv_ble_power_left2.setImageResource(0);
            tv_ble_name_left2.setText("");
            iv_ble_power_right2.setImageResource(0);
            tv_ble_name_right2.setText("");
        }
    }

    /**
     * Makes the battery icon visible and picks its image from the level. Levels 0 and 1 share one
     * image, and a value outside 0–5 leaves the current image unchanged.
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

    private void initViews() {
        iv_begin = findViewById(R.id.iv_begin);
        // The begin button starts dimmed with no click listener. prepareNextGame is the only place
        // that enables it.
        iv_begin.setAlpha(0.5f);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_bluetooth).setOnClickListener(this);
        findViewById(R.id.iv_prepare).setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        findViewById(R.id.iv_help).setOnClickListener(this);
        tv_left_num = (TextView) findViewById(R.id.tv_left_num);
        tv_right_num = (TextView) findViewById(R.id.tv_right_num);
        jsbView = (JSBView) findViewById(R.id.jsbview);
        ll_ble_left = (LinearLayout) findViewById(R.id.ll_ble_left);
        ll_ble_left.setOnClickListener(this);
        ll_ble_right = (LinearLayout) findViewById(R.id.ll_ble_right);
        ll_ble_right.setOnClickListener(this);
        ll_ble_left2 = (LinearLayout) findViewById(R.id.ll_ble_left2);
        ll_ble_left2.setOnClickListener(this);
        ll_ble_right2 = (LinearLayout) findViewById(R.id.ll_ble_right2);
        ll_ble_right2.setOnClickListener(this);
        // jsbView and both labels must be looked up before this line. It shows the JSBView's
        // initial progress × 5.
        tv_left_num.setText(String.valueOf(jsbView.getBlueProgress() * 5));
        tv_right_num.setText(String.valueOf(jsbView.getRedProgress() * 5));
        iv_ble_leftlogo = (ImageView) findViewById(R.id.iv_ble_leftlogo);
        iv_ble_rightlogo = (ImageView) findViewById(R.id.iv_ble_rightlogo);
        tv_ble_name_left = (TextView) findViewById(R.id.tv_ble_name_left);
        tv_ble_name_right = (TextView) findViewById(R.id.tv_ble_name_right);
        iv_ble_power_left = (ImageView) findViewById(R.id.iv_ble_power_left);
        iv_ble_power_right = (ImageView) findViewById(R.id.iv_ble_power_right);
        iv_ble_leftlogo2 = (ImageView) findViewById(R.id.iv_ble_leftlogo2);
        iv_ble_rightlogo2 = (ImageView) findViewById(R.id.iv_ble_rightlogo2);
        tv_ble_name_left2 = (TextView) findViewById(R.id.tv_ble_name_left2);
        tv_ble_name_right2 = (TextView) findViewById(R.id.tv_ble_name_right2);
        iv_ble_power_left2 = (ImageView) findViewById(R.id.iv_ble_power_left2);
        iv_ble_power_right2 = (ImageView) findViewById(R.id.iv_ble_power_right2);

        iv_left_icon = (ImageView) findViewById(R.id.iv_left_icon);
        iv_left_icon.setOnClickListener(this);
        iv_right_icon = (ImageView) findViewById(R.id.iv_right_icon);
        iv_right_icon.setOnClickListener(this);

        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_score = (TextView) findViewById(R.id.tv_score);
        tv_numofgame = (TextView) findViewById(R.id.tv_numofgame);
        et_name_right = (EditText) findViewById(R.id.et_name_right);
        et_name_left = (EditText) findViewById(R.id.et_name_left);
    }

    /**
     * When extend is true, hides the slot's name and power icon and clears its background. When
     * false, shows them and restores the blue container. The caller flips its flag afterwards.
     */
    public void changeBle(TextView tv_name, ImageView iv_power, LinearLayout ll_container, boolean extend) {
        if (extend) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            // Releases the players and pool before finishing. onDestroy then calls releaseResoure
            // again.
            case R.id.iv_back:
                releaseResoure();
                finish();
                break;
            // Only plays the ready-go clip. The round itself starts in that clip's completion
            // listener.
            case R.id.iv_begin:
                //准备开始游戏
                if (connectSize < 2) {
                    Toast.makeText(context, "设备未连接！", Toast.LENGTH_SHORT).show();
                } else {
                    mMediaPlayerReadyGo.start();
                }
                break;
            // Settings, help and the device list are refused while a match runs. Avatar taps and
            // prepare are not.
            case R.id.iv_bluetooth:
                if (intTheGame) {
                    Toast.makeText(context, "比赛中不能进行设置！", Toast.LENGTH_SHORT).show();
                } else {
                    // Request code 1004 makes onActivityResult rerun initBleData with the new
                    // connection list.
                    startActivityForResult(new Intent(this, BleListActivity.class), 1004);
                }
                break;
            case R.id.iv_help:
                if (intTheGame) {
                    Toast.makeText(context, "比赛中不能进行设置！", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, HelpActivity.class));
                }
                break;
            // Request codes 1001 and 1002 tell onActivityResult which avatar to update.
            case R.id.iv_left_icon:
                selectPic(1001);
                break;
            // Can also be pressed mid-match. That abandons the round without scoring it, since
            // prepareNextGame cancels the timer and clears intTheGame directly.
            case R.id.iv_prepare:
                prepareNextGame();
                tv_time.setText(defTime);
                break;
            case R.id.iv_right_icon:
                selectPic(1002);
                break;
            case R.id.iv_setting:
                if (intTheGame) {
                    Toast.makeText(context, "比赛中不能进行设置！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, JSBSettingActivity.class);
                    // The current values go out as extras. Request code 1003 brings back
                    // jsb_weight and jsb_time.
                    intent.putExtra("judgeTimeDiff", judgeTimeDiff);
                    intent.putExtra("judgeScore", judgeScore);
                    intent.putExtra("jsb_weight", jsb_weight);
                    intent.putExtra("jsb_time", jsb_time);
                    startActivityForResult(intent, 1003);
                }
                break;
            case R.id.ll_ble_left:
                changeBle(tv_ble_name_left, iv_ble_power_left, ll_ble_left, expandLeft);
                // Flips the toggle so the next tap does the opposite.
                expandLeft = expandLeft ? false : true;
                break;
            case R.id.ll_ble_left2:
                changeBle(tv_ble_name_left2, iv_ble_power_left2, ll_ble_left2, expandLeft2);
                expandLeft2 = expandLeft2 ? false : true;
                break;
            case R.id.ll_ble_right:
                changeBle(tv_ble_name_right, iv_ble_power_right, ll_ble_right, expandRight);
                expandRight = expandRight ? false : true;
                break;
            case R.id.ll_ble_right2:
                changeBle(tv_ble_name_right2, iv_ble_power_right2, ll_ble_right2, expandRight2);
                expandRight2 = expandRight2 ? false : true;
                break;
        }
    }

    /**
     * Opens the gallery for a single image with compression and a crop step that shows a circular
     * dimmed layer. The result comes back to onActivityResult under requestCode.
     */
    public void selectPic(int requestCode) {
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .compress(true)
                .enableCrop(true)
                .freeStyleCropEnabled(false)
                .circleDimmedLayer(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .isDragFrame(true)
                .forResult(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            String leftPicPath;
            switch (requestCode) {
                case 1001://左边头像
                    // Whether or not the image was compressed, the cropped path is used when isCut
                    // is true, and the compressed path otherwise. Only the first selected item is
                    // read.
                    List<LocalMedia> leftSelectList = PictureSelector.obtainMultipleResult(data);
                    if (leftSelectList.get(0).isCompressed()) {
                        if (leftSelectList.get(0).isCut()) {
                            leftPicPath = leftSelectList.get(0).getCutPath();
                        } else {
                            leftPicPath = leftSelectList.get(0).getCompressPath();
                        }
                    } else {
                        if (leftSelectList.get(0).isCut()) {
                            leftPicPath = leftSelectList.get(0).getCutPath();
                        } else {
                            leftPicPath = leftSelectList.get(0).getCompressPath();
                        }
                    }
                    // Saved so onCreate loads this avatar on the next launch. The placeholder here
                    // is ic_launcher, not the default_icon used at startup.
                    sharedPreUtils.setString("jsb_left_pic_path", leftPicPath);
                    RequestOptions leftOptions = new RequestOptions();
                    leftOptions.placeholder(R.mipmap.ic_launcher);
                    leftOptions.apply(RequestOptions.bitmapTransform(new CircleCrop()));
                    Glide.with(this).load(leftPicPath).apply(leftOptions).into(iv_left_icon);
                    break;
                case 1002: //右边头像
                    String rightPicPath;
                    List<LocalMedia> rightSelectList = PictureSelector.obtainMultipleResult(data);
                    if (rightSelectList.get(0).isCompressed()) {
                        if (rightSelectList.get(0).isCut()) {
                            rightPicPath = rightSelectList.get(0).getCutPath();
                        } else {
                            rightPicPath = rightSelectList.get(0).getCompressPath();
                        }
                    } else {
                        if (rightSelectList.get(0).isCut()) {
                            rightPicPath = rightSelectList.get(0).getCutPath();
                        } else {
                            rightPicPath = rightSelectList.get(0).getCompressPath();
                        }
                    }
                    // Same handling as the left avatar, stored under the right-hand key.
                    sharedPreUtils.setString("jsb_right_pic_path", rightPicPath);
                    RequestOptions rightOptions = new RequestOptions();
                    rightOptions.placeholder(R.mipmap.ic_launcher);
                    rightOptions.apply(RequestOptions.bitmapTransform(new CircleCrop()));
                    Glide.with(this).load(rightPicPath).apply(rightOptions).into(iv_right_icon);
                    break;
                // The new weight and time are kept, shown in the time label and given to the timer.
                case 1003: //JSB设置界面处理
                    // The new values are not written to shared preferences here. If the extra is
                    // missing, jsb_time falls back to 60 and jsb_weight becomes null, which
                    // bleReceiveData treats as a 0 threshold.
                    jsb_weight = data.getStringExtra("jsb_weight");
                    jsb_time = data.getIntExtra("jsb_time", 60);
                    int min = jsb_time / 60;
                    int sec = jsb_time % 60;
                    defTime = String.format(Locale.CHINA, "%02d:%02d", min, sec) + ":00";
                    tv_time.setText(defTime);
                    initCountDownTimer();
                    break;
                // Rereads the connected list after the device list screen.
                case 1004:
                    initBleData();
                    break;
            }
        }
    }

    private void initSoundPool() {

        /**
         * 背景音乐
         */
        mMediaPlayer = MediaPlayer.create(this, R.raw.jsb_bg);
        // The first playback ends normally; after that, this listener restarts the music and
        // switches on looping.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.start();
                mMediaPlayer.setLooping(true);
            }
        });

        mMediaPlayerReadyGo = MediaPlayer.create(this, R.raw.readygo);
        mMediaPlayerReadyGo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Starts the round when the clip ends: both bars go to 20 (shown as 100), the
                // countdown starts, test mode gives way to game mode, and the begin button is
                // dimmed and disabled until prepareNextGame.
                jsbView.setBlueProgress(20);
                jsbView.setRedProgress(20);
                jsbView.invalidate();
                tv_left_num.setText(String.valueOf(100));
                tv_right_num.setText(String.valueOf(100));
                countDownTimer.start();
                intTheGame = true;
                intTheTest = false;
                iv_begin.setAlpha(0.5f);
                iv_begin.setOnClickListener(null);
                mMediaPlayer.start();
            }
        });

        // Up to 3 sounds can play at once, on the system stream. The IDs below are what
        // playSoundPool expects.
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
        sound_strike = soundPool.load(context, R.raw.pish, 1);
        sound_strike3 = soundPool.load(context, R.raw.judge_changescore3, 1);
        sound_ko = soundPool.load(context, R.raw.ko, 1);
        sound_disconnect = soundPool.load(context, R.raw.bluetoothdis, 1);
    }

    /**
     * Plays a loaded sound once at full left and right volume, priority 0 and normal rate.
     */
    private void playSoundPool(int sound_ID) {
        soundPool.play(sound_ID, 1, 1, 0, 0, 1);
    }

    //比赛结束
    //result 1：左边获胜 2：右边获胜 3：平局
    public void onGameOver(int result) {

        // Codes: 1 is a left win, 2 a right win, 3 a draw. A draw is counted toward the game
        // number but does not change the score text. A bar emptied in test mode ends no match.
        if (!intTheGame) {
            return;
        }
        // Clearing the flag first makes later calls return, so a bar emptying and the timer's
        // onFinish cannot both score one round.
        intTheGame = false;
        // Stops onFinish from firing after a round that ended because a bar emptied.
        countDownTimer.cancel();
        playSoundPool(sound_ko);
        // Paused, not stopped, so ready-go completion can start it again.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // The score label reads "left:right". For example, after two left wins and one right win
        // it shows "2:1".
        switch (result) {
            case 1:
                leftWinTime++;
                tv_score.setText(leftWinTime + ":" + rightWinTime);
                break;
            case 2:
                rightWinTime++;
                tv_score.setText(leftWinTime + ":" + rightWinTime);
                break;
            case 3:
                dogfallTime++;
                break;
        }
    }

    //进入下一局比赛
    public void prepareNextGame() {

        // Returns to test mode with full bars and re-enables the begin button, which ready-go
        // completion had disabled.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        intTheGame = false;
        intTheTest = true;
        countDownTimer.cancel();
        iv_begin.setAlpha(1.0f);
        iv_begin.setOnClickListener(this);
        jsbView.setBlueProgress(20);
        jsbView.setRedProgress(20);
        jsbView.invalidate();
        tv_left_num.setText(String.valueOf(100));
        tv_right_num.setText(String.valueOf(100));
        // Rounds already finished, draws included. 0, 1 and 2 show the first, second and third
        // round labels.
        int num = leftWinTime + rightWinTime + dogfallTime;

        if (num == 0) {
            tv_numofgame.setText("第一局");
        } else if (num == 1) {
            tv_numofgame.setText("第二局");
        } else if (num == 2) {
            tv_numofgame.setText("第三局");
        } else {
            // After three or more finished rounds, all counters and the score go back to 0:0 and
            // the label to round one. For example, two left wins and one draw give num 3, which
            // triggers this reset.
            leftWinTime = 0;
            rightWinTime = 0;
            dogfallTime = 0;
            tv_numofgame.setText("第一局");
            tv_score.setText(leftWinTime + ":" + rightWinTime);
        }
    }


    /**
     * Frees the SoundPool and both MediaPlayers and cancels the timer. It runs from the back
     * button and from onDestroy, so it can run twice.
     */
    public void releaseResoure() {

        if (soundPool != null) {
            soundPool.release();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mMediaPlayerReadyGo != null) {
            mMediaPlayerReadyGo.release();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further BLE events. The typed player names are saved so onCreate can
        // restore them.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
        sharedPreUtils.setString("jsb_et_name_left", et_name_left.getText().toString());
        sharedPreUtils.setString("jsb_et_name_right", et_name_right.getText().toString());
        releaseResoure();
    }

    @Override
    protected void onPause() {
        // Ends the Umeng analytics page that onResume starts, using the same page name so the two
        // calls pair up.
        MobclickAgent.onPageEnd("GAME_竞赛宝");
        super.onPause();
    }

    /**
     * Starts timing the same analytics page that onPause ends.
     */
    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_竞赛宝");
        super.onResume();
    }

}
