/*
 * Binds each BLE device in the full scan list to a row that shows only the device name.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;

public class BleAllListAdapter extends BaseQuickAdapter<FastBleDeviceData, BaseViewHolder> {

    public BleAllListAdapter(int layoutResId, @Nullable List<FastBleDeviceData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FastBleDeviceData item) {
        helper.setText(R.id.tv_ble_name, item.getDeviceName());
    }
}
