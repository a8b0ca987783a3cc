/*
 * Wraps a FastBle BleDevice with a display name, a choice flag, a prepared flag and an int power
 * value, all behind unchecked getters and setters. The constructor fills the first three and
 * starts every entry unprepared.
 */
package vrn.yz.android_play.Model;

import com.clj.fastble.data.BleDevice;

public class FastBleDeviceData {
    private String DeviceName;
    private Boolean isChoosed;
    private BleDevice bleDevice;
   private  boolean prepared;
    /**
     * No constructor sets power, so it reads 0 until setPower is called.
     */
    private int power;

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public FastBleDeviceData(String deviceName, Boolean isChoosed, BleDevice bleDevice) {
        DeviceName = deviceName;
        this.isChoosed = isChoosed;
        this.bleDevice = bleDevice;
        // A boolean field already defaults to false, and setPrepared is the only other place that
        // writes it.
        prepared=false;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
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

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }


}
