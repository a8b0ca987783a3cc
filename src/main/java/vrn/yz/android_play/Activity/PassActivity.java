/*
 * Runs one level of the challenge mode against the punch device whose MAC address arrives in the
 * intent extras. A level starts with a ready sound, sometimes after a rules dialog. When that
 * sound ends, hits begin to count and a countdown runs for the level's time limit. Each hit event
 * from the matching device adds its power to the score and a bar to two side-by-side lists that
 * share one data list. When the countdown ends, the hit count and score choose a fail, star or
 * all-cleared screen. That screen's result either replays the level through getIntentData or
 * closes back to the level menu.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Srvice.BackGroundService;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.PassUtils;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;

/**
 * 闯关游戏界面
 */
public class PassActivity extends BaseActivty implements View.OnClickListener {


    private static int count;
    private RecyclerView mRecyclerView, mRecyclerView2;
    private CommonAdapter mAdapter, mAdapter2;
    SimpleDraweeView mBack;
    TextView mScore;
    TextView mTime;
    Timer timer;
    int recLen = 3;
    private String blemac;
    private long costTime = 0;//倒计时总时长，单位：毫秒
    /**
     * Read from the extras in getIntentData. Level 12 counts as the last one: passing it opens the
     * all-cleared screen instead of the star screen.
     */
    private int number = 0;//当前关卡序号
    private int curpasstime = 0;//当前关卡的通关时间
    private int curpassnumber = 0;//当前关卡的通关个数
    /**
     * Zeroed again when the ready sound ends, then compared with curpassnumber in getPassStatus.
     */
    private int getnumber = 0;//当前关卡击打数
    /**
     * Raw sum of hit powers. Every display, result extra and saved record divides it by 100, e.g.
     * hits of 250 and 380 give 630, shown as 6.
     */
    private int curScore = 0;
    private String TAG = PassActivity.class.getSimpleName();
    /**
     * Power of each hit, in order. Both adapters read this same list, so one add plus two notifies
     * keeps the bar row and the number row aligned.
     */
    private List<Integer> mDatas = new ArrayList<>();
    private CostomDialog disconnectDialog;
    /**
     * Set to 1 when the level's device disconnects. It is handed back to the caller when this
     * screen closes through a result with isfinish 0.
     */
    private int isdisconnect = 0;
    private TextView mPassNumer;
    /**
     * True only from the end of the ready sound until gotoResultView, so hit events outside a
     * round are ignored.
     */
    private boolean inTheGame = false;
    private MediaPlayer mediaPlayer;
    private Context context;
    SharedPreUtils sharedPreUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pass);
        LogUtil.e(TAG, "oncreate PassActivity........");
        context = this;


        // The ready sound gates each round. Its completion listener clears the hit count, opens
        // hit handling, starts the countdown and starts the background music.
        mediaPlayer = MediaPlayer.create(context, R.raw.readygo);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                getnumber = 0;
                inTheGame = true;
                setTime(curpasstime);
                startMusic();
            }
        });
        // Unregistered in onDestroy. The two @Subscribe methods receive hits and disconnects on
        // the main thread.
        EventBus.getDefault().register(this);
        initDialog();
        Bundle bundle = getIntent().getExtras();
        blemac = bundle.getString("blemac");
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        TextView mPassTitle = (TextView) findViewById(R.id.mPassTitle);
        mPassTitle.setTypeface(typeFace);
        mPassTitle.setText(getString(R.string.title_zhcg));
        mBack = (SimpleDraweeView) findViewById(R.id.back);
        mTime = (TextView) findViewById(R.id.mTime);
        mScore = (TextView) findViewById(R.id.mScore);
        mBack.setOnClickListener(this);
        mPassNumer = (TextView) findViewById(R.id.mPassNumer);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView2 = (RecyclerView) findViewById(R.id.recyclerview2);
        // Must exist before getIntentData, because the rules dialog built there reads the level's
        // hit count, time and difficulty from it.
        passUtils = new PassUtils();
        initRecyclerView();
        getIntentData(bundle);
    }

    private void initDialog() {
        // Shown when no device address was passed. Confirming clears BleConstant.STATE and closes
        // this screen; cancelling does nothing.
        disconnectDialog = new CostomDialog(context, getResources().getString(R.string.ble_noconnect), 0, 0.4);
        disconnectDialog.setClickListener(new CostomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                BleConstant.STATE = false;
                disconnectDialog.dismiss();
                finish();
            }

            @Override
            public void doCancel() {

            }
        });
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView2.setLayoutManager(linearLayoutManager2);

        // Bar row. Each bar's height follows the hit power, then is clamped: power 300 with HEIGHT
        // 1080 gives 300*2*1080/1800 = 360, inside 20..720. Power 5 gives 6, which is raised to
        // the minimum of 20.
        mAdapter = new CommonAdapter<Integer>(this, R.layout.item_textview, mDatas) {
            @Override
            protected void convert(ViewHolder holder, Integer power, int position) {
                TextView heighttv = holder.getView(R.id.heighttv);
                heighttv.setWidth(BleConstant.WIDTH * 1 / 12);
                double height = mDatas.get(position) * 2 * BleConstant.HEIGHT / 1800;
                if (height < 20)
                    height = 20;
                if (height > BleConstant.HEIGHT * 2 / 3)
                    height = BleConstant.HEIGHT * 2 / 3;
                heighttv.setHeight((int) height);
                // Bar backgrounds cycle through three drawables by position, so items 0, 3 and 6
                // share the first one.
                heighttv.setBackgroundResource(position % 3 == 0 ? R.drawable.zhcg_inthegame_item1 : position % 3 == 1 ? R.drawable.zhcg_inthegame_item2 : R.drawable.zhcg_inthegame_item3);
                TextView textview = holder.getView(R.id.mPlayNumbers);
                // The index label is hidden in this row; the second row shows it under each bar
                // instead.
                textview.setVisibility(View.GONE);
                textview.setText(position + 1 + "");
            }
        };


        // Number row. It uses the same item layout but hides the bar and shows the 1-based hit
        // index, so each number sits under its bar.
        mAdapter2 = new CommonAdapter<Integer>(this, R.layout.item_textview, mDatas) {
            @Override
            protected void convert(ViewHolder holder, Integer power, int position) {
                TextView heighttv = holder.getView(R.id.heighttv);
                heighttv.setVisibility(View.GONE);
                TextView textview = holder.getView(R.id.mPlayNumbers);
                textview.setText(position + 1 + "");
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView2.setAdapter(mAdapter2);
    }

    private PassUtils passUtils;

    /**
     * Starts or restarts a level from an extras bundle, which comes either from the launching
     * intent or from a result screen. The bundle must carry number, curpassnumber, curpasstime and
     * isdialog. blemac is the field read in onCreate, not taken from this bundle, so a replay
     * keeps the same device.
     */
    private void getIntentData(Bundle bundle) {
        if (!TextUtils.isEmpty(blemac)) {
            curScore = 0;
            getnumber = 0;
            mScore.setText("0");
            mTime.setText("00:00:00");
            // Clearing the shared list and notifying both adapters empties the bars and numbers
            // left from the previous attempt.
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
            mAdapter2.notifyDataSetChanged();
            number = bundle.getInt("number");
            //通关所需的击打个数
            curpassnumber = bundle.getInt("curpassnumber");
            //通关时间，单位：秒
            curpasstime = bundle.getInt("curpasstime");
            int isdialog = bundle.getInt("isdialog");
            // Language 0 puts the nopass prefix before the level number. Other languages show only
            // the number and the level suffix.
            if (BleConstant.Language == 0)
                mPassNumer.setText(getResources().getString(R.string.nopass) + number + getResources().getString(R.string.level));
            else {
                mPassNumer.setText(number + getResources().getString(R.string.level));
            }
            resetNumberAndShowDialog(isdialog);
        } else {
            if (disconnectDialog != null && !disconnectDialog.isShowing())
                disconnectDialog.show();
        }
        // Sent on every call, even when no device address was present. In that case the level
        // reported is whatever number held before, which is 0 on first start.
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", getLocalUserId());
        map.put("game", "GAME_综合闯关");
        map.put("game_level", String.valueOf(number));
        map.put("bt_count", String.valueOf(BaseApplication.connectedAllBleDevices.size()));
        MobclickAgent.onEvent(this, "game_start_parms", map);
    }

    /**
     * 规则界面
     *
     * @param isshowdialog 2 时先弹出关卡规则对话框，否则直接开始
     */
    private void resetNumberAndShowDialog(int isshowdialog) {

        // The dialog text is built from passUtils for this level. Confirming starts the ready
        // sound, and through it the round; cancelling closes the screen.
        if (isshowdialog == 2) {
            String passtitle = passUtils.getCurPassNumbers(number) + getResources().getString(R.string.numbers) + "/" + passUtils.getCurPassTime(number) + getString(R.string.secs);
            final CostomDialog dialog = new CostomDialog(context, passtitle, getString(R.string.difficult) + passUtils.getCurPassDegree(number), 0, passUtils.isred(number));
            dialog.setClickListener(new CostomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    dialog.dismiss();
                    mediaPlayer.start();
                }

                @Override
                public void doCancel() {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        } else
            mediaPlayer.start();
    }

    /**
     * Turns remaining milliseconds into elapsed time as minutes:seconds:hundredths, measured
     * against costTime. For costTime 30000 and cms 17345, tt is 12655, which gives 0 minutes, 12
     * seconds and 655 ms. The ms pad to 655 and are cut to 65, giving 00:12:65. A remainder of 7
     * ms pads to 007 and shows as 00.
     */
    private String getStringTime(long cms) {
        long tt = costTime - cms;
        long ss = tt / 1000 % 60;
        long mm = (tt / 1000) / 60;
        long ms = tt % 1000;
        // 毫秒补足三位后取前两位
        String mi = String.format(Locale.CHINA, "%03d", ms);
        if (mi.length() > 2)
            mi = mi.substring(0, 2);
        return String.format(Locale.CHINA, "%02d:%02d:%02d", mm, ss, Integer.valueOf(mi));
    }

    /**
     * 倒计时操作，显示已用时间
     *
     * @param timeSize 计数总时间,单位：秒
     */
    private void setTime(int timeSize) {
        // costTime is assigned inside the constructor call, so it is set before any tick reads it.
        // The timer is kept in a field so the back button and onDestroy can cancel it. Left
        // running, onFinish opens a result screen.
        countDownTicmer = new CountDownTimer(costTime = timeSize * 1000, 9) {
            public void onTick(long millisUntilFinished) {
                mTime.setText(getStringTime(millisUntilFinished));
            }

            public void onFinish() {
                // getStringTime(0) shows the full limit, e.g. 00:30:00 for 30 seconds, because the
                // last tick may stop short of it.
                mTime.setText(getStringTime(0));
                gotoResultView();
            }
        }.start();
    }

    private CountDownTimer countDownTicmer;

    @Override
    protected void onStop() {
        super.onStop();
        // Background music stops whenever this screen stops. Only the next ready sound's
        // completion starts it again.
        stopMusic();
    }

    /**
     * 判断是否，获取跳转那个界面
     */
    private void gotoResultView() {
        // Cleared first, so hit events arriving while the result screen opens are dropped.
        inTheGame = false;
        for (int i = 0; i < mDatas.size(); i++) {
            LogUtil.e(TAG, "mDatas number" + String.valueOf(mDatas.get(i)));
        }
        stopMusic();
        Intent intent;
        Bundle bundle;
        int result = getPassStatus(getnumber);
        // Level 12 with any passing status goes to the all-cleared screen under request 1002, with
        // no extras. Every other level goes to the fail screen (1003) or the star screen (1002)
        // with this attempt's figures.
        if (number == 12 && result != -1) {
            setSuccess(number, result);
            intent = new Intent(this, PassAllActivity.class);
            startActivityForResult(intent, 1002);
        } else {
            switch (result) {
                case -1:
                    intent = new Intent(this, PassFailActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("number", number);
                    bundle.putInt("curpassnumber", curpassnumber);
                    bundle.putInt("curpasstime", curpasstime);
                    // Sent already divided by 100, on the same scale as the on-screen score.
                    bundle.putInt("curscore", curScore / 100);
                    bundle.putInt("curhitnum", getnumber);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1003);
                    break;
                case 1:
                case 2:
                case 3:
                    setSuccess(number, result);
                    intent = new Intent(this, PassSuccessActivty.class);
                    bundle = new Bundle();
                    bundle.putInt("number", number);
                    bundle.putInt("curpassnumber", curpassnumber);
                    bundle.putInt("curpasstime", curpasstime);
                    bundle.putInt("curscore", curScore / 100);
                    bundle.putInt("curhitnum", getnumber);
                    bundle.putInt("starnum", result);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                    break;
            }
        }

        // The record check runs after every round, passed or failed. A score above the stored
        // maximum for this key is cached locally and also passed to addRecord.
        int score = curScore / 100;
        String c_time = getTimeForRecord(curpasstime);
        String c_limit = getLevelForRecord(curpasstime);
        String index = "max_record_speed_" + c_time + "_" + c_limit;

        int maxScore = getMaxRecord(index);
        if (score > maxScore) {
            showToast(getString(R.string.congratulationsRecord));
            addCacheRecord(index, score);
            addRecord(index, "2", score + "", c_time, c_limit, "");
        }

    }


    /**
     * 连接断开事件
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Only the level's own device counts here. The round itself keeps running; the flag is
        // reported when the screen closes.
        if (TextUtils.equals(event.getMac(), blemac)) {
            isdisconnect = 1;
            showToast(getString(R.string.disconnected));
        }
    }

    /**
     * 带有力度的值接收事件
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        if (inTheGame) {
            // Runs for every hit during a round, before the device check, so hits from any
            // connected device reach addHitTotalCountValue.
            addHitTotalCountValue();
            //接受的mac 等于当前设备mac
            if (TextUtils.equals(blemac, event.getMac())) {
                // Only hits from the level's device add to getnumber, the bars and curScore.
                getnumber++;
                refreshRecyclerView(event.getNewpower());
                getCurScore(event.getNewpower());
                mScore.setText(String.valueOf(curScore / 100));
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Cancelling keeps onFinish from opening a result screen after this screen has
                // closed.
                if (countDownTicmer != null)
                    countDownTicmer.cancel();
                stopMusic();
                finish();
                break;
        }
    }

    /**
     * 刷新RecyclerView
     *
     * @param power 当前击打力度
     */
    private void refreshRecyclerView(int power) {
        mDatas.add(power);
        mAdapter.notifyDataSetChanged();
        mAdapter2.notifyDataSetChanged();
        // Once there are more than 8 bars, both rows scroll to the end together so the newest hit
        // stays in view.
        if (mDatas.size() > 8) {
            mRecyclerView.smoothScrollToPosition(mDatas.size());
            mRecyclerView2.smoothScrollToPosition(mDatas.size());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume.....");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e(TAG, "onPause....");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.e(TAG, "onStart....");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.e(TAG, "onConfigurationChanged....");
    }

    /**
     * -1 未通关
     * 1~3 通关星级
     *
     * @param curHitNumber
     * @return
     */
    private int getPassStatus(int curHitNumber) {
        // Fewer hits than curpassnumber fails whatever the score. Otherwise the raw score picks
        // the stars: on level 6 the limits are 12000 and 18000, so a score of 15000 earns 2 stars.
        return curHitNumber < curpassnumber ? -1 : curScore < getStarBiaozhun(4000) ? 1 : curScore < getStarBiaozhun(6000) ? 2 : 3;
    }

    private int getStarBiaozhun(int x) {
        // The multiplier is number%4 + number/4. Level 3 gives 3+0 = 3, level 4 gives 0+1 = 1,
        // level 7 gives 3+1 = 4 and level 12 gives 0+3 = 3.
        return (number % 4 + number / 4) * x;
    }

    /**
     * 将击打力度累加到当前分数
     *
     * @param curHit
     * @return
     */
    private int getCurScore(int curHit) {
        this.curScore += curHit;
        return curScore;
    }

    /**
     * 记录每次通关的信息
     *
     * @param position 通关关卡序列
     * @param result
     */
    private void setSuccess(int position, int result) {
        if (sharedPreUtils == null)
            sharedPreUtils = new SharedPreUtils(context);
        // Cur_Psss holds the highest level passed and only grows. It compares against the field
        // number, which equals position at both call sites.
        if (sharedPreUtils.getInteger("Cur_Psss") < number) {
            sharedPreUtils.setInteger("Cur_Psss", number);
        }
        // Levels 1 to 12 have their star count written unconditionally, replacing the earlier
        // value for that level even when it was higher. Any other position stores only Cur_Psss.
        switch (position) {
            case 1:
                sharedPreUtils.setInteger("Pass_One", result);
                break;
            case 2:
                sharedPreUtils.setInteger("Pass_two", result);
                break;
            case 3:
                sharedPreUtils.setInteger("Pass_three", result);
                break;
            case 4:
                sharedPreUtils.setInteger("Pass_four", result);
                break;
            case 5:
                sharedPreUtils.setInteger("Pass_five", result);
                break;
            case 6:
                sharedPreUtils.setInteger("Pass_six", result);
                break;
            case 7:
                sharedPreUtils.setInteger("Pass_seven", result);
                break;
            case 8:
                sharedPreUtils.setInteger("Pass_eight", result);
                break;
            case 9:
                sharedPreUtils.setInteger("Pass_nine", result);
                break;
            case 10:
                sharedPreUtils.setInteger("Pass_ten", result);
                break;
            case 11:
                sharedPreUtils.setInteger("Pass_eleven", result);
                break;
            case 12:
                sharedPreUtils.setInteger("Pass_twelve", result);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops hit and disconnect events from reaching a closed screen.
        EventBus.getDefault().unregister(this);
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }

        if (countDownTicmer != null)
            countDownTicmer.cancel();
        // A ready sound still playing ends here, so its listener starts no round after the
        // player has left.
        if (mediaPlayer != null)
            mediaPlayer.release();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a plain back press, is ignored and leaves this
        // screen as it is.
        if (resultCode == RESULT_OK) {
            Intent intent;
            // Holds the result screen's extras. For a replay these are the level fields that
            // getIntentData reads.
            Bundle bundle = data.getExtras();
            int isfinish = bundle.getInt("isfinish");
            switch (requestCode) {
                case 1002:
                case 1003:
                    switch (isfinish) {
                        //每次闯关回到初始状态
                        case 0:
                            // Hands isdisconnect back to the caller and closes, ending play at
                            // this level.
                            intent = new Intent(this, PassMainActivty.class);
                            bundle = new Bundle();
                            bundle.putInt("isdisconnect", isdisconnect);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case 1:
                            // Replays using the result's own bundle, so the level, hit target and
                            // time come from the result screen, not the original intent.
                            getIntentData(bundle);
                            break;
                    }
                    break;
            }
        }
    }


    public void startMusic() {
        // Music runs in BackGroundService with music set to 1. It plays from the end of the ready
        // sound until stopMusic is called from gotoResultView, the back button or onStop.
        Intent intent = new Intent(this, BackGroundService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("music", 1);
        intent.putExtras(bundle);
        startService(intent);
    }

    public void stopMusic() {
        Intent intent = new Intent(this, BackGroundService.class);
        stopService(intent);
    }
}
