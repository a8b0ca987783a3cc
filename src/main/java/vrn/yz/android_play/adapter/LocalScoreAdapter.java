/*
 * Binds locally stored PK records into score rows. A shared show flag decides whether each row
 * displays its selection marker. Rows are numbered in reverse order, and the record timestamp is
 * formatted as a day-only date.
 */
package vrn.yz.android_play.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vrn.yz.android_play.R;
import vrn.yz.android_play.db.PkRecord;

public class LocalScoreAdapter extends BaseQuickAdapter<PkRecord, BaseViewHolder> {

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Selection mode flag read on every bind; setShow does not refresh the list, so callers must
     * notify the adapter afterwards.
     */
    boolean show = false;
    List<PkRecord> allData = new ArrayList<>();

    public LocalScoreAdapter(@Nullable List<PkRecord> data) {
        super(R.layout.item_local_score, data);
        // Holds the same list reference that was handed to the superclass.
        allData = data;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    protected void convert(BaseViewHolder helper, PkRecord item) {
        ImageView iv = helper.getView(R.id.iv_h);
        if (show) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(item.isSelect() ? R.drawable.rx_selected : R.drawable.rx_unselect);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the columns stay aligned
            // whether or not selection mode is on.
            iv.setVisibility(View.INVISIBLE);
        }
        // Numbering counts down: with 5 records, the top row shows 5-0=5 and the bottom row shows
        // 5-4=1.
        helper.setText(R.id.tv_h_order, String.valueOf(getData().size() - helper.getAdapterPosition()));
        helper.setText(R.id.tv_h_turn, String.valueOf(item.getTurn()));
        helper.setText(R.id.tv_h_group, item.getGroup());
        helper.setText(R.id.tv_h_code, item.getUsername());
        helper.setText(R.id.tv_h_duration, String.valueOf(item.getDuration()));
        helper.setText(R.id.tv_h_difficulty, String.valueOf(item.getDifficulty()));
        helper.setText(R.id.tv_h_score, item.getScore());
        helper.setText(R.id.tv_h_ranking, String.valueOf(item.getRanking()));
        // addtime is treated as epoch milliseconds and reduced to a yyyy-MM-dd string.
        helper.setText(R.id.tv_h_date, simpleDateFormat.format(new Date(item.getAddtime())));
    }
}
