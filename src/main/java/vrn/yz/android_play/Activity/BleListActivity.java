/*
 * Runs the Bluetooth LE device screen. It asks for location permission, scans for devices and
 * keeps two lists, found devices and connected devices, with at most four connections allowed.
 * User taps call FastBleUtils, which reports back through EventBus. The two @Subscribe handlers
 * then move entries between the lists, show or hide loading, play sounds and log analytics events.
 * Both lists start as references to the lists in BaseApplication. The EventBus registration in
 * onCreate is matched by the unregister in onDestroy.
 */
package vrn.yz.android_play.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.clj.fastble.BleManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Widget.CustomLoadingDialog;
import vrn.yz.android_play.adapter.BleAllListAdapter;
import vrn.yz.android_play.adapter.BleConnectListAdapter;
import vrn.yz.android_play.event.BleConnectionEvent;
import vrn.yz.android_play.event.BleScanEvent;
import vrn.yz.android_play.fastBleUtils.FastBleUtils;

public class BleListActivity extends BaseActivty implements View.OnClickListener {
    private TextView btn_scan;
    private BleAllListAdapter scanAdapter;
    private BleConnectListAdapter connectAdapter;
    /**
     * These reference the static lists in BaseApplication rather than copies, so changes made here
     * are visible to any other code that reads those lists.
     */
    private List<FastBleDeviceData> scanAllBleDevices;
    private List<FastBleDeviceData> connectedAllBleDevices;
    private SoundPool soundPool;
    /**
     * Sound IDs returned by SoundPool.load in initSoundPool and passed to playSoundPool on connect
     * success and on disconnect.
     */
    private int connect_success;
    private int connect_fail;
    private CustomLoadingDialog loadingDialog;
    ImageView iv_guide;

    /**
     * No extras are passed; the screen takes its starting state from the BaseApplication lists.
     */
    public static void start(Context context){
        Intent starter = new Intent(context,BleListActivity.class);
        context.startActivity(starter);
    }

