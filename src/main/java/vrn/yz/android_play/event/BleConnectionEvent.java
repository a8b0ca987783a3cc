/*
 * Holds the latest Bluetooth connection state in one process-wide instance: a status code, the
 * device, a battery level and a disconnect flag. Setters change that shared object in place, so
 * each reader sees whatever was set last.
 */
package vrn.yz.android_play.event;

import com.clj.fastble.data.BleDevice;

public class BleConnectionEvent {

    /**
     * Values 3 and 4 are also BleScanEvent codes with other meanings, so a status must be read
     * together with its event class.
     */
    public static final int BLE_CONNECTION_START = 0;
    public static final int BLE_CONNECTION_FAIL = 1;
    public static final int BLE_CONNECTION_SUCCESS = 2;
    public static final int BLE_CONNECTION_SUCCESS_ENERGY = 3;
    public static final int BLE_CONNECTION_DIS = 4;

    //开始连接 0
    //连接失败 1
    //连接成功 2
    //连接成功后返回电量 3
    //连接断开 4
    private int status;

    private boolean isActiveDisConnected;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built object; the second
     * check inside the lock keeps two threads from each creating one.
     */
    private static volatile BleConnectionEvent instance;

    public static BleConnectionEvent getInstance() {
        if (instance == null) {
            synchronized (BleConnectionEvent.class) {
                if (instance == null) {
                    instance = new BleConnectionEvent();
                }
            }
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    private int energy;

    private BleDevice bleDevice;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isActiveDisConnected() {
        return isActiveDisConnected;
    }

    public void setActiveDisConnected(boolean activeDisConnected) {
        isActiveDisConnected = activeDisConnected;
    }
}
