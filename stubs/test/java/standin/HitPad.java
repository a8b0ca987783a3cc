/*
 * Stand-in for the BLE hit pad device, which this machine lacks: a plain simulated device driven through
 * Robolectric's Bluetooth shadows (ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
 * It advertises service ffe0 under its name and address, offers characteristic ffe1 (write + notify) and
 * answers the app's frames (AA BB | cmd | len | payload | CRC-16/MODBUS, high byte first): battery 0x10 -> 0x11
 * with its level, start 0x12, settings query 0x22 -> 0x23 with its vpts and times, 0x16 -> 0x17 (sets times),
 * 0x24 -> 0x25 (sets vpts). Frames with a wrong CRC or length get no answer. Replies and the connection come
 * a moment later (posted to the main looper), as from a real device; hit() sends at once.
 *
 * Use (under Robolectric, on the test thread):
 *   HitPad a = new HitPad("PAD-A", "00:11:22:33:44:01");  // switches the phone's Bluetooth on and advertises
 *   HitPad.connectAll(a, b);   // the device list connects them in this order: the app's slot order
 *   a.hit(120);                // a hit frame 0x13 of power 120; the app posts BleReceiveData(mac, 120)
 *   a.switchOff();             // the link drops; the app posts BleDisconnectEvent(mac)
 * connectAll opens BleListActivity, taps each pad's row in the scan list, waits for the handshake
 * (notify, 0x10, 0x11, 0x12) and closes the list, so BaseApplication.connectedAllBleDevices holds the pads
 * in the given order for game screens opened afterwards. Several pads may exist at once.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import vrn.yz.android_play.Activity.BleListActivity;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;

import static org.robolectric.Shadows.shadowOf;

public class HitPad {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = new ArrayList<>();
    private int battery = 5;
    private int vpts = 255;
    private int times = 100;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ffe1;
    private boolean notifying;
    private boolean started;

    /** A pad switched on and advertising; the phone's Bluetooth is switched on (radio enabled, LE present). */
    public HitPad(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = bluetoothOn();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::linked);
        // The advertisement always reports an RSSI of -50 and a timestamp of 0, where a real
        // radio's scan results vary with signal strength and time.
        ScanResult ad = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(ad);
        // Each scan already running gets this result once, while a real pad keeps advertising and
        // repeats its result for as long as the scan lasts.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), ad)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
            }
        }
    }

    /** The phone's Bluetooth switched on with LE support; returns its adapter. */
    public static BluetoothAdapter bluetoothOn() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** The battery level (0-5) that the next 0x11 reply reports. */
    public void setBattery(int level) {
        battery = level;
    }

    /** The pad's stored settings, reported in its 0x23 reply. */
    public void setSettings(int vpts, int times) {
        this.vpts = vpts;
        this.times = times;
    }

    /** Whether the app holds a GATT connection to this pad. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The pad switches off: its link to the app drops. */
    public void switchOff() {
        // Only the GATT link drops. Nothing here removes the pad's scan result from the scanner,
        // so unlike a powered-off device it can still turn up in later scans.
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Whether the app has sent the start frame 0x12 on the current connection. */
    public boolean isStarted() {
        return started && isConnected();
    }

    /** Every frame the app wrote to this pad, oldest first. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** One hit of the given power (0-3276): notifies AA BB 00 13 00 06 00 00 lo hi 00 00 CRC, (lo+256*hi)/20 = power. */
    public void hit(int power) {
        int raw = power * 20;
        send(frame(0x13, 0, 0, raw & 0xFF, raw >> 8, 0, 0));
    }

    /**
     * Connects the pads through the app's device list, in the given order (the games' slot order): opens
     * BleListActivity with the location permission granted, taps each pad's row of the scan list, waits until
     * each has had the handshake, then closes the list.
     */
    public static void connectAll(HitPad... pads) {
        Application context = RuntimeEnvironment.getApplication();
        bluetoothOn();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<BleListActivity> controller = Robolectric.buildActivity(BleListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = controller.get().findViewById(R.id.recycler_scanlist);
        for (HitPad pad : pads) {
            tapRow(list, pad.address);
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> allStarted(pads));
        controller.pause().stop().destroy();
    }

    /** Taps the row of the app's device list (scan or connected) that shows the device with this address. */
    public static void tapRow(RecyclerView list, String address) {
        List<?> rows = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) {
            if (((FastBleDeviceData) rows.get(i)).getBleDevice().getMac().equals(address)) {
                list.scrollToPosition(i);
                layOut(list);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new IllegalStateException("no row for " + address);
    }

    /** Runs a layout pass of the view at its current size (a screen's size if it has none yet). */
    public static void layOut(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
    }

    /** Runs the main looper's due tasks, letting the app's background pauses pass, until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean allStarted(HitPad[] pads) {
        for (HitPad pad : pads) {
            if (!pad.isStarted()) {
                return false;
            }
        }
        return true;
    }

    // ---- the device side ----

    /** Flags, the complete list of 16-bit services (ffe0) and the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF}, 0, 7);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult ad) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(ad)) {
                return true;
            }
        }
        return false;
    }

    /** The app opened a GATT client to this pad: offer ffe0/ffe1 and accept the link a moment later. */
    private void linked(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new Link(client));
        // Unlike a real pad, a connection attempt never fails or times out. It only becomes
        // connected once the test lets the main looper run this posted task.
        main.post(new Runnable() {
            @Override
            public void run() {
                gatt = newGatt;
                app = client;
                ffe1 = characteristic;
                notifying = false;
                started = false;
                shadowOf(newGatt).notifyConnection(address);
            }
        });
    }

    /** Passes the stack's events to the app's callback and takes in what the app writes to ffe1. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback client;

        Link(BluetoothGattCallback client) {
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = shadowOf(g).getLatestWrittenBytes();
            client.onCharacteristicWrite(g, characteristic, status);
            if (g == gatt && CHARACTERISTIC.equals(characteristic.getUuid()) && written != null) {
                receive(written.clone());
            }
        }
    }

    private void receive(byte[] data) {
        received.add(data);
        if (data.length < 8 || (data[0] & 0xFF) != 0xAA || (data[1] & 0xFF) != 0xBB
                || data.length != 8 + ((data[4] & 0xFF) << 8 | (data[5] & 0xFF))
                || crc(data, data.length - 2) != ((data[data.length - 2] & 0xFF) << 8 | (data[data.length - 1] & 0xFF))) {
            return;
        }
        int cmd = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        int last = data[data.length - 3] & 0xFF;
        switch (cmd) {
            case 0x10:
                reply(frame(0x11, battery, 0));
                break;
            case 0x12:
                started = true;
                break;
            case 0x16:
                times = last;
                reply(frame(0x17, 0, 0, 0, 0));
                break;
            case 0x22:
                reply(frame(0x23, 0, 0, vpts, times));
                break;
            case 0x24:
                vpts = last;
                reply(frame(0x25, 0, 0, 0, 0));
                break;
        }
    }

    private void reply(final byte[] frame) {
        main.post(new Runnable() {
            @Override
            public void run() {
                send(frame);
            }
        });
    }

    /** Sends these bytes as a notification on ffe1, if the app is linked and has enabled notifications. */
    public void send(byte[] frame) {
        if (!isConnected() || !notifying) {
            return;
        }
        ffe1.setValue(frame);
        // The app's callback is called directly on the calling thread, not delivered through the
        // Bluetooth stack as a real notification would be.
        app.onCharacteristicChanged(gatt, ffe1, frame);
    }

    /** AA BB | cmd (2) | payload length (2) | payload | CRC (high byte first). */
    public static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[8 + payload.length];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xBB;
        f[2] = (byte) (cmd >> 8);
        f[3] = (byte) cmd;
        f[4] = (byte) (payload.length >> 8);
        f[5] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[6 + i] = (byte) payload[i];
        }
        int crc = crc(f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** CRC-16/MODBUS (reflected polynomial 0xA001, start 0xFFFF) of the first n bytes. */
    static int crc(byte[] data, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
