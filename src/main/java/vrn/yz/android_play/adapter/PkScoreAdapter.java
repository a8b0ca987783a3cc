/*
 * Binds PK score rows returned for one activity to the item_pk_score layout. It fills round,
 * group, number, duration, level, score, ranking and time, and passes each field to setText
 * exactly as received without any conversion or formatting. Unlike the local score list there is
 * no row-number column, so ordering and ranking come entirely from the data.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.HttpBeans.CGetScoreByActivityId;
import vrn.yz.android_play.R;

public class PkScoreAdapter extends BaseQuickAdapter<CGetScoreByActivityId.CGetScoreByActivityIdBean.DataBeanX.DataBean, BaseViewHolder> {

    public PkScoreAdapter(@Nullable List<CGetScoreByActivityId.CGetScoreByActivityIdBean.DataBeanX.DataBean> data) {
        super(R.layout.item_pk_score, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CGetScoreByActivityId.CGetScoreByActivityIdBean.DataBeanX.DataBean item) {
        // The columns reuse the local score layout's view ids, so both lists display their fields
        // in the same positions.
        helper.setText(R.id.tv_h_turn, item.getRounds());
        helper.setText(R.id.tv_h_group, item.getGroup());
        helper.setText(R.id.tv_h_code, item.getNumber());
        helper.setText(R.id.tv_h_duration, item.getSeconds());
        helper.setText(R.id.tv_h_difficulty, item.getLevel());
        helper.setText(R.id.tv_h_score, item.getScore());
        helper.setText(R.id.tv_h_ranking, item.getRanking());
        helper.setText(R.id.tv_h_date, item.getCreate_time());
    }
}
