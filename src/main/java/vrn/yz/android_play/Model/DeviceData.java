/*
 * Holds one classic Bluetooth device entry for a list: a display name, a choice flag and the
 * platform BluetoothDevice. Each field is reached through plain getters and setters that do no
 * checks.
 */
package vrn.yz.android_play.Model;

import android.bluetooth.BluetoothDevice;

public class DeviceData {
    private String DeviceName;
    private Boolean isChoosed;
    private BluetoothDevice bluetoothDevice;

    public DeviceData(String deviceName, Boolean isChoosed, BluetoothDevice bluetoothDevice) {
        DeviceName = deviceName;
        this.isChoosed = isChoosed;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public Boolean getChoosed() {
        return isChoosed;
    }

    public void setChoosed(Boolean choosed) {
        isChoosed = choosed;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Leaves bluetoothDevice null, so callers of getBluetoothDevice must handle entries built from
     * only a name and a flag.
     */
    public DeviceData(String deviceName, Boolean isChoosed) {
        DeviceName = deviceName;
        this.isChoosed = isChoosed;
    }
}
