/*
 * Shows the figures of a failed level attempt from the extras PassActivity sends: level, hits
 * needed, time limit, score already divided by 100 and hits made. A failure sound plays once it
 * has loaded. Play again returns the level fields with isfinish 1 and isdialog 2, so PassActivity
 * restarts the same level behind its rules dialog. Home returns isfinish 0. The back key is
 * swallowed, so these two buttons are the only way out.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

/**
 * 闯关模式失败界面
 */
public class PassFailActivity extends BaseActivty implements View.OnClickListener {
    SoundPool soundPool;
    private int number;
    private int curpassnumber;
    private int curpasstime;
    private int curScore;
    private int curhitnum;
    TextView mPassFailNumber, mScoretv, mTimetv, mNumbertv;
    ImageView mPlayAgain, mPlayNext, mPlayHome, mleftstar, mcenterstar, mrightstar;
    private Context context;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pass_failed);
        context =this;
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        TextView mPassFailTitle= (TextView) findViewById(R.id.mPassFailTitle);
        mPassFailTitle.setTypeface(typeface);
        mPassFailTitle.setText(getString(R.string.title_zhcg));
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        final int failed_music = soundPool.load(this, R.raw.pass_failed_voice, 1);
        // Playing from the load-complete listener means playback starts only once the sample is
        // ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(failed_music, 1, 1, 0, 0, 1);
            }
        });
        mPlayHome = (ImageView) findViewById(R.id.mPlayHome);
        mPlayAgain = (ImageView) findViewById(R.id.mPlayAgain);
        mScoretv = (TextView) findViewById(R.id.mScoreTv);
        mTimetv = (TextView) findViewById(R.id.mTimeTv);
        mNumbertv = (TextView) findViewById(R.id.mNumberTv);
        mPassFailNumber = (TextView) findViewById(R.id.mPassFailNumber);
        mPassFailNumber.setTypeface(typeface, Typeface.BOLD);
        mPlayNext = (ImageView) findViewById(R.id.mPlayNext);
        mPlayAgain.setOnClickListener(this);
        mPlayHome.setOnClickListener(this);
        getInentData();
    }

    private void getInentData() {
        Bundle bundle = getIntent().getExtras();
        // Missing keys read as 0, so the sender must supply all five.
        number = bundle.getInt("number");
        curpassnumber = bundle.getInt("curpassnumber");
        curpasstime = bundle.getInt("curpasstime");
        curScore = bundle.getInt("curscore");
        curhitnum = bundle.getInt("curhitnum");
        mNumbertv.setText(String.valueOf(curhitnum));
        // This is the level's time limit in seconds, not the time spent.
        mTimetv.setText(curpasstime + "s");
        mScoretv.setText(String.valueOf(curScore));
        mPassFailNumber.setText(getResources().getString(R.string.nopass) + " " + number + " " + getResources().getString(R.string.level));
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle;
        switch (view.getId()) {
            case R.id.mPlayAgain:
                intent = new Intent();
                bundle = new Bundle();
                // These keys mirror what PassActivity.getIntentData reads. isdialog 2 makes it
                // show the rules dialog before the ready sound.
                bundle.putInt("isfinish", 1);
                bundle.putInt("number", number);
                bundle.putInt("curpassnumber", curpassnumber);
                bundle.putInt("curpasstime", curpasstime);
                bundle.putInt("isdialog", 2);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.mPlayHome:
                intent = new Intent();
                bundle = new Bundle();
                bundle.putInt("isfinish", 0);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without this, back would close the screen with no RESULT_OK. PassActivity ignores that
        // and would stay on its ended round.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded failure sound when the screen goes away.
        if (soundPool != null)
            soundPool.release();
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
