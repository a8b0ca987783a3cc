/*
 * Stand-in for FastBle's BleManager (com.clj.fastble), which no registry serves: written from its callers
 * (BaseApplication, FastBleUtils, BleListActivity). Does the work on Android's BLE API:
 * - scan: BluetoothLeScanner with the scan rule's service-UUID filter, each device reported once, stopped
 *   after the rule's timeout;
 * - connect: BluetoothDevice.connectGatt, then service discovery; a failed or timed-out attempt
 *   (setConnectOverTime) is retried setReConnectCount times, that interval apart;
 * - notify: enables the characteristic's notifications and writes its Client Characteristic Configuration
 *   descriptor; changed values go to the notify callback;
 * - write: data split into packets of setSplitWriteNum bytes, each written after the last was confirmed;
 * - notify and write fail after setOperateTimeout without an answer;
 * - disconnect one or all, and the connected devices are known.
 * Every callback runs on the main thread. enableLog logs the steps.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Handler handler = new Handler(Looper.getMainLooper());
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback platformScanCallback;
    private Runnable scanTimeout;
    private final List<BleDevice> scanned = new ArrayList<>();
    /** Connections by MAC address, from the start of a connect until the device is disconnected. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    /** One device's link: its GATT client and the operation waiting for an answer. */
    private static class Connection {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        int attempt;
        int retriesLeft;
        boolean connected;
        boolean activeDisconnect;
        Runnable connectTimeout;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BleNotifyCallback pendingNotify;
        Runnable notifyTimeout;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        List<byte[]> packets;
        int written;
        Runnable writeTimeout;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Starts afresh: no scan running and no device connected. */
    public void init(Application app) {
        handler = new Handler(Looper.getMainLooper());
        scanState = BleScanState.STATE_IDLE;
        scanned.clear();
        connections.clear();
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, intervalMillis);
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isSupportBle() {
        return context != null && adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    // ---- scan ----

    public void scan(final BleScanCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                startScan(callback);
            }
        });
    }

    private void startScan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanState == BleScanState.STATE_SCANNING || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : scanRule.getServiceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Always queued, as the platform does: a result never arrives inside startScan itself.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        found(result, callback);
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        finishScan(scanner, callback);
                    }
                });
            }
        };
        scanned.clear();
        try {
            scanner.startScan(filters.isEmpty() ? null : filters, settings, platformScanCallback);
        } catch (RuntimeException e) {
            log("scan could not start: " + e);
            callback.onScanStarted(false);
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        callback.onScanStarted(true);
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                finishScan(scanner, callback);
            }
        };
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private void found(ScanResult result, BleScanCallback callback) {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        if (!advertisesRuleService(record)) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        if (findScanned(device.getAddress()) != null) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device, record == null ? null : record.getDeviceName());
        scanned.add(bleDevice);
        callback.onScanning(bleDevice);
    }

    /** The platform filters by service already; results from a filterless source are checked here too. */
    private boolean advertisesRuleService(ScanRecord record) {
        UUID[] wanted = scanRule.getServiceUuids();
        if (wanted.length == 0) {
            return true;
        }
        if (record == null || record.getServiceUuids() == null) {
            return false;
        }
        for (UUID uuid : wanted) {
            if (record.getServiceUuids().contains(new ParcelUuid(uuid))) {
                return true;
            }
        }
        return false;
    }

    private void finishScan(BluetoothLeScanner scanner, BleScanCallback callback) {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        try {
            scanner.stopScan(platformScanCallback);
        } catch (RuntimeException e) {
            log("scan could not stop: " + e);
        }
        scanState = BleScanState.STATE_IDLE;
        callback.onScanFinished(new ArrayList<>(scanned));
    }

    private BleDevice findScanned(String mac) {
        for (BleDevice device : scanned) {
            if (device.getMac().equals(mac)) {
                return device;
            }
        }
        return null;
    }

    // ---- connect and disconnect ----

    public void connect(final String mac, final BleGattCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                BleDevice device = findScanned(mac);
                if (device == null) {
                    device = new BleDevice(adapter.getRemoteDevice(mac), null);
                }
                // This stub never checks that Bluetooth is on, so the attempt goes on to
                // connectGatt. The library's connect reports onConnectFail at once, before
                // onStartConnect, when the adapter is off.
                callback.onStartConnect();
                if (connections.containsKey(mac)) {
                    callback.onConnectFail(device, new BleException("already connecting or connected"));
                    return;
                }
                Connection connection = new Connection(device, callback);
                connection.retriesLeft = reConnectCount;
                connections.put(mac, connection);
                attemptConnect(connection);
            }
        });
    }

    private void attemptConnect(final Connection c) {
        final int attempt = ++c.attempt;
        c.gatt = null;
        c.connectTimeout = new Runnable() {
            @Override
            public void run() {
                connectFailed(c, "connect timed out");
            }
        };
        handler.postDelayed(c.connectTimeout, connectOverTime);
        BluetoothGattCallback gattCallback = new GattCallback(c, attempt);
        BluetoothDevice device = c.device.getDevice();
        BluetoothGatt gatt;
        try {
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(context, scanRule.isAutoConnect(), gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, scanRule.isAutoConnect(), gattCallback);
        } catch (SecurityException e) {
            gatt = null;
        }
        if (c.attempt != attempt) {
            return;
        }
        if (gatt == null) {
            connectFailed(c, "connectGatt gave no connection");
        } else if (c.gatt == null) {
            c.gatt = gatt;
        }
    }

    private void connectFailed(final Connection c, String reason) {
        log(c.device.getMac() + ": " + reason);
        handler.removeCallbacks(c.connectTimeout);
        c.attempt++;
        if (c.gatt != null) {
            c.gatt.disconnect();
            c.gatt.close();
            c.gatt = null;
        }
        if (c.retriesLeft > 0) {
            c.retriesLeft--;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(c.device.getMac()) == c) {
                        attemptConnect(c);
                    }
                }
            }, reConnectInterval);
        } else {
            connections.remove(c.device.getMac());
            c.callback.onConnectFail(c.device, new BleException(reason));
        }
    }

    private void onConnectionStateChange(Connection c, BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!c.connected && !gatt.discoverServices()) {
                connectFailed(c, "service discovery did not start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (c.connected) {
                disconnected(c, gatt, status);
            } else {
                connectFailed(c, "connection failed, status " + status);
            }
        }
    }

    private void onServicesDiscovered(Connection c, BluetoothGatt gatt, int status) {
        if (c.connected) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(c, "service discovery failed, status " + status);
            return;
        }
        handler.removeCallbacks(c.connectTimeout);
        c.connected = true;
        log(c.device.getMac() + ": connected");
        c.callback.onConnectSuccess(c.device, gatt, status);
    }

    private void disconnected(Connection c, BluetoothGatt gatt, int status) {
        if (connections.get(c.device.getMac()) != c) {
            return;
        }
        connections.remove(c.device.getMac());
        c.attempt++;
        c.connected = false;
        log(c.device.getMac() + ": disconnected, status " + status);
        failPending(c, "disconnected");
        gatt.close();
        c.callback.onDisConnected(c.activeDisconnect, c.device, gatt, status);
    }

    public void disconnect(final BleDevice device) {
        onMain(new Runnable() {
            @Override
            public void run() {
                final Connection c = connections.get(device.getMac());
                if (c == null || !c.connected) {
                    return;
                }
                c.activeDisconnect = true;
                final BluetoothGatt gatt = c.gatt;
                gatt.disconnect();
                // A stack that never reports the disconnection still ends the link here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disconnected(c, gatt, BluetoothGatt.GATT_SUCCESS);
                    }
                }, operateTimeout);
            }
        });
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) {
            disconnect(c.device);
        }
    }

    public boolean isConnected(BleDevice device) {
        Connection c = device == null ? null : connections.get(device.getMac());
        return c != null && c.connected;
    }

    // ---- notify and write ----

    public void notify(final BleDevice device, final String serviceUuid, final String characteristicUuid,
                       final BleNotifyCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                final Connection c = connections.get(device.getMac());
                final BluetoothGattCharacteristic characteristic = characteristic(c, serviceUuid, characteristicUuid);
                if (characteristic == null) {
                    callback.onNotifyFailure(new BleException("not connected or no such characteristic"));
                    return;
                }
                if (c.pendingNotify != null) {
                    callback.onNotifyFailure(new BleException("another notify is being set up"));
                    return;
                }
                if (!c.gatt.setCharacteristicNotification(characteristic, true)) {
                    callback.onNotifyFailure(new BleException("notification could not be enabled"));
                    return;
                }
                c.notifyCallbacks.put(characteristic.getUuid(), callback);
                BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // A characteristic with no Client Characteristic Configuration descriptor counts
                // as a success in this stub. The library's notify calls onNotifyFailure when that
                // descriptor is missing.
                if (config == null) {
                    callback.onNotifySuccess();
                    return;
                }
                // An indicate-only characteristic gets the indication value in this stub. The
                // library's notify always writes the notification value and leaves indications to
                // its separate indicate call.
                boolean indicateOnly = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                config.setValue(indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                c.pendingNotify = callback;
                c.notifyTimeout = new Runnable() {
                    @Override
                    public void run() {
                        notifyAnswered(c, characteristic.getUuid(), false);
                    }
                };
                handler.postDelayed(c.notifyTimeout, operateTimeout);
                if (!c.gatt.writeDescriptor(config)) {
                    notifyAnswered(c, characteristic.getUuid(), false);
                }
            }
        });
    }

    private void notifyAnswered(Connection c, UUID characteristicUuid, boolean success) {
        BleNotifyCallback callback = c.pendingNotify;
        if (callback == null) {
            return;
        }
        c.pendingNotify = null;
        handler.removeCallbacks(c.notifyTimeout);
        if (success) {
            callback.onNotifySuccess();
        } else {
            c.notifyCallbacks.remove(characteristicUuid);
            callback.onNotifyFailure(new BleException("the notify descriptor write failed or timed out"));
        }
    }

    public void write(final BleDevice device, final String serviceUuid, final String characteristicUuid,
                      final byte[] data, final BleWriteCallback callback) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Connection c = connections.get(device.getMac());
                BluetoothGattCharacteristic characteristic = characteristic(c, serviceUuid, characteristicUuid);
                if (characteristic == null || data == null) {
                    callback.onWriteFailure(new BleException("not connected, no such characteristic or no data"));
                    return;
                }
                if (c.writeCallback != null) {
                    callback.onWriteFailure(new BleException("another write is in progress"));
                    return;
                }
                c.writeCallback = callback;
                c.writeCharacteristic = characteristic;
                c.packets = split(data);
                c.written = 0;
                writeNextPacket(c);
            }
        });
    }

    private List<byte[]> split(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        int size = splitWriteNum > 0 ? splitWriteNum : Math.max(1, data.length);
        for (int from = 0; from < data.length; from += size) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        if (packets.isEmpty()) {
            packets.add(new byte[0]);
        }
        return packets;
    }

    private void writeNextPacket(final Connection c) {
        c.writeTimeout = new Runnable() {
            @Override
            public void run() {
                writeFailed(c, "write timed out");
            }
        };
        handler.postDelayed(c.writeTimeout, operateTimeout);
        c.writeCharacteristic.setValue(c.packets.get(c.written));
        if (!c.gatt.writeCharacteristic(c.writeCharacteristic)) {
            writeFailed(c, "write did not start");
        }
    }

    private void onCharacteristicWrite(Connection c, UUID uuid, int status) {
        if (c.writeCallback == null || !c.writeCharacteristic.getUuid().equals(uuid)) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeFailed(c, "write failed, status " + status);
            return;
        }
        handler.removeCallbacks(c.writeTimeout);
        BleWriteCallback callback = c.writeCallback;
        int total = c.packets.size();
        byte[] justWritten = c.packets.get(c.written++);
        boolean more = c.written < total;
        if (!more) {
            c.writeCallback = null;
        }
        callback.onWriteSuccess(c.written, total, justWritten);
        if (more) {
            writeNextPacket(c);
        }
    }

    private void writeFailed(Connection c, String reason) {
        BleWriteCallback callback = c.writeCallback;
        if (callback == null) {
            return;
        }
        c.writeCallback = null;
        handler.removeCallbacks(c.writeTimeout);
        callback.onWriteFailure(new BleException(reason));
    }

    private void failPending(Connection c, String reason) {
        writeFailed(c, reason);
        if (c.pendingNotify != null) {
            notifyAnswered(c, null, false);
        }
    }

    private static BluetoothGattCharacteristic characteristic(Connection c, String serviceUuid, String characteristicUuid) {
        if (c == null || !c.connected) {
            return null;
        }
        BluetoothGattService service = c.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void onCharacteristicChanged(Connection c, UUID uuid, byte[] value) {
        BleNotifyCallback callback = c.notifyCallbacks.get(uuid);
        if (callback != null) {
            callback.onCharacteristicChanged(value);
        }
    }

    // ---- platform callbacks, moved to the main thread ----

    /** Hands one connect attempt's GATT events to the main thread; events of an abandoned attempt are dropped. */
    private class GattCallback extends BluetoothGattCallback {
        private final Connection c;
        private final int attempt;

        GattCallback(Connection c, int attempt) {
            this.c = c;
            this.attempt = attempt;
        }

        private void handle(final BluetoothGatt gatt, final Runnable action) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (c.attempt == attempt && connections.get(c.device.getMac()) == c) {
                        c.gatt = gatt;
                        action.run();
                    } else if (!c.connected || c.gatt != gatt) {
                        gatt.close();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handle(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onConnectionStateChange(c, gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handle(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onServicesDiscovered(c, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            handle(gatt, new Runnable() {
                @Override
                public void run() {
                    notifyAnswered(c, descriptor.getCharacteristic().getUuid(), status == BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            handle(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onCharacteristicWrite(c, uuid, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(gatt, characteristic.getUuid(), value == null ? new byte[0] : value.clone());
        }

        /** Android 13 and later hand the value over directly instead of through the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, characteristic.getUuid(), value.clone());
        }

        private void changed(BluetoothGatt gatt, final UUID uuid, final byte[] value) {
            handle(gatt, new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onCharacteristicChanged(c, uuid, value);
                }
            });
        }
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
