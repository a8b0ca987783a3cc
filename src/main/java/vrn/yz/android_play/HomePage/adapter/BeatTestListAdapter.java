/*
 * Binds each strike test result to a list row showing its row number, device name and strike
 * value.
 */
package vrn.yz.android_play.HomePage.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.Model.BeatTestData;
import vrn.yz.android_play.R;

/**
 * 打击测试适配器
 */

public class BeatTestListAdapter extends BaseQuickAdapter<BeatTestData, BaseViewHolder> {

    public BeatTestListAdapter(int layoutResId, @Nullable List<BeatTestData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BeatTestData item) {
        // getAdapterPosition counts the header, so the first data row shows 1 and the second shows
        // 2.
        helper.setText(R.id.tv_num, String.valueOf(helper.getAdapterPosition()));
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_power, String.valueOf(item.getPower()));
    }
}
