package vrn.yz.android_play.Base;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host setup under Robolectric, used in place of BaseApplication (same package, "Test" + its name):
 * Fresco's native loader runs in test mode, and the host's media player reports a length for every
 * sound, as a device's decoder would. Everything else is BaseApplication's own start.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        super.onCreate();
    }
}
