/*
 * Wraps the FastBle BleManager singleton to find, connect to and talk with BLE devices that expose
 * one fixed service and characteristic, and reports each stage through EventBus. initBleConfig
 * sets the scan filter, and scanDevices and connectionDevices turn library callbacks into posted
 * events. A connected device goes through a fixed chain: after 100 ms notifications are enabled,
 * after another 100 ms getEnergy is written, and the energy reply triggers a write of sendBegin.
 * Incoming notifications are hex-encoded and dispatched on their first six bytes. Most events are
 * shared singletons that are changed before each post, and disconnects also prune
 * BaseApplication.connectedAllBleDevices.
 */
package vrn.yz.android_play.fastBleUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Utils.ToDecimal;
import vrn.yz.android_play.event.BleConnectionEvent;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleJudgeEvent;
import vrn.yz.android_play.event.BleReceiveData;
import vrn.yz.android_play.event.BleScanEvent;
import vrn.yz.android_play.event.BleTestEvent;

/**
 * Holds no state of its own; shared state lives in the BleManager singleton, the event singletons
 * and BaseApplication.
 */
public class FastBleUtils {
    /**
     * Both UUIDs are compared with TextUtils.equals against UUID.toString(), which gives lowercase
     * hex, so these constants must stay lowercase or the device check in onConnectSuccess never
     * matches.
     */
    private static final String DEVICE_ZHIZHEN_SERVICE="0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_ZHIZHEN_CHARACTERRA="0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * Fixed command frames passed unchanged to write2Devices. getEnergy is sent once notifications
     * are on, and sendBegin once the energy reply arrives, each from a pool thread after a 100 ms
     * sleep.
     */
    private static final byte[] getEnergy= {(byte) 0xAA, (byte) 0xBB,0x00,0x10,0x00,0x02,0x00,0x00,0x04, (byte) 0xA1};
    private static final byte[] sendBegin= {(byte) 0xAA, (byte) 0xBB,0x00,0x12,0x00,0x06,0x00,0x00,0x00,0x00,0x00,0x00, (byte) 0x9D, (byte) 0x3E};
    /**
     * Public, so code outside this class can hand it to write2Devices; nothing in this class sends
     * it.
     */
    public static final byte[] queryMultiple= {(byte) 0xAA,(byte) 0xBB,0x00,0x22,0x00,0x04,0x00,0x00,0x00,0x00, (byte) 0x90, (byte) 0xE3};

    /**
     * Applies the scan rule only when BLE is both supported and switched on. Otherwise it shows a
     * toast and leaves the manager's earlier settings in place, so scanDevices should follow a
     * call that got through both checks.
     */
    public static void initBleConfig(Context applicationContext) {
       boolean supportBle= BleManager.getInstance().isSupportBle();
       if (!supportBle){
           Toast.makeText(applicationContext,"该设备不支持Ble蓝牙模块！",Toast.LENGTH_SHORT).show();
       }else {
           boolean oppenBle = BleManager.getInstance().isBlueEnable();
           if (!oppenBle) {
               Toast.makeText(applicationContext, "请先打开蓝牙开关！", Toast.LENGTH_SHORT).show();
           } else {
               // The filter keeps only devices advertising the required service, scans stop after
               // 3000 ms, and autoConnect is off.
               BleScanRuleConfig scanRuleConfig=new BleScanRuleConfig.Builder()
                       .setServiceUuids(new UUID[]{UUID.fromString(DEVICE_ZHIZHEN_SERVICE)})
                       .setScanTimeOut(3000)
                       .setAutoConnect(false)
                       .build();
               // Sets the library's reconnect count to 2 with a 200 ms interval.
               BleManager.getInstance().setReConnectCount(2,200);
               BleManager.getInstance().initScanRule(scanRuleConfig);
           }
       }
    }

    /**
     * Returns the numeric code of the manager's current BleScanState.
     */
    public static int getScanStateCode() {
          BleScanState state=BleManager.getInstance().getScanSate();
          return state.getCode();
    }

