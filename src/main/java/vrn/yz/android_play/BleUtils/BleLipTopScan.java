/*
 * Wraps Android 5.0+ BLE scanning by registering this object itself as the ScanCallback.
 * scanLeDevice starts a scan through the adapter's LE scanner, and closeScan stops it. The adapter
 * and listener are static, so they are shared by every instance and replaced by the most recent
 * constructor call.
 */
package vrn.yz.android_play.BleUtils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import vrn.yz.android_play.Utils.LogUtil;

/**
 * 5.0以上扫描相关类
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleLipTopScan extends ScanCallback {
    private String ScanTAG = "ScanTAG";
    private Context context;
    static BluetoothManager bluetoothManager;
    private static BluetoothAdapter btAdapter;
    private Boolean isScanSuccess = false;
    private static BleInterface bleinterface;
    private String bikeMac;

    /**
     * Static fields are overwritten here, so creating a second scanner changes the adapter and
     * listener seen by the first.
     */
    public BleLipTopScan(BluetoothManager bm, BleInterface bInterface, Context ctx) {
        bluetoothManager = bm;
        btAdapter = bluetoothManager.getAdapter();
        bleinterface = bInterface;
        context = ctx;

    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result != null) {
            result.getDevice();
            result.getScanRecord();
        }

    }

    public void closeScan() {
        // Stopping matches on the callback object, so this must be the same instance that
        // scanLeDevice passed to startScan.
        btAdapter.getBluetoothLeScanner().stopScan(this);
    }

    /**
     * A Handler created this way binds to the constructing thread's Looper, so construction must
     * happen on a thread that has one.
     */
    private Handler scanHandler = new Handler();
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isScanSuccess) {
            }
        }
    };

    public void scanLeDevice() {
        LogUtil.e(ScanTAG, "5.0以上当前调用了一次开始扫描" + bikeMac);
        btAdapter.getBluetoothLeScanner().startScan(this);
    }

}
