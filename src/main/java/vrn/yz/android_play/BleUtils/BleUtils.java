/*
 * Owns one device's GATT connection and turns its notifications into callback results. connect
 * opens the link. The connected callback starts service discovery and plays a sound. Discovery
 * finds the configured service and characteristic, enables notifications on it and writes an empty
 * value. Each notification is then decoded either as a one-shot battery reading, after setEnergy,
 * or as a power value, and reported through BleInterface. On disconnect the instance either
 * reports failure and clears its BleManager connect-map entry, or, after setFinish and
 * removeListener, closes the GATT.
 */
package vrn.yz.android_play.BleUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.List;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.ToDecimal;

/**
 * 蓝牙连接以及数据读取
 */

public class BleUtils {
    /**
     * Compared with String.equals against UUID.toString(), which is lowercase and hyphenated, so
     * configured values must use that exact form.
     */
    private static String DEVICE_ZHIZHEN_SERVICE = "";
    public static String DEVICE_ZHIZHEN_CHARACTERRA = "";
    private BluetoothDevice device;
    /**
     * Static sound IDs and pool are shared by all instances, and each constructor overwrites them
     * with freshly loaded ones.
     */
    private static int bluetooth_con, bluetooth_dis;
    private static SoundPool sp;
    private String TAG = BleUtils.class.getSimpleName();
    private BleInterface mbleInterface = null;
    private Context context;
    /**
     * Holding "energy" routes the next notification to battery decoding. Any other value routes it
     * to backnumber.
     */
    private String energy = "other";
    /**
     * When true, a disconnect is treated as intended: no failure is reported, and the GATT is
     * closed if the listener has been removed.
     */
    private Boolean isfinish = false;
    /**
     * Set during service discovery and reused by readContinue, so it stays null until discovery
     * has matched the characteristic.
     */
    private BluetoothGattCharacteristic gattCharacteristicTemp;
    private Boolean isInfinite;

    private BluetoothGatt mBluetoothGatt;

    public BleUtils(BleInterface ble, Context ctx) {
        mbleInterface = ble;
        context = ctx;
        initMusic();
    }

    public void setCallback(BleInterface bleInterface) {
        mbleInterface = bleInterface;
        LogUtil.e(TAG, mbleInterface == null ? " set  callback bleinterface null" : " set callback bleinterface not null");
    }

