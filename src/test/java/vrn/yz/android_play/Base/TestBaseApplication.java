package vrn.yz.android_play.Base;

import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setup under Robolectric, used in place of BaseApplication (same package, "Test" + its name):
 * each test starts as a fresh app process would (no EventBus subscribers and no device lists left from
 * an earlier test), Fresco's native loader runs in test mode, and the host's media player reports a
 * length for every sound, as a device's decoder would. Everything else is BaseApplication's own start.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        scanAllBleDevices.clear();
        connectedAllBleDevices.clear();
        connectedBleDevices.clear();
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        super.onCreate();
    }
}
