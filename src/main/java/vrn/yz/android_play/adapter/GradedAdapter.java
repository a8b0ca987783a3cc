/*
 * Binds a list of hit texts to rows labelled with their 1-based position, in the language chosen
 * by BleConstant.Language.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.R;

/**
 * The hits of a graded test, one row each, numbered from 1 like the 功力赛 lists.
 */
public class GradedAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public GradedAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        // The number comes from the row's current adapter position, not from the item. Inserting
        // or removing rows renumbers the ones after it.
        int number = helper.getAdapterPosition() + 1;
        // Only 0 selects the Chinese wording; every other value selects the English form. Both
        // forms join the number and item with a full-width colon.
        if (BleConstant.Language == 0) {
            helper.setText(R.id.mPlayNumbers, "第" + number + "次：" + item);
        } else {
            helper.setText(R.id.mPlayNumbers, number + "st：" + item);
        }
    }
}
