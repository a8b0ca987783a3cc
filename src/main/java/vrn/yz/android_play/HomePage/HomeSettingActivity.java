/*
 * Runs the strike test screen: the user picks a connected glove, a count and a position on wheel
 * pickers, then writes a test to that glove over BLE and watches incoming strike values. Picker
 * changes update device, selectedMac, defaultPower and defaultVpt, which the test button reads
 * when it builds two frames with a CRC added. EventBus delivers the device replies: bleTestEvent
 * fills the pickers from queried settings and counts set receipts until it turns on beginTesting,
 * after which bleReceiveData appends matching strikes to the list. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, where it also saves the music flag.
 */
package vrn.yz.android_play.HomePage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.HomePage.adapter.BeatTestListAdapter;
import vrn.yz.android_play.Model.BeatTestData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.event.BleDisconnectEvent;
import vrn.yz.android_play.event.BleReceiveData;
import vrn.yz.android_play.event.BleTestEvent;
import vrn.yz.android_play.fastBleUtils.CRCUtils;
import vrn.yz.android_play.fastBleUtils.FastBleUtils;
import vrn.yz.android_play.fastBleUtils.ThreadPoolProxyFactory;

/**
 * 设置页面,打击测试页面,包含BLE连接的测试与数据的回传处理
 */

public class HomeSettingActivity extends BaseActivty implements NumberPickerView.OnValueChangeListener, View.OnClickListener {

    // 次数选择器
    private NumberPickerView powerPicker;
    // 部位选择
    private NumberPickerView vptPicker;
    // 测试打击-GATT.write-时的具体数据(不包含打击力度与CRC码)
    private final byte[] BEAT_COMMAND = {(byte) 0xAA, (byte) 0xBB, 0x00, 0x16, 0x00, 0x04, 0x00, 0x00, 0x00};
    private final byte[] BEAT_VPTS = {(byte) 0xAA, (byte) 0xBB, 0x00, 0x24, 0x00, 0x04, 0x00, 0x00, 0x00};
    // 保存当前次数设置
    private final byte[] SAVE_COMMAND = {(byte) 0xAA, (byte) 0xBB, 0x00, 0x20, 0x00, 0x02, 0x00, 0x00};
    // 默认使用的打击力度
    private int defaultPower = 0;
    // 默认部位
    private int defaultVpt = 0;
    // 打击测试模块设置成功后接收回执(2个回执都接收后才显示结果)
    private int setResultCount = 0;
    // 当前选中的设备
    private BleDevice device;
    /**
     * Stays null until a device is chosen; the test button does nothing while it is null or empty,
     * and both BLE subscribers match incoming events against it.
     */
    private String selectedMac;
    private String selectedName;
    /**
     * Set true once both set receipts arrive; nothing in this class clears it, so strikes keep
     * being listed after the first completed setup.
     */
    private boolean beginTesting = false;
    private ImageView iv_sound;
    private RecyclerView recyclerView;
    private BeatTestListAdapter adapter;
    /**
     * Backing list handed to the adapter; rows are added through adapter.addData.
     */
    private List<BeatTestData> data;

