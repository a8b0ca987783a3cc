/*
 * Records a BluetoothDevice together with two int positions, deviceposition and curposition, and a
 * display name, all through plain getters and setters.
 */
package vrn.yz.android_play.Model;

import android.bluetooth.BluetoothDevice;

public class ParenttityDevice {
    private int curposition;
    private  int deviceposition ;
    private String DeviceName;
    private BluetoothDevice bluetoothDevice;

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public int getDeviceposition() {
        return deviceposition;
    }

    public void setDeviceposition(int deviceposition) {
        this.deviceposition = deviceposition;
    }

    public int getCurposition() {
        return curposition;
    }

    public void setCurposition(int curposition) {
        this.curposition = curposition;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Sets only the name, so both positions stay 0 and bluetoothDevice stays null.
     */
    public ParenttityDevice(String deviceName,Boolean isChoosed){
        DeviceName=deviceName;
    }

    /**
     * Sets the device and both positions but not the name, so getDeviceName returns null for
     * entries built this way.
     */
    public ParenttityDevice(BluetoothDevice bluetoothDevice,int deviceposition,int curposition){
        this.bluetoothDevice=bluetoothDevice;
        this.deviceposition=deviceposition;
        this.curposition=curposition;
    }
}