    public void initMusic() {
        // With maxStreams 1, starting a new sound stops any sound still playing.
        sp = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        bluetooth_con = sp.load(context, R.raw.bluetoothcon, 1);
        bluetooth_dis = sp.load(context, R.raw.bluetoothdis, 1);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                LogUtil.i(TAG, "onLoadComplete...");
            }
        });
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        // Closing the old client first stops its callbacks from also firing on this shared
        // mGattCallback.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false makes a single direct attempt, and the application context keeps the
        // connection from holding an Activity.
        mBluetoothGatt = bluetoothDevice.connectGatt(BaseApplication.getInstance(), false, mGattCallback);
        device = bluetoothDevice;
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mbleInterface != null) {
                    mbleInterface.connectResult(device, "", true);
                    // Service discovery and the connect sound happen only when a listener is set,
                    // so connecting with no listener leaves the characteristic unsubscribed.
                    mBluetoothGatt.discoverServices();
                    sp.play(bluetooth_con, 1, 1, 0, 0, 1);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The disconnect sound plays whether or not the disconnect was intended.
                sp.play(bluetooth_dis, 1, 1, 0, 0, 1);
                if (!isfinish) {
                    if (mbleInterface != null) {
                        if (BleManager.getBleConnectMap() != null) {
                            if (BleManager.getBleConnectMap().containsKey(device.getAddress())) {
                                BleManager.removeFromConnectMap(device.getAddress());
                            }
                        }
                        // The GATT status code is passed as the result string so the listener can
                        // see why the link dropped.
                        mbleInterface.connectResult(device, status + "", false);
                    }
                } else {
                    if (isfinish) {
                        if (mbleInterface == null) {
                            // Closing here requires setFinish and removeListener to both have been
                            // called before the disconnect arrives. Otherwise this client is left
                            // open.
                            closeBlueGatt();
                        }
                    }
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    // Only the service whose UUID matches is searched for the characteristic.
                    if (mBluetoothGatt != null && DEVICE_ZHIZHEN_SERVICE.equals(gattService.getUuid().toString())) {
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (DEVICE_ZHIZHEN_CHARACTERRA.equals(gattCharacteristic.getUuid().toString())) {
                                gattCharacteristicTemp = gattCharacteristic;
                                // This enables delivery to onCharacteristicChanged on the phone
                                // side, and the empty write that follows is sent to the device.
                                mBluetoothGatt.setCharacteristicNotification(gattCharacteristicTemp, true);
                                gattCharacteristicTemp.setValue(new byte[]{});
                                mBluetoothGatt.writeCharacteristic(gattCharacteristicTemp);
                                // Stops after the first matching characteristic, so only one write
                                // is issued from each matching service.
                                break;
                            }
                        }
                    }
                }
            } else {
                LogUtil.i(TAG, "onServicesDiscovered  发现属性失败" + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("", byteChar));
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.e(TAG, " onCharacteristicChanged--------------------------------------------》");
            byte[] data = characteristic.getValue();
            // Battery mode applies to one valid reading. After it reports, energy is reset and
            // later notifications go to backnumber.
            if (energy.equals("energy")) {
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append(String.format("", byteChar));
                    }
                    // At least 14 characters are needed because the level is taken from index 13.
                    if (stringBuilder.length() < 14) {
                        LogUtil.e(TAG, "这条数据的长度不符合我们的电量的截取长度");
                    } else {
                        // The level is the single character at index 13, and the first 12
                        // characters are compared separately below.
                        String energy_power = stringBuilder.substring(13, 14);
                        String backAdress = stringBuilder.substring(0, 12).toString().toLowerCase();
                        // Only a level from 0 to 5 is reported. Anything else is logged and
                        // ignored, and battery mode stays active.
                        if (backAdress.equals("") && Integer.parseInt(energy_power) > -1 && Integer.parseInt(energy_power) < 6) {
                            if (mbleInterface != null) {
                                energy = "other";
                                mbleInterface.dataBingResult(device, energy_power, true, true);
                            }
                        } else {
                            LogUtil.e(TAG, "这条数据不是我们需要的电量的数据");
                        }
                    }
                }
            } else {
                backnumber(data);
            }
        }


        // Decodes a power value from a notification and reports it with isEnergy false. It does
        // nothing for empty data.
        private void backnumber(byte[] data) {
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("", byteChar));
                }
                try {
                    // Twenty characters are required because the two fields are sliced from
                    // indices 16–18 and 18–20.
                    if (stringBuilder.length() < 20) {
                        LogUtil.e(TAG, "当前数据位数不符合的数无限击打模式据长度");
                    } else {
                        String backAdress = stringBuilder.substring(0, 12).toString().toLowerCase();
                        if (backAdress.equals("")) {
                            String hight = stringBuilder.substring(16, 18);
                            String low = stringBuilder.substring(18, 20);
                            String highToD = ToDecimal.toD(hight, 16);
                            String lowToD = ToDecimal.toD(low, 16);
                            // 低位字节乘以256作为高位拼接
                            int lowTohigh_16 = Integer.parseInt(lowToD) * 16 * 16;
                            // Example: if highToD is "52" and lowToD is "3", then 3*256=768,
                            // 768+52=820, and 820/20=41, using integer division.
                            int newpower = (Integer.parseInt(highToD) + lowTohigh_16) / 20;
                            if (mbleInterface != null) {
                                mbleInterface.dataBingResult(device, String.valueOf(newpower), true, false);
                            }
                        } else {
                            LogUtil.e(TAG, "");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "----Exception" + e.getMessage());
                    e.printStackTrace();
                }

            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.i(TAG, "-----oncharacteristicwrite success starus 0");
                // The hex form makes the bytes just written readable in the log.
                LogUtil.i(TAG, "----oncharacteristicwrite success value" + bytesToHexString(characteristic.getValue()));
                LogUtil.i(TAG, "----oncharacteristicwrite success uuid" + characteristic.getUuid());
            } else {
                LogUtil.i(TAG, "-----onCharacteristicWrite failed status" + status);
            }

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    private final byte[] hex = "0123456789abcdef".getBytes();

    /**
     * Converts each byte to two lowercase hex digits, high nibble first. Example: (byte)0xA5 is
     * -91, -91>>4 is -6, and -6&0x0f is 10, giving "a5". Masking with 0x0f discards the sign bits
     * that the shift copies in.
     */
    private String bytesToHexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }


    /**
     * Only requests a disconnect. The result arrives in onConnectionStateChange, which decides
     * from isfinish and the listener whether to report or close.
     */
    public void disconnect(BluetoothAdapter bluetoothAdapter, String isDestroy) {
        if (bluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            LogUtil.e(TAG, bluetoothAdapter == null ? " 断开中mBluetoothAdapter null" : " 断开中mBluetoothGatt null");
        }
    }

    public void closeBlueGatt() {
        LogUtil.e(TAG, " 彻底断开 防止下次连接回调多次--->BluetoothService  close   调用");
        // After close this client cannot be reused, so a later connect opens a new one.
        mBluetoothGatt.close();
    }

    /**
     * 蓝牙是否开启
     */
    public static boolean isBlueOpen(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        return btAdapter != null && btAdapter.isEnabled() && btAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * 打开蓝牙
     */
    public static void openBlue(Activity context) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result comes back to the Activity's onActivityResult with request code 1001.
        context.startActivityForResult(enableBtIntent, 1001);
    }


    /**
     * Repeats the subscribe-and-empty-write step from discovery on the stored characteristic. If
     * discovery has not stored one yet, the exception is caught and logged.
     */
    public void readContinue() {
        try {
            mBluetoothGatt.setCharacteristicNotification(gattCharacteristicTemp, true);
            gattCharacteristicTemp.setValue(new byte[]{});
            mBluetoothGatt.writeCharacteristic(gattCharacteristicTemp);
        } catch (Exception e) {
            LogUtil.e(TAG, "read continue...... e" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void releaseSoundPool() {
        // Releases the static pool shared by all instances, so later connect or disconnect sounds
        // from any instance have no pool to play on until initMusic runs again.
        sp.release();
    }

    public void removeListener() {
        // With no listener, a later disconnect neither reports nor updates BleManager, and if
        // setFinish was called it closes the GATT instead.
        if (mbleInterface != null) {
            mbleInterface = null;
            LogUtil.e(TAG, "BleUtils bleInterface null");
        }
    }

    public void setEnergy() {
        // Makes only the next valid notification be read as a battery level.
        energy = "energy";
    }

    public void setNotEnergy() {
        energy = "other";
    }

    public void setFinish() {
        // Marks upcoming disconnects as intended, so onConnectionStateChange does not report them
        // as failures.
        isfinish = true;
    }

    public void resetFinish() {
        // Restores failure reporting for disconnects, and should be called before reusing this
        // instance for a new connection.
        isfinish = false;
    }
}
