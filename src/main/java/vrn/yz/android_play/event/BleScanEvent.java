/*
 * Shared singleton describing scan progress: a status code, whether starting the scan succeeded,
 * one device and a list of scan results. Each setter overwrites the single instance, so listeners
 * only ever see the latest values.
 */
package vrn.yz.android_play.event;

import com.clj.fastble.data.BleDevice;

import java.util.List;

//正在扫描中  开始扫描结束
public class BleScanEvent {

    /**
     * Codes start at 3, so they overlap BleConnectionEvent's codes 3 and 4.
     */
    public static final int BLE_SCAN_START = 3;
    public static final int BLE_SCAN_ING = 4;
    public static final int BLE_SCAN_FINISH = 5;

    //开始扫描 3
    //正在扫描 4
    //扫描结束 5
    private int status;

    //判断是否开启扫描成功  还是更新
    private boolean startScanSuccess;

    private BleDevice bleDevice;

    /**
     * Holds the caller's list reference as given, so later changes to that list show up here.
     */
    private List<BleDevice> scanResultList;

    /**
     * volatile with the second null check inside the lock keeps one instance across threads.
     */
    private static volatile BleScanEvent instance;

    public static BleScanEvent getInstance() {
        if (instance == null) {
            synchronized (BleScanEvent.class) {
                if (instance == null) {
                    instance = new BleScanEvent();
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

    public boolean isStartScanSuccess() {
        return startScanSuccess;
    }

    public void setStartScanSuccess(boolean startScanSuccess) {
        this.startScanSuccess = startScanSuccess;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public List<BleDevice> getScanResultList() {
        return scanResultList;
    }

    public void setScanResultList(List<BleDevice> scanResultList) {
        this.scanResultList = scanResultList;
    }
}
