/*
 * Shows the level-complete screen. It reads the finished level's number, hit and time limits,
 * score, hit count and star rating from the launching intent, plays a success sound once it loads,
 * loops a GIF, and animates the earned stars one after another. Each button puts a result bundle
 * on the caller with setResult and finishes, rather than starting an activity itself: "isfinish" 0
 * means go home, and 1 means open PassActivity with the level number and its limits. Next-level
 * limits come from PassUtils for number+1, while a replay sends back the values it received. The
 * back key is consumed, so this screen can be left only through its buttons.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.PassUtils;

/**
 * 通关成功界面
 */

public class PassSuccessActivty extends BaseActivty implements View.OnClickListener {

    /**
     * The level just passed, read from the "number" extra. The next button sends number+1 and the
     * replay button sends it unchanged.
     */
    private int number;
    ImageView mPlayNext;
    ImageView mPlayAgain;
    ImageView mPlayHome;
    GifImageView mSuccessGif;
    TextView mScoretv;
    TextView mTimetv;
    TextView mNumbertv;
    ImageView mLeftStar;
    ImageView mCenterStar;
    ImageView mRightStar;
    TextView mPassSucessNumber;

    private Context context;
    private PassUtils passUtils;
    private Handler handler = new Handler();
    /**
     * This time limit and the hit count below are stored as received and sent back as-is on
     * replay.
     */
    private int curpasstime;
    private int curpassnumber;
    /**
     * Allows one stream at a time and is released in onDestroy.
     */
    SoundPool soundPool;
    private int curhitnum;
    private int curScore;
    /**
     * Values 1 to 3 pick how many stars get the win image. Any other value leaves the images the
     * layout set.
     */
    private int starnum;
    /**
     * These three animations are chained in initAnimation, so the stars fly in left, then center,
     * then right.
     */
    private Animation myAnimation_Translate;
    private Animation myCenterAnimation;
    private Animation myRightAnimation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pass_success);

        context = this;
        passUtils = new PassUtils();
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        // load is asynchronous, so playback waits for the listener. The final id is captured for
        // use inside the callback.
        final int id = soundPool.load(context, R.raw.pass_success_voice, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Full volume on both channels, priority 0, no loop, normal rate.
                soundPool.play(id, 1, 1, 0, 0, 1);
            }
        });
        // The same typeface is applied to the title and to the level label.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        TextView mPassFailTitle = (TextView) findViewById(R.id.mPassFailTitle);
        mPassFailTitle.setTypeface(typeFace);
        mPassFailTitle.setText(getString(R.string.title_zhcg));

        mSuccessGif = (GifImageView) findViewById(R.id.mSuccessGif);
        // The cast relies on the layout giving this view a GIF source.
        GifDrawable gifDrawable = (GifDrawable) mSuccessGif.getDrawable();
        gifDrawable.start();
        // In the GIF library, a loop count of 0 means the animation repeats without end.
        gifDrawable.setLoopCount(0);
        //关联组件
        mPlayNext = (ImageView) findViewById(R.id.mPlayNext);
        mPlayAgain = (ImageView) findViewById(R.id.mPlayAgain);
        mPlayHome = (ImageView) findViewById(R.id.mPlayHome);
        mScoretv = (TextView) findViewById(R.id.mScoreTv);
        mTimetv = (TextView) findViewById(R.id.mTimeTv);
        mNumbertv = (TextView) findViewById(R.id.mNumberTv);
        mLeftStar = (ImageView) findViewById(R.id.success_left_star);
        mCenterStar = (ImageView) findViewById(R.id.success_center_star);
        mRightStar = (ImageView) findViewById(R.id.success_right_star);
        //关卡数量
        mPassSucessNumber = (TextView) findViewById(R.id.mPassSuccessNumber);
        mPassSucessNumber.setTypeface(typeFace, Typeface.BOLD);
        // The next button gets its listener later, in getInentData, because it depends on the
        // level number.
        mPlayAgain.setOnClickListener(this);
        mPlayHome.setOnClickListener(this);
        //获取关卡数量
        getInentData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.mPlayNext:
                //跳转关卡activty
                Intent nextIntent = new Intent(this, PassActivity.class);
                Bundle nextBundle = new Bundle();
                // isfinish 1 tells the caller to go to PassActivity, and isdialog 2 marks a
                // next-level or replay request.
                nextBundle.putInt("isfinish", 1);//跳转PassActivty
                nextBundle.putInt("number", number + 1);//本次关卡数量
                // Limits are looked up for the following level. For example, after level 3 these
                // calls ask PassUtils for level 4's hit count and time.
                nextBundle.putInt("curpassnumber",passUtils.getCurPassNumbers(number+1));//当前关卡的打锤次数
                nextBundle.putInt("curpasstime", passUtils.getCurPassTime(number+1));//当前关卡的游戏时长
                nextBundle.putInt("isdialog", 2);//关裤 下一关或者再来一次
                nextIntent.putExtras(nextBundle);
                // Nothing is launched here. The caller reads the bundle from this result and
                // decides what to do.
                setResult(RESULT_OK,nextIntent);
                finish();
                break;
            case R.id.mPlayHome:
                // This intent has no target class and carries only isfinish 0, which the caller
                // treats as a return home.
                Intent intent = new Intent();
                Bundle homebundle = new Bundle();
                homebundle.putInt("isfinish", 0);//跳转首页
                intent.putExtras(homebundle);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.mPlayAgain:
                //跳转关卡activty
                Intent passintent = new Intent(this, PassActivity.class);
                Bundle passBundle = new Bundle();
                passBundle.putInt("isfinish", 1);//跳转PassActivty
                // A replay resends the current level and the limits received for it, so the same
                // level starts again.
                passBundle.putInt("number", number);//本次关卡数量
                passBundle.putInt("curpassnumber",curpassnumber);//当前关卡的打锤次数
                passBundle.putInt("curpasstime", curpasstime);//当前关卡的游戏时长
                passBundle.putInt("isdialog", 2);//关裤 下一关或者再来一次
                passintent.putExtras(passBundle);
                setResult(RESULT_OK,passintent);
                finish();
                break;
        }
    }


    /**
     * 获取跳转值
     */
    private void getInentData() {
        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt returns 0 for any key that is absent.
        number = bundle.getInt("number");
        curpassnumber = bundle.getInt("curpassnumber");
        curpasstime = bundle.getInt("curpasstime");
        curScore = bundle.getInt("curscore");
        curhitnum = bundle.getInt("curhitnum");
        starnum = bundle.getInt("starnum");

        // Example: starnum 2 gives the left and center stars the win image and the right star the
        // lost image.
        switch (starnum) {
            case 1:
                mLeftStar.setImageResource(R.drawable.star_win);
                mCenterStar.setImageResource(R.drawable.star_lost);
                mRightStar.setImageResource(R.drawable.star_lost);
                break;
            case 2:
                mLeftStar.setImageResource(R.drawable.star_win);
                mCenterStar.setImageResource(R.drawable.star_win);
                mRightStar.setImageResource(R.drawable.star_lost);
                break;
            case 3:
                mLeftStar.setImageResource(R.drawable.star_win);
                mCenterStar.setImageResource(R.drawable.star_win);
                mRightStar.setImageResource(R.drawable.star_win);
                break;
        }
        // Called after the star images are set, so the animated stars show the final rating.
        initAnimation();

        mNumbertv.setText(String.valueOf(curhitnum));
        // The time is shown in seconds with an "s" suffix, e.g. 30 becomes "30s".
        mTimetv.setText(curpasstime + "s");
        mScoretv.setText(String.valueOf(curScore));
        mPassSucessNumber.setText(getResources().getString(R.string.nopass) + " " + number + " " + getResources().getString(R.string.level));
        // Example: after level 11 the next button works and sends 12. After level 12 it has no
        // listener, so tapping it does nothing.
        if (number < 12) {
            //关卡数量小于12 设置可以打开
            mPlayNext.setOnClickListener(this);
        } else {
            mPlayNext.setOnClickListener(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is reported as handled, which keeps back from closing this screen
        // without a result.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * 初始化动画3颗星星
     */
    private void initAnimation() {
        // Each animation moves its star from an offset of 0 to an offset equal to the star's
        // current x and y, over 1000 ms.
        myAnimation_Translate = new TranslateAnimation(0, mLeftStar.getX(), 0, mLeftStar.getY());
        myCenterAnimation = new TranslateAnimation(0, mCenterStar.getX(), 0, mCenterStar.getY());
        myRightAnimation = new TranslateAnimation(0, mRightStar.getX(), 0, mRightStar.getY());

        myAnimation_Translate.setDuration(1000);
        myCenterAnimation.setDuration(1000);
        myRightAnimation.setDuration(1000);

        // When the left star ends, the center star is shown and started. The center's end in turn
        // starts the right star, so the full sequence runs about three seconds.
        myAnimation_Translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCenterStar.setVisibility(View.VISIBLE);
                mCenterStar.startAnimation(myCenterAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        myCenterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRightStar.setVisibility(View.VISIBLE);
                mRightStar.startAnimation(myRightAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The left star starts last, after both listeners are attached, so the chain fires in
        // order.
        mLeftStar.setVisibility(View.VISIBLE);
        mLeftStar.startAnimation(myAnimation_Translate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sample and the stream when the screen goes away.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
