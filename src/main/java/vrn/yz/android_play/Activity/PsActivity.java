/*
 * Runs a timed round in which up to three networked scoring devices each report one score, which
 * is averaged into a total. Play starts a daemon Timer whose task posts a tick every 10 ms to
 * timeHandler on the main thread; the handler advances mlCount, redraws the
 * minutes:seconds:hundredths clock and ends the round once mlCount reaches targetCount. MoreServer
 * callbacks are moved to the UI thread, where setDataNum handles connect, disconnect, test and
 * score messages; scores count only after the round has ended (isPlayend). Prompts appear as a
 * short-lived dialog through bianCaiHandler, and the end of a round is also spoken. Device ids
 * live in static PlayConstant fields, cleared in onCreate and closeAll.
 */
package vrn.yz.android_play.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.R;
import vrn.yz.android_play.SocketMoreUtil.MoreServer;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.GetQImg;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Widget.CostomDialog;

public class PsActivity extends BaseActivty implements View.OnClickListener,MoreServer.SocketServerListener,
        NumberPickerView.OnValueChangeListener {
    private Context context;
    private String TAG = PsActivity.class.getSimpleName();
    private SimpleDraweeView back;//返回
    private SimpleDraweeView acplay;//开始按钮
    private SimpleDraweeView aczero;//归零按钮
    private TextView acpstime;//时间
    private TextView acpszf;//总分
    private TextView bc1score;
    private TextView bc2score;
    private TextView bc3score;
    private TextView mainip;//ip地址
    private ImageView mainipimg;//二维码
    private MoreServer moreServer;//连接服务
    private Handler timeHandler;//定时器任务
    private NumberPickerView timePicker;//控件
    private NumberPickerView targetPicker;//控件
    private Vibrator vibrator;//震动
    private CostomDialog dialog;
    SharedPreUtils sharedPreUtils;//sp存储
    private TextView bc1tv;
    private TextView bc2tv;
    private TextView bc3tv;
    /////初始化分数////
    private int Score1 = -999;
    /**
     * The three Score fields start at -999, which avergeScore treats as no score yet;
     * cleardatastate sets them to 0 instead, so after any start the -999 branches no longer apply.
     */
    private int Score2 = -999;
    private int Score3 = -999;
     //////计分
    private int getCount = 0;//分段数（计总分）
    /**
     * Round length in 10 ms ticks, compared with mlCount on every tick: (picker index + 1) * 3000,
     * so the default index 3 gives 12000 ticks, 120 s, and index 9 gives 30000 ticks, 300 s.
     */
    private int targetCount=12000;
    private int yushu = 0;
    private int min = 0;
    private int sec = 0;
    private int totalSec = 0;
    /**
     * Ticks since the last reset; each tick is mlTimerUnit (10 ms), so 100 ticks make one second.
     */
    private long mlCount = 0;
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Last message posted by the timer thread; stopTimer and pauseTimer read its what code on the
     * main thread to drop queued ticks.
     */
    private Message msg = null;
    private long mlTimerUnit = 10;
    ////////////////
    private int bcone=0,bctwo=0,bcthree=0;
    /**
     * Text for the next prompt; it is read when bianCaiHandler handles message 4, not when the
     * message is sent, so two prompts queued back to back both show the later text.
     */
    private String content ="";

    private boolean isplaying =false;//是否点击开始标识
    private boolean isPlayend = false;//是否结束游戏
    private int bcsize = 0;//变彩连接数量
    /**
     * Label colours: yellow marks a connected device slot, the white value marks it disconnected.
     */
    int coloryellow;
    int colorwrite;

    //各变彩是否已计分（防重复计分）
    private int getScore1 = -1;
    /**
     * Per-slot guards: -1 means the slot may still take a score, 1 means it has scored this round;
     * cleardatastate puts all three back to -1.
     */
    private int getScore2 = -1;
    private int getScore3 = -1;
    private SpeechSynthesizer mTts;
    /**
     * Builds the preferences helper before initViews, because both pickers read their saved
     * indexes from it, and derives targetCount from the saved time index (default 3). The static
     * device ids are emptied so ids left from an earlier session don't match incoming messages.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ps);
        context = PsActivity.this;
        if (sharedPreUtils == null) {

            sharedPreUtils = new SharedPreUtils(context);
        }
        targetCount = (sharedPreUtils.getInteger("ps_config_time", 3) + 1) * 3 * 1000;
        Resources resources = getResources();
        coloryellow = resources.getColor(R.color.colorYellow2);
        colorwrite = resources.getColor(R.color.whrite);
        initViews();
        initTimeHandler();
        PlayConstant.BiancaiOne="";
        PlayConstant.BiancaiTwo="";
        PlayConstant.BiancaiThree="";


    }
    /**
     * The handler is created on the main thread during onCreate, so every tick it receives runs
     * where views can be updated.
     */
    private void initTimeHandler() {
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:

                        // Example: mlCount 6543 gives totalSec 65, yushu 43, min 1, sec 5, shown
                        // as 01:05:43.
                        mlCount++;
                        totalSec = 0;
                        totalSec = (int) (mlCount / 100);
                        yushu = (int) (mlCount % 100);

                        min = totalSec / 60;
                        sec = totalSec % 60;

                        try {

                            // The end check sits inside the try, after the format; if formatting
                            // throws, the fallback text is shown and that tick does not end the
                            // round.
                            acpstime.setText(
                                    String.format(Locale.CHINA, "%02d:%02d:%02d", min, sec, yushu));
                            //准备时间判断
                            if (mlCount >= targetCount) {
                                // stopTimer also zeroes mlCount while the clock label keeps the
                                // final time; the result step runs only while isplaying is set.
                                stopTimer();
                                if(isplaying){
                                    gotoResultView();
                                }

                            }
                        } catch (Exception e) {
                            acpstime.setText(min + ":" + sec + ":" + yushu);
                            e.printStackTrace();
                            LogUtil.e("MyTimer onCreate", "Format string error.");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }
   ///////跳转到结果页面方法////
    private void gotoResultView(){
        // Marks the round over, which lets setDataNum accept score messages, and makes play and
        // zero clickable again; the game-over text goes both to the prompt dialog and to speech.
        isPlayend=true;
        acplay.setAlpha(1.0f);
        acplay.setOnClickListener(this);
        isplaying =false;
        //游戏结束
        content = getString(R.string.gameOverJudge);
        bianCaiHandler.sendEmptyMessage(4);
        acplay.setImageResource(R.drawable.btn_start);
        aczero.setAlpha(1.0f);
        aczero.setOnClickListener(this);
        tTsEveryTime(getString(R.string.gameOverJudge));

    }
    ///////tts监听///
    private SynthesizerListener mSynListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
           LogUtil.e(TAG, "onSpeakBegin");


        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            LogUtil.e(TAG, "onBufferProgress" + percent);

        }

        @Override
        public void onSpeakPaused() {
            LogUtil.e(TAG, "onSpeakPaused");

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            LogUtil.e(TAG, "onSpeakProgress" + percent);

        }

        // Only a failed synthesis is logged, with its code and message; a normal finish does
        // nothing.
        @Override
        public void onCompleted(SpeechError error) {
            if (error != null) {
                LogUtil.e(TAG, "onCompleted" + error.getErrorCode() + "message" + error.getMessage());
            }




        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Stops ticking and resets the count. Task and timer are both discarded because a cancelled
     * Timer or TimerTask cannot be scheduled again; startTimer builds fresh ones.
     */
    private  void stopTimer(){

        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge();
            timer = null;
            // Drops ticks already queued on the main thread so the clock doesn't move after the
            // stop; what is 1, the tick code.
            timeHandler.removeMessages(msg.what);
        }
        // mlCount is reset even when no timer was running. pauseTimer leaves it alone, and
        // cleardatastate clears it before the next start.
        mlCount=0;


    }


    /**
     * Does nothing while a timer exists, so a second call never adds a second tick source.
     */
    private void startTimer() {
        if (timer == null) {
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {

                        // Runs on the Timer's thread. A new Message is taken each tick because a
                        // Message already handed to the queue cannot be sent again; Message.obtain
                        // reuses one from the pool.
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

            // true makes the Timer thread a daemon so it won't keep the process alive; the first
            // tick comes after 10 ms, then every 10 ms.
            timer = new Timer(true);
            timer.schedule(task, mlTimerUnit, mlTimerUnit);//毫秒
        }
    }

    /**
     * Indexes 0..9 map to (index + 1) * 30 s of round time through onValueChange; the start index
     * is the saved one, default 3 (120 s).
     */
    private void initTimePicker(){
        //设置要显示的文本值
        timePicker.setDisplayedValues(getResources().getStringArray(R.array.ps_time));
        //设置选择值最大值与最小值
        timePicker.setMaxValue(9);
        timePicker.setMinValue(0);
        timePicker.setValue(sharedPreUtils.getInteger("ps_config_time", 3));
        //设置内容被选值改变时回调监听器
        timePicker.setOnValueChangedListener(this);
        //设置字体样式
//获取字体
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");

//设置自定义格式
        timePicker.setContentTextTypeface(typeFace);
    }
    /**
     * Indexes 0..16 labelled from the psxuanze array; a change is saved to preferences under
     * ps_config_section, default 0.
     */
    private void initTahrgetPicker(){

        targetPicker.setDisplayedValues(getResources().getStringArray(R.array.psxuanze));
        targetPicker.setMaxValue(16);
        targetPicker.setMinValue(0);
        targetPicker.setValue(sharedPreUtils.getInteger("ps_config_section", 0));
        targetPicker.setOnValueChangedListener(this);
        //设置字体样式
        //获取字体
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        //设置自定义格式
        targetPicker.setContentTextTypeface(typeFace);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        // One listener serves both pickers by view id. A time change updates targetCount at once,
        // so it also applies to a round already running, since each tick compares against it.
        switch (picker.getId()){


            case  R.id.target:
                sharedPreUtils.setInteger("ps_config_section", newVal);

                break;
            case R.id.timepicker:

                // Example: newVal 0 gives 3000 ticks, 30 s; newVal 4 gives 15000 ticks, 150 s.
                targetCount = (newVal + 1) * 3 * 1000;
                sharedPreUtils.setInteger("ps_config_time", newVal);

                break;
        }

    }

    /**
     * targetPicker is looked up before initTahrgetPicker uses it, and initTts prepares the
     * synthesizer that gotoResultView speaks through.
     */
    private void initViews() {

        vibrator = (Vibrator) this.context.getSystemService(context.VIBRATOR_SERVICE);
        acpstime = (TextView) findViewById(R.id.acpstime);
        acpszf = (TextView) findViewById(R.id.acpszf);
        bc1score = (TextView) findViewById(R.id.bc1score);
        bc2score = (TextView) findViewById(R.id.bc2score);
        bc3score = (TextView) findViewById(R.id.bc3score);
        mainip = (TextView) findViewById(R.id.mainip);
        back = (SimpleDraweeView) findViewById(R.id.back);
        acplay = (SimpleDraweeView) findViewById(R.id.psplay);
        aczero = (SimpleDraweeView) findViewById(R.id.pszero);
        timePicker = (NumberPickerView) findViewById(R.id.timepicker);
        bc1tv = (TextView) findViewById(R.id.bc1tv);
        bc2tv = (TextView) findViewById(R.id.bc2tv);
        bc3tv = (TextView) findViewById(R.id.bc3tv);

        back.setOnClickListener(this);
        acplay.setOnClickListener(this);
        aczero.setOnClickListener(this);
        findViewById(R.id.iv_question_mark).setOnClickListener(this);
        findViewById(R.id.iv_ble_mark).setOnClickListener(this);
        findViewById(R.id.iv_make_score).setOnClickListener(this);
        targetPicker = (NumberPickerView) findViewById(R.id.target);
        // Registers with the server only when Wi-Fi is active; otherwise moreServer stays null and
        // no device messages arrive.
        initipandImg();
        initTimePicker();
        initTahrgetPicker();
        initTts();


    }

    private void initipandImg() {

        if (iswifi(context)) {
            ///////获取ip///
            GetIpAddress.getLastIp(GetIpAddress.getIPAddress(context));
            mainip = (TextView) findViewById(R.id.mainip);
            mainip.setText("IP:" + GetIpAddress.getIPAddress(context));
            mainipimg = (ImageView) findViewById(R.id.mainipimg);
            getQcImg();
            // The server is a shared singleton; this activity adds itself as listener here and
            // removes itself in closeAll.
            moreServer = MoreServer.getInstance();
            moreServer.addListener(this);

        } else {
            showToast(getString(R.string.pleasewifi));
        }

    }

    /**
     * Encodes the IP text into a 400 x 400 QR bitmap; with no IP, a dialog shows the Wi-Fi error
     * and closes on confirm.
     */
    private void getQcImg() {
        if (!TextUtils.isEmpty(GetIpAddress.getIPAddress(context))) {
            Bitmap qrBitmap = GetQImg.Create2DCode(GetIpAddress.getIPAddress(context), 400, 400);
            mainipimg.setImageBitmap(qrBitmap);
        } else {
            ////没有获取到ip//////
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

    /**
     * Uses the same exit path as the back button: server, timer, dialog and speech are released
     * before finish.
     */
    @Override
    public void onBackPressed() {
        closeAll();
        clearHandler();
        finish();
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                ///返回结束关闭socket等
                closeAll();
                clearHandler();
                finish();
                break;
            case R.id.iv_question_mark:
                HelpActivity.start(this);
                break;
            case R.id.iv_make_score:
                DfqActivity.start(this,2);
                break;
            // Zero only resets; while a round runs its listener is removed, so it cannot clear a
            // live round.
            case R.id.pszero:
                cleardatastate();
                break;
            case R.id.psplay:
                // Play after a pause also goes through cleardatastate, so the clock and scores
                // restart from zero rather than continuing.
                if (!isplaying) {
                    cleardatastate();
                    isplaying = true;
                    startTimer();
                    acplay.setImageResource(R.drawable.btn_pause_pinshi);
                    aczero.setOnClickListener(null);
                    // Logs a start event with user id, game name and the number of connected
                    // Bluetooth devices.
                    Map<String,String> map = new HashMap<>();
                    map.put("uid", getLocalUserId());//获取用户id
                    map.put("game", "GAME_品势");
                    map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
                    MobclickAgent.onEvent(this, "game_start_parms", map);

                } else {
                    // pauseTimer halts ticks, and the zero button is re-enabled so the paused
                    // round can be cleared.
                    pauseTimer();
                    isplaying = false;
                    acplay.setImageResource(R.drawable.btn_start);
                    aczero.setOnClickListener(this);
                }

                break;
        }

    }

    ////重置所有的状态////
    private void cleardatastate() {

        // Scores go to 0, not -999, so avergeScore sums all three slots whatever was reported.
        Score1 = 0;
        Score2 = 0;
        Score3 = 0;
        getScore1 = -1;
        getScore2 = -1;
        getScore3 = -1;
        acpszf.setText("0");
        bc1score.setText("0");
        bc2score.setText("0");
        bc3score.setText("0");
        getCount = 0;
        mlCount = 0;
        acpstime.setText("00:00:00");
        // Score messages are ignored again until this round ends.
        isPlayend=false;

    }


    @Override
    public void createResult(Boolean issuccess, String ip, String port) {
        LogUtil.e(TAG, issuccess + "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });


    }

    @Override
    public void getClientServerMsg(final String msg) {
        LogUtil.e(TAG,"获取客户端消息"+msg);
        // setDataNum updates views, the vibrator and shared round state, so the socket callback
        // hands it to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDataNum(msg);
            }
        });

    }

    @Override
    public void getClientLineSuccess(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is compared with the three registered ids in order and only the
                // first match counts; a match shows the connect prompt, marks the slot and turns
                // its label yellow.
                if (msg.equals(PlayConstant.BiancaiOne)) {
                    content = getString(R.string.bc1connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bcone = 1;
                    bcsize++;
                    bc1tv.setTextColor(coloryellow);

                } else if (msg.equals(PlayConstant.BiancaiTwo)) {
                    content =getString(R.string.bc2connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bctwo = 1;
                    bcsize++;
                    bc2tv.setTextColor(coloryellow);

                } else if (msg.equals(PlayConstant.BiancaiThree)) {
                    content = getString(R.string.bc3connect);
                    bianCaiHandler.sendEmptyMessage(4);
                    bcthree = 1;
                    bcsize++;
                    bc3tv.setTextColor(coloryellow);
                }


            }
        });

    }

    ////获取数据，更新ui
    private void setDataNum(String msg) {
        if (!TextUtils.isEmpty(msg) && msg.equals(getString(R.string.connectSuccess))) {

        }
        // Status messages are exactly seven characters, contain "_" and lack "_2_"; for example
        // "abc_404" splits into sender "abc" and code "404". Each such message vibrates before its
        // code is checked.
        if (!TextUtils.isEmpty(msg) && msg.contains("_") && msg.length() == 7&&!msg.contains("_2_")) {
            vibrator.vibrate(PlayConstant.Play_zdms);
            String[] msgip = msg.split("_");
            ////变彩断开连接///
            if (msgip[1].equals("404")) {
                // A 404 for a registered sender clears that slot: flag 0, count down, white label,
                // prompt, and its id emptied so later messages from it no longer match.
                if (PlayConstant.BiancaiOne.equals(msgip[0])) {
                    ////一号变彩断开/////

                    bcone = 0;
                    bcsize--;
                   bc1tv.setTextColor(colorwrite);
                    content =getString(R.string.bc1dis);
                    bianCaiHandler.sendEmptyMessage(4);
                    PlayConstant.BiancaiOne="";

                } else if (PlayConstant.BiancaiTwo.equals(msgip[0])) {

                    ////二号变彩断开/////

                    bctwo = 0;
                    bcsize--;
                  bc2tv.setTextColor(colorwrite);
                  content =getString(R.string.bc2dis);
                  bianCaiHandler.sendEmptyMessage(4);
                    PlayConstant.BiancaiTwo="";

                } else if (PlayConstant.BiancaiThree.equals(msgip[0])) {

                    ////三号变彩断开/////

                    bcthree = 0;
                    bcsize--;
                    bc3tv.setTextColor(colorwrite);
                    content = getString(R.string.bc3dis);
                    bianCaiHandler.sendEmptyMessage(4);
                    PlayConstant.BiancaiThree="";
                }
            }else if(msgip[1].equals("130")){
                // A 130 code vibrates a second time on top of the vibration above and shows the
                // test-signal prompt.
                vibrator.vibrate(PlayConstant.Play_zdms);
                content = getString(R.string.testSignal);
                bianCaiHandler.sendEmptyMessage(4);
            }
        }
        // Score messages carry sender, then 2, then the score: "abc_2_8.5" splits into "abc", "2",
        // "8.5". Each one vibrates, but the score is taken only after the round has ended.
        if(!TextUtils.isEmpty(msg)&&msg.contains("_2_")){
            vibrator.vibrate(PlayConstant.Play_zdms);
            // Example with BiancaiOne "A" and the other ids empty: a score from "B" takes slot 2,
            // and a later one from "C" is dropped because slot 3 needs BiancaiTwo set. With all
            // ids empty only slot 1 can ever score.
            if(isPlayend)
            setShowMsg(msg.split("_"));
        }

    }
    ///显示更新数据

    private void setShowMsg(String[] msgip) {

        // Slot rule: while BiancaiOne is empty, the first score lands in slot 1. Otherwise a sender
        // matching a registered id scores once, guarded by its getScore flag. An unregistered slot
        // takes the first sender not matching the slot before it, once. A repeat from an already
        // scored sender falls through all branches and is dropped.
        if ((TextUtils.isEmpty(PlayConstant.BiancaiOne) && getScore1 == -1) || (msgip[0].equals(PlayConstant.BiancaiOne) && getScore1 == -1)) {
            // 变彩一取值
            showMedgmentScore(1, msgip[2]);

        } else if ((TextUtils.isEmpty(PlayConstant.BiancaiTwo) && !TextUtils.isEmpty(PlayConstant.BiancaiOne) && !msgip[0].equals(PlayConstant.BiancaiOne) && getScore2 == -1) || (!TextUtils.isEmpty(PlayConstant.BiancaiTwo) && msgip[0].equals(PlayConstant.BiancaiTwo) && getScore2 == -1)) {
            // 变彩二取值
            showMedgmentScore(2, msgip[2]);
        } else if ((TextUtils.isEmpty(PlayConstant.BiancaiThree) && !TextUtils.isEmpty(PlayConstant.BiancaiTwo) && !msgip[0].equals(PlayConstant.BiancaiTwo) && getScore3 == -1) || (!TextUtils.isEmpty(PlayConstant.BiancaiThree) && msgip[0].equals(PlayConstant.BiancaiThree) && getScore3 == -1)) {

            ///// 变彩三取值
            showMedgmentScore(3, msgip[2]);
        }


    }
    //分数数据变更/////
    private void showMedgmentScore(int position, String msg) {
        // Each case closes its slot's guard, counts one more reported score and refreshes the
        // total; getCount rises before avergeScore runs, so the divisor is at least 1.
        switch (position) {
            case 1:

                getScore1=1;
                getCount++;
                // The text is parsed as a float and truncated toward zero for the total while the
                // label shows the raw text: "8.6" displays as 8.6 but adds 8.
                Score1 = (int) Float.parseFloat(msg);
                bc1score.setText(msg);
                acpszf.setText(avergeScore(Score1, Score2, Score3));
                break;
            case 2:
                getScore2=1;
                getCount++;
                Score2 = (int) Float.parseFloat(msg);
                bc2score.setText(msg);
                acpszf.setText(avergeScore(Score1, Score2, Score3));
                break;
            case 3:
                getScore3=1;
                getCount++;
                Score3 = (int) Float.parseFloat(msg);
                bc3score.setText(msg);
                acpszf.setText(avergeScore(Score1, Score2, Score3));
                break;
        }

    }
    ///////计算返回分数////

    private String avergeScore(int score1, int score2, int score3) {
        String s;
        // Integer average over getCount reported scores: -999 in score1 gives "0", -999 in score3
        // sums only the first two, otherwise all three are summed. Example after a start: slots 1
        // and 2 report 8 and 7, slot 3 stays 0, getCount is 2, so (8 + 7 + 0) / 2 = 7.
        if (score1 == -999) {
            s = "0";
        } else {
            if (score2 == -999) {
                String.valueOf(score1 / getCount);
            }
            if (score3 == -999) {
                s = String.valueOf((score1 + score2) / getCount);
            } else {
                s = String.valueOf((score1 + score2 + score3) / getCount);
            }
        }

        return s;
    }

    /**
     * The connection is closed only when some device id is registered, but an existing server is
     * always reset and this listener removed so no more callbacks reach the finishing activity;
     * then ids, timer, dialog and speech are released.
     */
    private void closeAll() {

        if (moreServer != null) {
            if (!TextUtils.isEmpty(PlayConstant.BiancaiOne) || !TextUtils.isEmpty(PlayConstant.BiancaiTwo) || !TextUtils.isEmpty(PlayConstant.BiancaiThree)) {
                moreServer.moreServerClose();
            }
            moreServer.resetMoreServer();
            moreServer.removeListener(this);
        }
        PlayConstant.BiancaiOne="";
        PlayConstant.BiancaiTwo="";
        PlayConstant.BiancaiThree="";
        stopTimer();
        closedialog();
        stopTtS();
    }

    private void closedialog() {
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }


    }


    /**
     * Same teardown as stopTimer but mlCount and the clock label are left as they are.
     */
    private void pauseTimer() {
        if (timer != null) {
            task.cancel();
            task = null;
            timer.cancel();
            timer.purge();
            timer = null;
            timeHandler.removeMessages(msg.what);
        }
    }
    /**
     * The speech utility is set up with the app id before the synthesizer is created; an init
     * failure is only logged.
     */
    private void initTts() {
        SpeechUtility.createUtility(context.getApplicationContext(), "appid=" + "YOUR_IFLYTEK_APP_ID");
        mTts = SpeechSynthesizer.createSynthesizer(context.getApplicationContext(), new InitListener() {
            @Override
            public void onInit(int code) {
               LogUtil.e(TAG, "tts code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    LogUtil.e(TAG, " tts 初始化失败,错误码：" + code);
                }
            }
        });
        // Language 1 selects the English voice at speed 75; any other value selects the Chinese
        // voice at speed 80.
        if (BleConstant.Language == 1) {
            //设置英文发音人
            mTts.setParameter("voice_name", "catherine");
            mTts.setParameter("speed", "75");
        } else {
            //设置中文发音人
            mTts.setParameter("voice_name", "xiaoyan");
            mTts.setParameter("speed", "80");
        }
        //设置音量和引擎类型
        mTts.setParameter("volume", "150");
        mTts.setParameter("engine_type", "cloud");
    }
    /**
     * Speaks through mSynListener; skipped when mTts is null.
     */
    private void tTsEveryTime(final String msg) {
        if (mTts != null) {
            mTts.startSpeaking(msg, mSynListener);
        }
    }
    private void stopTtS() {
        if (mTts != null) {
            // Runs from closeAll on exit: the listener is dropped, then the synthesizer is stopped
            // and destroyed.
            mSynListener = null;
            mTts.stopSpeaking();
            mTts.destroy();

        }

    }

    /**
     * Removes pending show and close messages so a delayed close cannot fire after finish, then
     * drops the handler; it is called on the two exit paths right before finish.
     */
    private void clearHandler(){

        if(bianCaiHandler!=null){
            bianCaiHandler.removeMessages(4);
            bianCaiHandler.removeMessages(5);
            bianCaiHandler=null;
        }

    }

    // 4：显示提示框，5：关闭提示框
    @SuppressLint("HandlerLeak")
    private Handler bianCaiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                // Any open prompt is dismissed first so only one dialog shows; a new one is built
                // from the current content and closed 500 ms later by message 5.
                case 4:
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    dialog = new CostomDialog(context,content, 0, 0.4,false);
                    dialog.show();

                    bianCaiHandler.sendEmptyMessageDelayed(5,500);
                    break;
                case 5:
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    public boolean iswifi(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and it is Wi-Fi; no active network returns
        // false.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
    @Override
    protected void onPause() {
        // Analytics page timing: the page visit ends on pause and starts again on resume.
        MobclickAgent.onPageEnd("GAME_品势"); //统计页面
        super.onPause();

    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_品势"); //统计页面
        super.onResume();
    }
}