    /**
     * Start this Activity
     *
     * @param context
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, HomeSettingActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // 存储音乐状态
        SharedPreUtils sharedPreUtils = new SharedPreUtils(this);
        // Persists the in-memory music flag, which onClick only toggles, under "playMusic".
        sharedPreUtils.setBoolean("playMusic", BaseApplication.playMusic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_setting);
        // 注册该页面的实时通信事件
        EventBus.getDefault().register(this);
        // Registration comes before initDevicePicker writes its query, because an event posted
        // before registration would not reach this activity.
        initPowerPicker();
        initDevicePicker();
        initVptPicker();
        iv_sound = (ImageView) findViewById(R.id.iv_sound);
        iv_sound.setOnClickListener(this);
        // The icon mirrors the application-wide flag; onClick flips both together.
        if (BaseApplication.playMusic) {
            iv_sound.setImageResource(R.drawable.voice_on);
        } else {
            iv_sound.setImageResource(R.drawable.voice_off);
        }
        findViewById(R.id.btn_beat_test).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_strike_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        data = new ArrayList<>();
        adapter = new BeatTestListAdapter(R.layout.item_recycler_bletestlist, data);
        // The header takes adapter position 0, so data row k sits at position k + 1; row numbering
        // and scrolling rely on this.
        adapter.addHeaderView(getLayoutInflater().inflate(R.layout.header_recycler_bletestlist, null));
        recyclerView.setAdapter(adapter);
    }


    // 部位
    private void initVptPicker() {
        vptPicker = (NumberPickerView) findViewById(R.id.vptPicker);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        vptPicker.setContentTextTypeface(typeFace);
        // 255 labels "1" to "255": picker index i shows i + 1, which is why onValueChange and
        // bleTestEvent convert with plus or minus one.
        String[] vpts = new String[255];
        for (int i = 0; i < vpts.length; i++) {
            vpts[i] = String.valueOf(i + 1);
        }
        vptPicker.setDisplayedValues(vpts);
        vptPicker.setMaxValue(254);
        vptPicker.setMinValue(0);
        vptPicker.setValue(254);
        vptPicker.setOnValueChangedListener(this);
    }

    // 初始化设置pker
    private void initDevicePicker() {
        // 手套选择
        NumberPickerView devicePicker = (NumberPickerView) findViewById(R.id.devicePicker);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        devicePicker.setContentTextTypeface(typeFace);
        int clen = BaseApplication.connectedAllBleDevices.size();
        // With no connected devices the picker gets no values and device, selectedMac and
        // selectedName stay null, which leaves the test button inert.
        if (clen != 0) {
            String[] devicesName = new String[clen];
            for (int i = 0; i < clen; i++) {
                devicesName[i] = BaseApplication.connectedAllBleDevices.get(i).getDeviceName();
            }
            // The first connected device is preselected to match picker index 0 and is queried at
            // once.
            device = BaseApplication.connectedAllBleDevices.get(0).getBleDevice();
            selectedMac = device.getMac();
            selectedName = BaseApplication.connectedAllBleDevices.get(0).getDeviceName();
            FastBleUtils.write2Devices(device, FastBleUtils.queryMultiple);
            devicePicker.setDisplayedValues(devicesName);
            devicePicker.setMaxValue(clen - 1);
            devicePicker.setMinValue(0);
            devicePicker.setValue(0);
            devicePicker.setOnValueChangedListener(this);
        }
    }

    // 次数 默认100
    private void initPowerPicker() {
        powerPicker = (NumberPickerView) findViewById(R.id.powerPicker);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        powerPicker.setContentTextTypeface(typeFace);
        // 100 labels with index i shown as i + 1; index 99 shows 100, the default count.
        String[] powers = new String[100];
        for (int i = 0; i < powers.length; i++) {
            powers[i] = String.valueOf(i + 1);
        }
        powerPicker.setDisplayedValues(powers);
        powerPicker.setMaxValue(99);
        powerPicker.setMinValue(0);
        powerPicker.setValue(99);
        powerPicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        // The device picker index selects straight into connectedAllBleDevices, in the same order
        // used to build its labels; the other two pickers map an index to its value by adding one.
        switch (picker.getId()) {
            case R.id.devicePicker:
                device = BaseApplication.connectedAllBleDevices.get(newVal).getBleDevice();
                selectedMac = device.getMac();
                selectedName = BaseApplication.connectedAllBleDevices.get(newVal).getDeviceName();
                powerPicker.setValue(99);// 切换设备,重置默认次数,
                // Queries the newly selected device, as initDevicePicker does for the first one.
                FastBleUtils.write2Devices(device, FastBleUtils.queryMultiple);
                break;
            case R.id.powerPicker:
                defaultPower = newVal + 1;
                break;
            case R.id.vptPicker:
                defaultVpt = newVal + 1;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_beat_test:
                // Skipped when no device was selected, so no frame is written and no loading
                // indicator shown.
                if (!TextUtils.isEmpty(selectedMac)) {
                    // defaultPower is appended as hex text, e.g. 100 -> "64". The CRC is computed
                    // over beatFrame only after the value is appended, so it covers the value too.
                    byte[] beatFrame = CRCUtils.addCode(BEAT_COMMAND, Integer.toHexString(defaultPower));
                    byte[] beatCommand = CRCUtils.addCRCCode(beatFrame, CRCUtils.Make_CRC(beatFrame));
                    FastBleUtils.write2Devices(device, beatCommand);
                    // 发送打击测试命令后100ms设置当前打击部位
                    ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                                // defaultVpt is read on the pool thread after the delay, so a
                                // picker change within those 100 ms is included. Example:
                                // defaultVpt 12 is appended as "c".
                                byte[] vptFrame = CRCUtils.addCode(BEAT_VPTS, Integer.toHexString(defaultVpt));
                                byte[] vptCommand = CRCUtils.addCRCCode(vptFrame, CRCUtils.Make_CRC(vptFrame));
                                FastBleUtils.write2Devices(device, vptCommand);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Loading stays up until bleTestEvent has counted two status-1 receipts.
                    showLoading();
                }

                break;
            case R.id.iv_back:
                finish();
                break;
            // 修改背景音乐状态
            case R.id.iv_sound:
                // The shared flag is flipped first so the icon and the music follow the new state.
                BaseApplication.playMusic = !BaseApplication.playMusic;
                if (BaseApplication.playMusic) {
                    BaseApplication.getInstance().startHomeBgMusic();
                    iv_sound.setImageResource(R.drawable.voice_on);
                } else {
                    BaseApplication.getInstance().stopHomeBgMusic();
                    iv_sound.setImageResource(R.drawable.voice_off);
                }

                break;
        }
    }

    // 蓝牙断开广播
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Disconnects of other devices are ignored; only the selected MAC raises the toast.
        if (TextUtils.equals(selectedMac, event.getMac())) {
            showToast(getString(R.string.bledis));
        }
    }

    // 监听描述是否有新的打击力度产生,实时显示并定位在最新的数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleReceiveData(BleReceiveData event) {
        if (beginTesting) {
            if (TextUtils.equals(selectedMac, event.getMac())) {
                // Only strikes above defaultPower are listed. Example: with defaultPower 50, a
                // reading of 60 becomes a row and 40 is dropped.
                if (event.getNewpower() > defaultPower) {
                    adapter.addData(new BeatTestData(selectedName, event.getNewpower()));
                    // With the header at position 0, the list size equals the position of the
                    // newest row, so this scrolls to it.
                    recyclerView.scrollToPosition(adapter.getData().size());
                }
            }
        }
    }

    /**
     * Without a threadMode, EventBus runs this on the posting thread, unlike the other two
     * subscribers here.
     */
    @Subscribe
    public void bleTestEvent(BleTestEvent testEvent) {
        switch (testEvent.getStatus()) {
            case 0://返回打击部位和次数
                if (powerPicker != null) {
                    // The reported count is stored as is while the picker moves to index times
                    // minus one; e.g. times 30 selects index 29, labelled 30.
                    defaultPower = testEvent.getTimes();
                    powerPicker.setValue(testEvent.getTimes() - 1);
                }
                if (vptPicker != null) {
                    defaultVpt = testEvent.getVpts();
                    vptPicker.setValue(testEvent.getVpts() - 1);
                }
                break;
            case 1://设置回执,两条都收到后开始测试
                setResultCount++;
                // Example: the first receipt makes the count 1 and nothing else happens; the
                // second makes it 2, resets it to 0, hides loading and turns on listing.
                if (setResultCount == 2) {
                    setResultCount = 0;
                    hiddenLoading();
                    beginTesting = true;
                    showToast(getString(R.string.canBeat));
                }
                break;
            case 2://设置保存成功的回调
                hiddenLoading();
                showToast(getString(R.string.settingSaveSuccess));
                break;
        }
    }
}
