/*
 * Static helpers that check whether the Bluetooth adapter is present, enabled and fully in
 * STATE_ON, either by looking it up from a Context or from an adapter the caller passes in.
 */
package vrn.yz.android_play.BleUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙开启相关
 */
public class BleOpenUtil {

    /**
     * 蓝牙是否开启
     */
    public static boolean isBlueOpen(Context context) {
        // getAdapter returns null on hardware without Bluetooth, and the null check below treats
        // that case as not open.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // isEnabled alone can be true during STATE_TURNING_ON, so requiring STATE_ON rejects an
        // adapter that is still starting.
        return btAdapter != null && btAdapter.isEnabled() && btAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * 打开蓝牙
     */
    public static void openBlue(Activity context) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }


    public static boolean isBlueOpenSuccess(BluetoothAdapter btAdapter) {
        // Same three-part check as isBlueOpen, for callers that already hold an adapter.
        return btAdapter != null && btAdapter.isEnabled() && btAdapter.getState() == BluetoothAdapter.STATE_ON;
    }


}
