/*
 * Connects HitPad devices through the app's Bluetooth path and checks what reaches the EventBus.
 * This test instance registers itself before each test and unregisters afterwards, and its three
 * @Subscribe methods write hits, test events and connection statuses into seen as strings. seen is
 * cleared after connecting, so only events from the frames under test are compared.
 */
package vrn.yz.android_play.fastBleUtils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.HitPad;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.event.BleConnectionEvent;
import vrn.yz.android_play.event.BleReceiveData;
import vrn.yz.android_play.event.BleTestEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FastBleUtilsTest {

    /**
     * A plain list is enough because the subscribers use EventBus's default posting mode, which
     * runs them on the posting thread, and the tests read seen right after sending, with no wait.
     */
    private final List<String> seen = new ArrayList<>();

    @Subscribe
    public void onHit(BleReceiveData data) {
        seen.add(data.getMac() + "=" + data.getNewpower());
    }

    @Subscribe
    public void onTest(BleTestEvent event) {
        seen.add("test " + event.getStatus());
    }

    @Subscribe
    public void onConnection(BleConnectionEvent event) {
        seen.add("connection " + event.getStatus());
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void aConnectedPadsHitReachesTheGamesWithItsPower() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad b = new HitPad("PAD-B", "00:11:22:33:44:02");
        // b is connected before a, and connectedAllBleDevices keeps that order, so index 0 is b.
        HitPad.connectAll(b, a);
        assertEquals(b.getAddress(), BaseApplication.connectedAllBleDevices.get(0).getBleDevice().getMac());
        assertEquals(a.getAddress(), BaseApplication.connectedAllBleDevices.get(1).getBleDevice().getMac());
        seen.clear();
        a.hit(500);
        b.hit(37);
        // Events come in the order the hits were sent, each keyed by its pad's MAC rather than by
        // connection order.
        assertEquals("[00:11:22:33:44:01=500, 00:11:22:33:44:02=37]", seen.toString());
    }

    @Test
    public void framesAreTakenByTheirFirstSixBytesAndShortOnesAreIgnored() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        HitPad.connectAll(a);
        seen.clear();
        byte[] hit = HitPad.frame(0x13, 0, 0, 0x23, 0x27, 0, 0);
        // The same hit cut to nine bytes is too short and posts nothing.
        a.send(java.util.Arrays.copyOf(hit, 9));
        // A frame with the 0x99 type byte posts nothing either.
        a.send(HitPad.frame(0x99, 0, 0));
        // low byte first: 0x23 + 256 * 0x27 = 10019, / 20 truncated = 500
        a.send(hit);
        // A 0x21 frame is posted as a BleTestEvent.
        a.send(HitPad.frame(0x21, 0, 0));
        assertEquals("[00:11:22:33:44:01=500, test 2]", seen.toString());
    }

    @Test
    public void theEnergyByteIsReadAsHex() {
        HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");
        a.setBattery(0x1C);
        HitPad.connectAll(a);
        // Power comes out as 0x1C, which is 28, the battery byte exactly as it was set.
        assertEquals(0x1C, BaseApplication.connectedAllBleDevices.get(0).getPower());
    }

    @Test
    public void aPeripheralWithoutTheFfe1CharacteristicIsDropped() {
        final String mac = "00:11:22:33:44:99";
        BluetoothDevice other = HitPad.bluetoothOn().getRemoteDevice(mac);
        // The interceptor answers the connection itself: it offers the expected service holding
        // only an ffe2 characteristic and then reports the link as connected.
        shadowOf(other).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(HitPad.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(mac);
        });
        // Bluetooth is set up directly here because this device is not connected through
        // HitPad.connectAll.
        FastBleUtils.initBleConfig(RuntimeEnvironment.getApplication());
        FastBleUtils.connectionDevices(mac);
        ShadowLooper.idleMainLooper();
        assertEquals("[connection 0, connection 4]", seen.toString());
        // The first GATT link opened to the device must end disconnected, because the device lacks
        // the ffe1 characteristic.
        assertFalse(shadowOf(shadowOf(other).getBluetoothGatts().get(0)).isConnected());
    }
}
