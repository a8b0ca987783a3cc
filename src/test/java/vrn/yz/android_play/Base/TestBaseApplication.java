/*
 * Sets up the application for each Robolectric test and then hands over to
 * BaseApplication.onCreate, which has to come last so that its own start sees the cleared static
 * state, the test-mode loader, the media info provider and the platform Retrofit has already
 * chosen.
 */
package vrn.yz.android_play.Base;

import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setup under Robolectric, used in place of BaseApplication (same package, "Test" + its name):
 * each test starts as a fresh app process would (no EventBus subscribers and no device lists left from
 * an earlier test), Fresco's native loader runs in test mode, the host's media player reports a
 * length for every sound, as a device's decoder would, and Retrofit sees Android, as on a device (it tells Android
 * by the VM's name), so that its callbacks run on the main thread. Everything else is BaseApplication's own start.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // Nulling the cached instance makes the next EventBus.getDefault() build a new bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        scanAllBleDevices.clear();
        connectedAllBleDevices.clear();
        connectedBleDevices.clear();
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Class.forName runs the class's static initialization now, while the property reads
        // Dalvik, and that choice then holds for the whole JVM; the finally puts the real name
        // back whether loading worked or not.
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
