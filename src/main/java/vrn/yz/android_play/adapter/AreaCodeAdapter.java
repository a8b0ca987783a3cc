/*
 * Binds area-code entries to rows, showing the name alone in the first row and the name followed
 * by its code in every other row.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.Model.AreaCodeBean;
import vrn.yz.android_play.R;

public class AreaCodeAdapter extends BaseQuickAdapter<AreaCodeBean, BaseViewHolder> {
    public AreaCodeAdapter(int layoutResId, @Nullable List<AreaCodeBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AreaCodeBean item) {
        // Position 0 is treated as a title row: only its name is shown.
        if (helper.getAdapterPosition() == 0) {
            helper.setText(R.id.tv_areacode, item.getZh());
        } else {
            helper.setText(R.id.tv_areacode, item.getZh() + " " + item.getCode());
        }
    }
}
