/*
 * Binds connected BLE devices to draggable rows, each showing a 1-based number, the name, a
 * battery icon and a readiness background. The delete icon's clicks go to the adapter's
 * child-click listener.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;

public class BleConnectListAdapter extends BaseItemDraggableAdapter<FastBleDeviceData, BaseViewHolder> {

    public BleConnectListAdapter(int layoutResId, @Nullable List<FastBleDeviceData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, FastBleDeviceData item) {
        // The number comes from the adapter position, so rows renumber after a drag or removal
        // once they are rebound.
        helper.setText(R.id.tv_no, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.tv_ble_name, item.getDeviceName());
        // Registers the delete icon so its taps reach the item-child click callback rather than
        // the row click.
        helper.addOnClickListener(R.id.iv_delete);
        switch (item.getPower()) {
            // Power levels 0 and 1 share the one-bar icon. Values outside 0 to 5 set no image, so
            // the view keeps whatever icon it last showed.
            case 0:
            case 1:
                helper.setImageResource(R.id.iv_power, R.mipmap.power_one);
                break;
            case 2:
                helper.setImageResource(R.id.iv_power, R.mipmap.power_two);
                break;
            case 3:
                helper.setImageResource(R.id.iv_power, R.mipmap.power_three);
                break;
            case 4:
                helper.setImageResource(R.id.iv_power, R.mipmap.power_four);
                break;
            case 5:
                helper.setImageResource(R.id.iv_power, R.mipmap.power_five);
                break;
        }

        // Blue container marks a prepared device; every other device gets the gray one.
        if (item.isPrepared()) {
            helper.setBackgroundRes(R.id.iv_ble, R.drawable.ble_container_blue);
        } else {
            helper.setBackgroundRes(R.id.iv_ble, R.drawable.ble_container_gray);
        }
    }
}
