/*
 * Plays one looping track at a time. Each start call first releases the old player, then creates a
 * new one for the requested code, and onDestroy releases the last one. Sending code 3 and then 5
 * stops jsb_bg and loops home_bg. Sending any unmapped code silences the service without stopping
 * it.
 */
package vrn.yz.android_play.Srvice;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;

import vrn.yz.android_play.R;

/**
 * In-game background music. Started with the int extra "music" and played in a loop until the
 * service is stopped: 1 = a 闯关 round, 3 = PK and quick-leg matches, 4 = the 功力赛, 5 = the
 * 闯关 level menu. Other codes play nothing.
 */
public class BackGroundService extends Service {

    private MediaPlayer mediaPlayer;

    /**
     * Start-only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // A missing extra reads as 0 and so plays nothing.
        int res = getMusic(extras == null ? 0 : extras.getInt("music"));
        // A new start replaces whatever track is playing.
        release();
        if (res != 0) {
            // create returns null when the resource cannot be prepared, which leaves the service
            // silent instead of crashing.
            mediaPlayer = MediaPlayer.create(this, res);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        return START_NOT_STICKY;
    }

    private int getMusic(int music) {
        switch (music) {
            case 1:
                return R.raw.dgw_bg;
            case 3:
            case 4:
                return R.raw.jsb_bg;
            case 5:
                return R.raw.home_bg;
            default:
                return 0;
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
