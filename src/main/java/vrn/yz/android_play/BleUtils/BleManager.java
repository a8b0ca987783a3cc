/*
 * Process-wide registry keyed by device MAC string. One map holds the BleUtils instance that owns
 * each device's connection. The other holds an Integer per connected device, and BleUtils removes
 * a device's entry from it when the link drops unexpectedly. The getters return the live maps, so
 * callers that change them change the shared state.
 */
package vrn.yz.android_play.BleUtils;

import android.support.v4.util.ArrayMap;

import java.util.Map;

import vrn.yz.android_play.Utils.LogUtil;

public class BleManager {
    /**
     * ArrayMap is not synchronized, so all access should come from one thread, such as GATT
     * callbacks and the UI thread taking turns.
     */
    private static Map<String, BleUtils> deviceBleUtilsMap = new ArrayMap<>();

    /**
     * Entries are removed by BleUtils on an unexpected disconnect, so containsKey here reflects
     * links that have not dropped.
     */
    private static Map<String, Integer> connectDevice = new ArrayMap<>();
    private static String TAG = BleManager.class.getSimpleName();

    public static Map<String, BleUtils> getBleMap() {
        return deviceBleUtilsMap;
    }

    public static Map<String, Integer> getBleConnectMap() {
        return connectDevice;
    }

    /**
     * A repeated MAC replaces the earlier number.
     */
    public static void putToConnectMap(String deviceMac, Integer number) {
        connectDevice.put(deviceMac, number);
    }

    public static void removeFromConnectMap(String devdiceMac) {
        if (connectDevice != null) {
            if (connectDevice.containsKey(devdiceMac)) {
                connectDevice.remove(devdiceMac);
            }
        }
    }


    public static void clearConnectMap() {
        if (connectDevice != null) {
            if (connectDevice.size() > 0) {
                connectDevice.clear();
            }
        }
    }


    /**
     * A repeated MAC replaces the earlier instance, and the replaced instance's GATT connection is
     * not closed here.
     */
    public static void putToMap(String deviceMac, BleUtils bleUtils) {
        deviceBleUtilsMap.put(deviceMac, bleUtils);
    }

    public static void removeFromMap(String devdiceMac) {
        if (deviceBleUtilsMap != null) {
            if (deviceBleUtilsMap.containsKey(devdiceMac)) {
                deviceBleUtilsMap.remove(devdiceMac);
            }
        }
    }

    /**
     * Returns null for an unknown MAC, so callers must check before using the result.
     */
    public static BleUtils getFromMap(String deviceMac) {
        LogUtil.e(TAG, "iscontainsKey" + deviceBleUtilsMap.containsKey(deviceMac));
        return deviceBleUtilsMap != null && deviceBleUtilsMap.containsKey(deviceMac) ? deviceBleUtilsMap.get(deviceMac) : null;
    }

    public static void clearMap() {
        if (deviceBleUtilsMap != null) {
            if (deviceBleUtilsMap.size() > 0) {
                deviceBleUtilsMap.clear();
            }
        }
    }
}
