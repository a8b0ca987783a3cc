/*
 * Binds history score entries to the fixed item_his_score layout. Each row shows its 1-based
 * position followed by the entry's id, name and creation time, all passed straight to the views.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.HttpBeans.CGetHistoryScore;
import vrn.yz.android_play.R;

public class HisScoreAdapter extends BaseQuickAdapter<CGetHistoryScore.CGetHistoryScoreBean.DataBean, BaseViewHolder> {

    public HisScoreAdapter(@Nullable List<CGetHistoryScore.CGetHistoryScoreBean.DataBean> data) {
        super(R.layout.item_his_score, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CGetHistoryScore.CGetHistoryScoreBean.DataBean item) {
        // The first row shows 1, because positions start at 0.
        helper.setText(R.id.tv_h_order, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.tv_h_id, item.getId());
        helper.setText(R.id.tv_h_name, item.getName());
        helper.setText(R.id.tv_h_time, item.getCreate_time());
    }
}
