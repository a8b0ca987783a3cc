/*
 * Final screen shown after the last level is passed. It plays a success sound two seconds after
 * opening and loops a victory animation from the app's assets. The home button returns isfinish 0,
 * which makes PassActivity close back toward the level menu.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

/**
 * 闯关模式彻底通关界面
 */
public class PassAllActivity extends BaseActivty implements View.OnClickListener {
    private ImageView mPlayHome;

    SimpleDraweeView mSuccessGif;
    private Context context;
    private SoundPool soundPool;
    private int success_muisc;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_passall);
        context = this;
        // A one-stream pool. The sample loads asynchronously, and the delayed runnable, not a load
        // listener, plays it.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        success_muisc = soundPool.load(context, R.raw.pass_success_voice, 1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(success_muisc, 1, 1, 0, 0, 1);
            }
        },2000);
        mSuccessGif= (SimpleDraweeView) findViewById(R.id.mSuccessGif);
        mPlayHome = (ImageView) findViewById(R.id.mHome);
        mPlayHome.setOnClickListener(this);
        // With auto-play set, Fresco starts the GIF animation once it is decoded, with no further
        // calls.
        DraweeController draweeController= Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true)
                .setUri(Uri.parse("asset://vrn.yz.android_play/victory_rotate.gif"))
                .build();
        mSuccessGif.setController(draweeController);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mHome:
                // isfinish 0 is the value PassActivity treats as leaving the challenge screens.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("isfinish", 0);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed play and frees the loaded sound when the screen goes away.
        handler.removeCallbacksAndMessages(null);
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