    /**
     * Every callback reuses the single BleScanEvent: it sets the status, then that phase's
     * payload, then posts the same object. Subscribers must read status before trusting the other
     * fields, which may still hold values from an earlier phase.
     */
    public static void scanDevices() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                //扫描全部完毕
                BleScanEvent.getInstance().setStatus(BleScanEvent.BLE_SCAN_FINISH);
                BleScanEvent.getInstance().setScanResultList(scanResultList);
                EventBus.getDefault().post(BleScanEvent.getInstance());
            }

            @Override
            public void onScanStarted(boolean success) {
                BleScanEvent.getInstance().setStatus(BleScanEvent.BLE_SCAN_START);
                BleScanEvent.getInstance().setStartScanSuccess(success);
                EventBus.getDefault().post(BleScanEvent.getInstance());
            }

            @Override
            public void onScanning(BleDevice result) {
                //发现新设备
                BleScanEvent.getInstance().setStatus(BleScanEvent.BLE_SCAN_ING);
                BleScanEvent.getInstance().setBleDevice(result);
                EventBus.getDefault().post(BleScanEvent.getInstance());
            }
        });
    }

    /**
     * Connects by MAC and reports each stage on the shared BleConnectionEvent. A connection is
     * kept only when the required service and characteristic are present, and only then is notify
     * set up.
     */
    public static void connectionDevices(final String deviceMAC) {
        BleManager.getInstance().connect(deviceMAC, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleConnectionEvent.getInstance().setStatus(BleConnectionEvent.BLE_CONNECTION_START);
                EventBus.getDefault().post(BleConnectionEvent.getInstance());
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleConnectionEvent.getInstance().setStatus(BleConnectionEvent.BLE_CONNECTION_FAIL);
                EventBus.getDefault().post(BleConnectionEvent.getInstance());
            }

            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接成功后判断服务和特征是否为需要的，如果不是就断开
                //连接成功后必须打开通知
                boolean isMyDevice=false;
                List<BluetoothGattService> listServer=gatt.getServices();
                // Walks every discovered service and, inside the required one, looks for the
                // required characteristic. Each match posts BLE_CONNECTION_SUCCESS with the device
                // and schedules openNotify.
                for (BluetoothGattService server : listServer) {
                    List<BluetoothGattCharacteristic> listCharact=server.getCharacteristics();
                    if (TextUtils.equals(DEVICE_ZHIZHEN_SERVICE,server.getUuid().toString())){
                       for (BluetoothGattCharacteristic characteristic : listCharact) {
                           if (TextUtils.equals(DEVICE_ZHIZHEN_CHARACTERRA,characteristic.getUuid().toString())){
                               isMyDevice=true;
                               BleConnectionEvent.getInstance().setStatus(BleConnectionEvent.BLE_CONNECTION_SUCCESS);
                               BleConnectionEvent.getInstance().setBleDevice(bleDevice);
                               EventBus.getDefault().post(BleConnectionEvent.getInstance());
                               // The 100 ms sleep runs on a pool thread rather than the GATT
                               // callback thread, so openNotify starts after the success event has
                               // already been posted.
                               ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                                   @Override
                                   public void run() {
                                       try {
                                           Thread.sleep(100);
                                           openNotify(bleDevice);
                                       } catch (InterruptedException e) {
                                           e.printStackTrace();
                                       }
                                   }
                               });
                           }
                       }
                   }
                }

                // A connection without the required service and characteristic is dropped here,
                // and no success event was posted for it.
                if (!isMyDevice){
                    //不是自己的设备
                    disconnectDevice(bleDevice);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The per-MAC BleDisconnectEvent is a new object, unlike the shared
                // BleConnectionEvent posted next with BLE_CONNECTION_DIS and the
                // isActiveDisConnected flag.
                EventBus.getDefault().post(new BleDisconnectEvent(bleDevice.getMac()));
                BleConnectionEvent.getInstance().setStatus(BleConnectionEvent.BLE_CONNECTION_DIS);
                BleConnectionEvent.getInstance().setBleDevice(bleDevice);
                BleConnectionEvent.getInstance().setActiveDisConnected(isActiveDisConnected);
                EventBus.getDefault().post(BleConnectionEvent.getInstance());
                 // Removes the list entries whose MAC matches the disconnected device. clen is
                 // decremented so the loop bound follows the shrinking list, and j steps back so the
                 // entry shifted into the removed place is checked too.
                 int clen=BaseApplication.connectedAllBleDevices.size();
                 for (int j=0;j<clen;j++){
                     if (TextUtils.equals(BaseApplication.connectedAllBleDevices.get(j).getBleDevice().getMac(),bleDevice.getMac())){
                         BaseApplication.connectedAllBleDevices.remove(j);
                         clen--;
                         j--;
                     }
                 }
            }
        });
    }

    /**
     * Writes the given frame to the fixed characteristic. Results are only logged, so callers get
     * no failure signal.
     */
    public static void write2Devices(final BleDevice bleDevice,final byte[] bytes) {
         BleManager.getInstance().write(bleDevice, DEVICE_ZHIZHEN_SERVICE, DEVICE_ZHIZHEN_CHARACTERRA, bytes, new BleWriteCallback() {
             @Override
             public void onWriteSuccess(int current, int total, byte[] justWrite) {
                   Log.e("ble","onWriteSuccess: "+bleDevice.getMac());
             }

             @Override
             public void onWriteFailure(BleException exception) {
                 Log.e("ble","onWriteFailure: ");
             }
         });
    }

    /**
     * Enables notifications on the fixed characteristic. On success it starts the energy query,
     * and every notification is parsed in onCharacteristicChanged.
     */
    private static void openNotify(final BleDevice bleDevice) {
        BleManager.getInstance().notify(bleDevice, DEVICE_ZHIZHEN_SERVICE, DEVICE_ZHIZHEN_CHARACTERRA, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.e("ble","onNotifySuccess");
                // Waits 100 ms off the callback thread before sending getEnergy, whose reply is
                // handled by the aabb00110002 case below.
                ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            write2Devices(bleDevice,getEnergy);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e("ble","onNotifyFailure");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                //事件对象是单例，数据交错到达时可能还没来得及更新
                StringBuilder stringBuilder = new StringBuilder (data.length);
                // %02X gives two uppercase hex digits per byte and treats negative bytes as
                // unsigned, e.g. (byte)0xAA becomes "AA", so n bytes give 2n characters.
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X", byteChar));
                 // At least 20 characters (10 bytes) are needed because the cases below read up to
                 // character 20; shorter frames are ignored.
                 if (stringBuilder.length()>=20) {
                     // The first six bytes, lowercased, choose the handler, e.g. a frame starting
                     // AA BB 00 11 00 02 gives "aabb00110002".
                     String receiveStr = stringBuilder.substring(0, 12).toString().toLowerCase();
                     switch (receiveStr) {
                         // Java runs default only when no case label matches, wherever it sits. It
                         // posts the full uppercase hex string in a new BleJudgeEvent when the
                         // prefix starts with "aabb08", and drops anything else.
                         default: if (!receiveStr.startsWith("aabb08")) break;
                             EventBus.getDefault().post(new BleJudgeEvent(stringBuilder.toString()));
                             break;
                         case "aabb00110002":
                             //电量数据
                             BleConnectionEvent.getInstance().setStatus(BleConnectionEvent.BLE_CONNECTION_SUCCESS_ENERGY);
                             BleConnectionEvent.getInstance().setBleDevice(bleDevice);
                             // Byte 6 (characters 12 to 14) is the energy, parsed as hex.
                             BleConnectionEvent.getInstance().setEnergy(Integer.parseInt(stringBuilder.substring(12, 14), 16));
                             EventBus.getDefault().post(BleConnectionEvent.getInstance());
                             // The energy reply triggers the next write, sendBegin, from a pool
                             // thread after 100 ms; this is the last step of the chain that
                             // onNotifySuccess starts.
                             ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         Thread.sleep(100);
                                         write2Devices(bleDevice,sendBegin);
                                     } catch (InterruptedException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             });
                             break;
                         case "aabb00130006":
                             //低字节在前，高字节在后
                             String low = stringBuilder.substring(16, 18);
                             String high = stringBuilder.substring(18, 20);
                             String lowToD = ToDecimal.toD(low, 16);
                             String highToD = ToDecimal.toD(high, 16);
                             // Bytes 8 and 9 form a little-endian value. The two strings from
                             // ToDecimal.toD are read as decimal, combined as low + high * 256 and
                             // divided by 20 with integer division; for instance, values 16 and 1
                             // give (16 + 256) / 20 = 272 / 20 = 13.
                             int newpower = (Integer.parseInt(lowToD) + Integer.parseInt(highToD) * 16 * 16) / 20;
                             //所得到的实时数据
                             BleReceiveData.getInstance().setMac(bleDevice.getMac());
                             // The shared BleReceiveData carries the device MAC along with the
                             // value, so subscribers can tell which connected device sent it.
                             BleReceiveData.getInstance().setNewpower(newpower);
                             EventBus.getDefault().post(BleReceiveData.getInstance());
                             break;
                         // This case and aabb00250004 set status 1, and aabb00210002 sets status
                         // 2. They change only the status on the shared BleTestEvent, so vpts and
                         // times keep any values from an earlier reply.
                         case "aabb00170004":
                             BleTestEvent.getInstance().setStatus(1);
                             EventBus.getDefault().post(BleTestEvent.getInstance());
                             break;
                         case "aabb00210002":
                             BleTestEvent.getInstance().setStatus(2);
                             EventBus.getDefault().post(BleTestEvent.getInstance());
                             break;
                         case "aabb00230004":
                             //返回倍率和体积
                             int vpts=Integer.parseInt(stringBuilder.substring(16, 18),16);
                             int beishu=Integer.parseInt(stringBuilder.substring(18, 20),16);
                             BleTestEvent.getInstance().setStatus(0);
                             BleTestEvent.getInstance().setVpts(vpts);
                             BleTestEvent.getInstance().setTimes(beishu);
                             EventBus.getDefault().post(BleTestEvent.getInstance());
                             break;
                         case "aabb00250004":
                             BleTestEvent.getInstance().setStatus(1);
                             EventBus.getDefault().post(BleTestEvent.getInstance());
                             break;
                     }
                 }
            }
        });
    }

    /**
     * Also used by onConnectSuccess to drop devices that lack the required characteristic.
     */
    public static void disconnectDevice(BleDevice bleDevice) {
        BleManager.getInstance().disconnect(bleDevice);
    }

    /**
     * Passes straight to the manager; connectedAllBleDevices is pruned only in onDisConnected, not
     * here.
     */
    public static void disconnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice();
    }
}
