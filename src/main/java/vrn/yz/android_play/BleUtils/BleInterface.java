/*
 * Callback contract through which BLE code reports outcomes per device, each with a message string
 * and success flag.
 */
package vrn.yz.android_play.BleUtils;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙相关结果接口
 */
public interface BleInterface {
    void connectResult(BluetoothDevice device, String result, boolean success);

    void scanResult(BluetoothDevice device);

    /**
     * The isEnergy flag is true for a battery-level reading and false for a computed power value.
     */
    void dataBingResult(BluetoothDevice device, String result, boolean success, Boolean isEnergy);

    void disconnetResult(BluetoothDevice device, String result, boolean success);

    void stopScanResult(BluetoothDevice device, String result, boolean success);

}
