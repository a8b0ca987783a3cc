/*
 * Binds medals to grid items with an icon and a title. Availability drives both the icon's
 * selected state and the title colour, so one layout can show earned and unearned medals
 * differently.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.HttpBeans.MedalBean;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Widget.MyTextView;

public class MedalAdapter extends BaseQuickAdapter<MedalBean, BaseViewHolder> {

    public MedalAdapter(@Nullable List<MedalBean> data) {
        super(R.layout.item_medal, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MedalBean item) {
        ImageView iv = helper.getView(R.id.imageView);
        // Selected state mirrors availability, letting state-based drawables on the image react to
        // it.
        iv.setSelected(item.isAvailable());
        iv.setImageResource(item.getIcon());
        MyTextView tv = helper.getView(R.id.tv_title);
        tv.setText(item.getTitle());

        // Available medals use the qinzi colour; the rest use the normal text colour.
        int colorRes = item.isAvailable() ? R.color.qinzi : R.color.color_text_normal;
        tv.setTextColor(mContext.getResources().getColor(colorRes));
    }
}