    /**
     * The request code 10101 ties this annotation to the request below and to the check in
     * onRequestPermissionsResult, so all three must stay equal.
     */
    @AfterPermissionGranted(10101)
    private void methodRequiresTwoPermission() {
        // When both location permissions are held, BLE config is initialized before the scan
        // starts. Otherwise the system prompt is raised with a rationale string.
        String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            FastBleUtils.initBleConfig(this);
            FastBleUtils.scanDevices();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.pleasePosition), 10101, perms);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_list);
        scanAllBleDevices = BaseApplication.scanAllBleDevices;
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        loadingDialog = new CustomLoadingDialog(this, getString(R.string.connecting));
        initSoundPool();
        // The result is set at creation, so a caller that started this screen for a result
        // receives RESULT_OK however the screen is closed.
        setResult(RESULT_OK);
        methodRequiresTwoPermission();
        // The @Subscribe handlers below receive events only between this call and the unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
        iv_guide = findViewById(R.id.iv_guide);
        iv_guide.setVisibility(View.GONE);
        // The guide starts hidden and shows its first image only while the stored flag is still
        // true. The view tag records which of the three images is showing, and onClick reads it
        // back.
        boolean isFirst = sp.getBoolean("is_first_ble_list",true);
        if (isFirst){
            iv_guide.setVisibility(View.VISIBLE);
            iv_guide.setImageResource(R.drawable.pic_guide_b1);
            iv_guide.setTag(R.drawable.pic_guide_b1);
            iv_guide.setOnClickListener(this);
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_connect_all).setOnClickListener(this);
        findViewById(R.id.tv_connect_all).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);
        RecyclerView recycler_scanlist = findViewById(R.id.recycler_scanlist);
        RecyclerView recycler_connectlist = findViewById(R.id.recycler_connectlist);
        // Drops saved entries whose device BleManager no longer reports as connected. After each
        // removal, i and clen both step back, so the entry that shifted into slot i is still
        // checked. For example, with [A connected, B not, C connected], B is removed at i=1 and C
        // is then checked at i=1.
        int clen = connectedAllBleDevices.size();
        for (int i = 0; i < clen; i++) {
            boolean isC = BleManager.getInstance().isConnected(connectedAllBleDevices.get(i).getBleDevice());
            if (!isC) {
                connectedAllBleDevices.remove(i);
                clen--;
                i--;
            }
        }
        scanAdapter = new BleAllListAdapter(R.layout.item_scanlist, scanAllBleDevices);
        scanAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_no_scan, null));
        scanAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Four is the connection cap, matching the 4 in connectOneKey; a tap at the cap
                // only shows a toast. The connect request goes by MAC, and the move between lists
                // happens later, on the BLE_CONNECTION_SUCCESS event.
                if (BaseApplication.connectedAllBleDevices.size() == 4) {
                    showToast(BleListActivity.this.getString(R.string.tooMuchDevices));
                } else {
                    FastBleDeviceData deviceData = (FastBleDeviceData) adapter.getData().get(position);
                    FastBleUtils.connectionDevices(deviceData.getBleDevice().getMac());
                }

            }
        });
        connectAdapter = new BleConnectListAdapter(R.layout.item_connectlist, connectedAllBleDevices);
        connectAdapter.setEmptyView(getLayoutInflater().inflate(R.layout.empty_no_device, null));
        // Dragging in the connected list needs the adapter-backed callback wired into an
        // ItemTouchHelper attached to that same RecyclerView.
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(connectAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recycler_connectlist);
        connectAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        connectAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores a position outside the current data, such as a tap on a row that was
                // just removed. The row is removed before the disconnect call, so the list changes
                // without waiting for the disconnect event.
                if (adapter.getData() == null || adapter.getData().size() == 0 || position >= adapter.getData().size()) {
                    return;
                }
                FastBleDeviceData deviceData = (FastBleDeviceData) adapter.getData().get(position);
                adapter.remove(position);
                FastBleUtils.disconnectDevice(deviceData.getBleDevice());
            }
        });
        // ll_item_connect is the view inside each connected row that starts a drag through the
        // helper created above.
        connectAdapter.enableDragItem(itemTouchHelper, R.id.ll_item_connect, true);
        connectAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {

            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {

            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // Rebinds every row after a drop so the shown order matches the reordered data.
                connectAdapter.notifyDataSetChanged();
            }
        });
        recycler_scanlist.setLayoutManager(new LinearLayoutManager(this));
        recycler_scanlist.setAdapter(scanAdapter);
        recycler_connectlist.setLayoutManager(new LinearLayoutManager(this));
        recycler_connectlist.setAdapter(connectAdapter);
        btn_scan = findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(this);
    }


    @Override
    public void showLoading(String text) {
        // The dialog is only touched while the activity is neither destroyed nor finishing, so a
        // late event does not show it on a closing screen. An existing dialog is reused with the
        // new text.
        if (this != null && !isDestroyed() && !isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new CustomLoadingDialog(this, text);
            } else {
                loadingDialog.setLoadingText(text);
            }
            loadingDialog.show();
        }
    }

    @Override
    public void hiddenLoading() {
        // Uses the same lifetime check as showLoading, and skips the call when no dialog exists.
        if (this != null && !isDestroyed() && !isFinishing()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    private void initSoundPool(){
        // At most one stream plays at a time. Each load returns the ID that playSoundPool later
        // hands to play.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        connect_success = soundPool.load(this, R.raw.bluetoothcon, 1);
        connect_fail = soundPool.load(this,R.raw.bluetoothdis,1);
    }

    private void playSoundPool(int soundID){
        // Plays at full volume on both channels, with priority 0, no loop and normal rate 1.0.
        soundPool.play(soundID, 1,1, 0, 0,1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bus from delivering events to a destroyed screen, and releases the pool's
        // loaded sounds.
        EventBus.getDefault().unregister(this);
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, which is ACCESS_FINE_LOCATION as ordered in
        // methodRequiresTwoPermission. On grant, it repeats the init-then-scan sequence. Other
        // request codes go to the base class.
        if (requestCode == 10101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast(getString(R.string.positionOpenSuc));
                FastBleUtils.initBleConfig(this);
                FastBleUtils.scanDevices();
            } else {
                showToast(getString(R.string.refusePosition));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan:
                FastBleUtils.scanDevices();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_connect_all:
            case R.id.tv_connect_all:
                connectOneKey();
                break;
            case R.id.iv_guide:
                // Each tap moves the guide from b1 to b2 to b3. A tap on b3 hides the guide,
                // removes its listener and stores false, so onCreate skips the guide from then on.
                if ((int) iv_guide.getTag() == R.drawable.pic_guide_b1){
                    iv_guide.setImageResource(R.drawable.pic_guide_b2);
                    iv_guide.setTag(R.drawable.pic_guide_b2);
                }else if ((int) iv_guide.getTag() == R.drawable.pic_guide_b2){
                    iv_guide.setImageResource(R.drawable.pic_guide_b3);
                    iv_guide.setTag(R.drawable.pic_guide_b3);
                }else {
                    iv_guide.setVisibility(View.GONE);
                    iv_guide.setOnClickListener(null);
                    sp.setBoolean("is_first_ble_list",false);
                }
                break;
            case R.id.tv_title:
                FastBleUtils.disconnectAllDevice();
                break;
        }
    }

    /**
     * 一键连接
     */
    private void connectOneKey() {
        // Sends connect requests for the first scanned devices, up to the slots left under the cap
        // of four. Example: with 6 scanned and 1 connected, leftLen is 3, so csize is 3 and the
        // first three scanned devices get requests. With 4 or more connected, leftLen is 0 or
        // below and the loop does not run.
        int slen = scanAllBleDevices.size();
        int clen = connectedAllBleDevices.size();
        int leftLen = 4 - clen;
        int csize;
        if (slen > leftLen) {
            csize = leftLen;
        } else {
            csize = slen;
        }
        for (int i = 0; i < csize; i++) {
            if (i == 4){
                break;
            }
            FastBleUtils.connectionDevices(scanAllBleDevices.get(i).getBleDevice().getMac());
        }

    }


    /**
     * Reacts to connection status reported by FastBleUtils. The lists change here rather than at
     * the tap, so they follow what the BLE stack reports.
     */
    @Subscribe
    public void connectionEvent(BleConnectionEvent connectionEvent) {

        switch (connectionEvent.getStatus()){
            case BleConnectionEvent.BLE_CONNECTION_START:
                showLoading(getString(R.string.connecting));
                break;
            case BleConnectionEvent.BLE_CONNECTION_FAIL:
                hiddenLoading();
                showToast(getString(R.string.connectError));
                break;
            case BleConnectionEvent.BLE_CONNECTION_SUCCESS:
                hiddenLoading();
                playSoundPool(connect_success);
                // The scanned entry with the matching MAC is reset to power 0 and not prepared,
                // added to the connected list and removed from the scan list. len is lowered after
                // the removal to stay within the shorter list. The connect time is saved under
                // "bt_" plus the MAC, for the duration logged on disconnect.
                List<FastBleDeviceData> datas = scanAdapter.getData();
                int len = datas.size();
                for (int i = 0; i < len; i++) {
                    if (TextUtils.equals(datas.get(i).getBleDevice().getMac(), connectionEvent.getBleDevice().getMac())) {
                        datas.get(i).setPower(0);
                        datas.get(i).setPrepared(false);
                        connectAdapter.addData(datas.get(i));
                        scanAdapter.remove(i);
                        len--;
                    }
                }
                sp.setLong("bt_"+connectionEvent.getBleDevice().getMac(),System.currentTimeMillis());
                break;
            case BleConnectionEvent.BLE_CONNECTION_SUCCESS_ENERGY:
                // Applies the reported energy to the matching connected entry, marks it prepared
                // and refreshes the list. The return at the first match exits the whole handler.
                List<FastBleDeviceData> cDatas = connectAdapter.getData();
                for (FastBleDeviceData data : cDatas) {
                    if (TextUtils.equals(data.getBleDevice().getMac(), connectionEvent.getBleDevice().getMac())) {
                        data.setPower(connectionEvent.getEnergy());
                        data.setPrepared(true);
                        connectAdapter.notifyDataSetChanged();
                        return;
                    }
                }

                break;
            case BleConnectionEvent.BLE_CONNECTION_DIS:
                playSoundPool(connect_fail);
                String des;
                // Whichever way the device disconnected, the release event below is sent.
                if (! connectionEvent.isActiveDisConnected()){
                    des = "被动断开";
                    // For a disconnect the app did not start, the entry with the same MAC is
                    // removed from the connected list, and the loop stops at the first match.
                    int clen = connectedAllBleDevices.size();
                    for (int i = 0; i < clen; i++) {
                        if (TextUtils.equals(connectionEvent.getBleDevice().getMac(), connectAdapter.getItem(i).getBleDevice().getMac())) {
                            connectAdapter.remove(i);
                            clen--;
                            break;
                        }
                    }
                }else {
                    des = "主动断开";
                    // For a disconnect the app started, the device is put back in the scan list
                    // and dropped from the connected list only when the scan state code is -1.
                    // Otherwise both lists are left unchanged here.
                    int scanCode = FastBleUtils.getScanStateCode();
                    if (scanCode == -1){
                        scanAdapter.addData(new FastBleDeviceData(connectionEvent.getBleDevice().getName(), false, connectionEvent.getBleDevice()));
                        int clen = connectedAllBleDevices.size();
                        for (int i = 0; i < clen; i++) {
                            if (TextUtils.equals(connectionEvent.getBleDevice().getMac(), connectAdapter.getItem(i).getBleDevice().getMac())) {
                                connectAdapter.remove(i);
                                clen--;
                                break;
                            }
                        }
                    }
                }
                // The duration runs from the timestamp saved on connect success, and the remark
                // records which branch above was taken. A stored value of -1 means no event is
                // logged. Example: a saved 1000 and a current time of 61000 give a length of
                // "60000".
                long st = sp.getLong("bt_"+connectionEvent.getBleDevice().getMac());
                if (st!=-1L){
                    long length =System.currentTimeMillis()-st;
                    HashMap<String,String> map = new HashMap<>();
                    map.put("uid",getLocalUserId());
                    map.put("bt_name",connectionEvent.getBleDevice().getName());
                    map.put("bt_mac",connectionEvent.getBleDevice().getMac());
                    map.put("length",String.valueOf(length));
                    map.put("remark",des);
                    MobclickAgent.onEvent(this,"bt_release_event",map);
                }

                break;
        }

    }

    @Subscribe
    public void scanResult(BleScanEvent scanEvent) {
        switch (scanEvent.getStatus()) {
            case BleScanEvent.BLE_SCAN_START:
                if (scanEvent.isStartScanSuccess()) {
                    // While a scan runs, the button's listener is removed so the button cannot
                    // start a second scan; BLE_SCAN_FINISH restores it. The shared list is cleared
                    // and handed to the adapter, so results begin empty.
                    btn_scan.setOnClickListener(null);
                    BaseApplication.scanAllBleDevices.clear();
                    scanAdapter.setNewData(BaseApplication.scanAllBleDevices);
                }
                break;
            case BleScanEvent.BLE_SCAN_ING:
                // Each scan hit is appended as a new unprepared entry carrying the device name. No
                // duplicate check is made here.
                FastBleDeviceData bleDeviceData = new FastBleDeviceData(scanEvent.getBleDevice().getName(), false, scanEvent.getBleDevice());
                scanAdapter.addData(bleDeviceData);
                break;
            case BleScanEvent.BLE_SCAN_FINISH:
                btn_scan.setOnClickListener(this);
                // Each name is followed by a comma, giving for example "A,B,". The names are
                // logged with the count as a scan analytics event.
                List<FastBleDeviceData> datas = scanAdapter.getData();
                StringBuffer sb = new StringBuffer();
                for (int i = 0;i<datas.size();i++){
                    sb.append(datas.get(i).getDeviceName()+",");
                }
                HashMap<String,String> map = new HashMap<>();
                map.put("uid",getLocalUserId());
                map.put("count",String.valueOf(datas.size()));
                map.put("names",sb.toString());
                MobclickAgent.onEvent(this,"bt_scan_event",map);
                break;
        }


    }
}
