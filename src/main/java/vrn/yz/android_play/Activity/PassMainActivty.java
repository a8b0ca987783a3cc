/*
 * Shows twelve levels in a four-column grid, with a panel for the first connected Bluetooth
 * device, and decides whether a tapped level may open. initDatas reads each level's value from
 * shared preferences and marks the first locked level. onResume reloads those values and refreshes
 * the adapter, so changes made while away appear. initBleData fills the panel from the
 * application-wide list of connected devices; disconnect events and the level screen's result grey
 * or clear it. A level tap checks the device name, then the panel icons, then saved progress, and
 * only then opens PassActivity for result 1004.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Srvice.BackGroundService;
import vrn.yz.android_play.Utils.PassUtils;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.event.BleDisconnectEvent;

public class PassMainActivty extends BaseActivty implements View.OnClickListener {
    private static String TAG = PassMainActivty.class.getSimpleName();

    ImageView mBackImageView;
    RecyclerView mRecyclerView;
    SimpleDraweeView mBleLogo;
    SimpleDraweeView mBlePower;
    TextView mBleName;


    /**
     * One value per level, at index level - 1: 0 means locked, and 1 to 3 is the number of yellow
     * stars the adapter draws.
     */
    private List<Integer> mDatas = new ArrayList<Integer>();
    private CommonAdapter<Integer> mAdapter;

    private Context context;
    private LinearLayout ll_ble;
    /**
     * True while the panel shows name and power; it flips after each tap on the panel.
     */
    private boolean expand = true;
    private PassUtils passUtils;
    /**
     * Progress read from key Cur_Psss; the level at position p opens only when p <= curpass or p
     * is 0.
     */
    private int curpass;
    /**
     * currentPass is the index of the first level whose value is 0, or -1 when none is 0; the
     * adapter animates that cell's background.
     */
    private int nextPass = 0, currentPass = -1;
    private List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    private int connectSize;
    /**
     * Address of the device shown in the panel; it is sent to PassActivity and compared with the
     * address in disconnect events.
     */
    private String bleMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pass_main_precentlayout);
        context = this;
        // Registered here and unregistered in onDestroy, so bleDisConnection receives events for
        // the whole life of the activity.
        EventBus.getDefault().register(this);
        passUtils = new PassUtils();


        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        TextView mPassTitle = (TextView) findViewById(R.id.mPassTitle);
        mPassTitle.setTypeface(typeFace);
        mPassTitle.setText(R.string.title_zhcg);

        // Runs after context is set, because initDatas may build SharedPreUtils from it.
        initDatas();
        //引用图片并循环播放
        GifImageView gifImageView = (GifImageView) findViewById(R.id.iv_bigbg);
        GifDrawable drawable = (GifDrawable) gifImageView.getDrawable();
        drawable.start();
        drawable.setLoopCount(0);

        ll_ble = (LinearLayout) findViewById(R.id.relativeLayout);
        ll_ble.setOnClickListener(this);
        findViewById(R.id.iv_ble).setOnClickListener(this);
        mBackImageView = (ImageView) findViewById(R.id.back);
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        mBleLogo = (SimpleDraweeView) findViewById(R.id.mBleLogo);
        mBlePower = (SimpleDraweeView) findViewById(R.id.mBlePower);
        mBleName = (TextView) findViewById(R.id.mBleName);
        // Four spans, so the twelve levels fill three rows.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        initListener();

        mAdapter = new CommonAdapter<Integer>(this, R.layout.item_pass_list_test, mDatas) {
            @Override
            protected void convert(ViewHolder holder, Integer stars, final int position) {
                TextView textView = holder.getView(R.id.mText);
                // Size in pixels. It works out to 0.0504 * WIDTH, so a WIDTH of 1080
                // gives 54.432, truncated to 54 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.16 * BleConstant.WIDTH * 0.7 * 0.9 / 2.0));

                GifImageView iv_bg = (GifImageView) holder.getView(R.id.iv_bg);
                // When no level is locked (currentPass is -1), the highlight's visibility is left
                // unchanged.
                if (currentPass != -1) {
                    if (currentPass == position) {
                        iv_bg.setVisibility(View.VISIBLE);
                        GifDrawable gifDrawable = (GifDrawable) iv_bg.getDrawable();
                        gifDrawable.start();
                        gifDrawable.setLoopCount(0);//loop forever
                    } else {
                        iv_bg.setVisibility(View.INVISIBLE);
                    }
                }

                // A value outside 0 to 3 matches no case and leaves the cell's ball, stars and
                // number as they were.
                switch (mDatas.get(position)) {
                    case 0:
                        holder.getView(R.id.mStarLayout).setVisibility(View.INVISIBLE);
                        holder.setImageResource(R.id.mImageView, R.drawable.balll_lock);
                        holder.setText(R.id.mText, "");
                        break;
                    case 1:
                        holder.getView(R.id.mStarLayout).setVisibility(View.VISIBLE);
                        holder.setImageResource(R.id.mImageView, R.drawable.ball_yellow);
                        holder.setImageResource(R.id.mStar1, R.drawable.star_yellow);
                        holder.setImageResource(R.id.mStar2, R.drawable.star_grey);
                        holder.setImageResource(R.id.mStar3, R.drawable.star_grey);
                        // The number shown is the 1-based level, so position 0 shows 1.
                        holder.setText(R.id.mText, String.valueOf(position + 1));
                        break;
                    case 2:
                        holder.getView(R.id.mStarLayout).setVisibility(View.VISIBLE);
                        holder.setImageResource(R.id.mImageView, R.drawable.ball_yellow);
                        holder.setImageResource(R.id.mStar1, R.drawable.star_yellow);
                        holder.setImageResource(R.id.mStar2, R.drawable.star_yellow);
                        holder.setImageResource(R.id.mStar3, R.drawable.star_grey);
                        holder.setText(R.id.mText, String.valueOf(position + 1));
                        break;

                    case 3:
                        holder.getView(R.id.mStarLayout).setVisibility(View.VISIBLE);
                        holder.setImageResource(R.id.mImageView, R.drawable.ball_yellow);
                        holder.setImageResource(R.id.mStar1, R.drawable.star_yellow);
                        holder.setImageResource(R.id.mStar2, R.drawable.star_yellow);
                        holder.setImageResource(R.id.mStar3, R.drawable.star_yellow);
                        holder.setText(R.id.mText, String.valueOf(position + 1));
                        break;
                }

            }
        };

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, final int position) {
                // An empty name means no device. initBleData clears it when the shared list is
                // empty, and a disconnect of the shown device or the 1004 result clears it.
                if (TextUtils.isEmpty(mBleName.getText())) {
                    final CostomDialog dialog = new CostomDialog(context, getResources().getString(R.string.ble_noconnect), 0, 0.40);
                    dialog.setClickListener(new CostomDialog.ClickListenerInterface() {

                        @Override
                        public void doConfirm() {
                            dialog.dismiss();

                        }

                        @Override
                        public void doCancel() {
                        }
                    });
                    dialog.show();
                } else if (mBleLogo.getVisibility() != View.VISIBLE || expand && mBlePower.getVisibility() != View.VISIBLE) {
                    //ble连接不为空
                    //显示弹窗0.4
                    // The power icon counts only while the panel is expanded; collapsing hides it.
                    final CostomDialog dialog = new CostomDialog(context, getResources().getString(R.string.ble_partone), 0, 0.40);
                    dialog.setClickListener(new CostomDialog.ClickListenerInterface() {

                        @Override
                        public void doConfirm() {
                            dialog.dismiss();

                        }

                        @Override
                        public void doCancel() {
                        }
                    });
                    dialog.show();
                } else if (position == 0 || position + 1 - curpass <= 1) {
                    // PassUtils takes the 1-based level; the title is the level's count, a slash,
                    // then its time in seconds.
                    String passtitle = passUtils.getCurPassNumbers(position + 1) + getResources().getString(R.string.numbers) + "/" + passUtils.getCurPassTime(position + 1) + getString(R.string.secs);

                    final CostomDialog dialog = new CostomDialog(context, passtitle, getString(R.string.difficult) + passUtils.getCurPassDegree(position + 1), 0, passUtils.isred(position + 1));
                    dialog.setClickListener(new CostomDialog.ClickListenerInterface() {

                        @Override
                        public void doConfirm() {
                            dialog.dismiss();
                            Intent intent = new Intent(PassMainActivty.this, PassActivity.class);

                            Bundle bundle = new Bundle();
                            // Extras sent with the launch: the device address, the 1-based level,
                            // its count and time from PassUtils, and isdialog set to 1.
                            bundle.putString("blemac", bleMac);
                            bundle.putInt("number", position + 1);
                            bundle.putInt("curpassnumber", passUtils.getCurPassNumbers(position + 1));
                            bundle.putInt("curpasstime", passUtils.getCurPassTime(position + 1));
                            bundle.putInt("isdialog", 1);

                            intent.putExtras(bundle);
                            // The result is handled in onActivityResult; an isdisconnect of 1
                            // empties the panel.
                            startActivityForResult(intent, 1004);
                        }

                        @Override
                        public void doCancel() {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                } else {
                    // Names level curpass + 1, the highest level that may be opened; for example,
                    // curpass 3 gives level 4, which is position 3.
                    final CostomDialog dialog = new CostomDialog(context, getResources().getString(R.string.nopass) + " " + (curpass + 1) + " " + getResources().getString(R.string.nopass_2), 0, 0.40);
                    dialog.setClickListener(new CostomDialog.ClickListenerInterface() {

                        @Override
                        public void doConfirm() {
                            dialog.dismiss();

                        }

                        @Override
                        public void doCancel() {
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        initBleData();
    }

    /**
     * Runs on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleDisConnection(BleDisconnectEvent event) {
        // Only the device shown in the panel is greyed. Its name is cleared, so level taps show
        // the "not connected" dialog.
        if (TextUtils.equals(event.getMac(), bleMac)) {
            mBleLogo.setImageResource(R.drawable.ic_ble_mark_gray);
            mBleLogo.setBackgroundResource(R.drawable.ble_container_gray);
            mBleName.setText("");
        }
    }

    /**
     * Resets the panel to its blue, connected look, then shows only the first device in the shared
     * list. With an empty list, the power image is blanked and the name is cleared, which level
     * taps read as no device. It is called from onCreate and again when the device list screen
     * returns OK.
     */
    public void initBleData() {
        mBleName.setVisibility(View.VISIBLE);
        ll_ble.setVisibility(View.VISIBLE);
        ll_ble.setBackgroundResource(R.drawable.ble_container_blue);
        mBleLogo.setImageResource(R.drawable.ic_ble_mark_blue);
        mBleLogo.setBackgroundResource(R.drawable.ble_container_blue);
        mBleLogo.setVisibility(View.VISIBLE);

        // Takes the application's list reference itself, so connectSize is the count at the moment
        // of this call.
        connectedAllBleDevices = BaseApplication.connectedAllBleDevices;
        connectSize = connectedAllBleDevices.size();
        if (connectSize > 0) {
            initPower(mBlePower, connectedAllBleDevices.get(0).getPower());
            mBleName.setText(connectedAllBleDevices.get(0).getDeviceName());
            bleMac = connectedAllBleDevices.get(0).getBleDevice().getMac();
        } else {
            mBlePower.setImageResource(0);
            mBleName.setText("");
        }
    }

    /**
     * Always makes the icon visible. Values 0 and 1 share the lowest image, and any value outside
     * 0 to 5 keeps the image that was set before.
     */
    private void initPower(ImageView imageView, int power) {
        imageView.setVisibility(View.VISIBLE);
        switch (power) {
            case 0:
            case 1:
                imageView.setImageResource(R.mipmap.power_one);
                break;
            case 2:
                imageView.setImageResource(R.mipmap.power_two);
                break;
            case 3:
                imageView.setImageResource(R.mipmap.power_three);
                break;
            case 4:
                imageView.setImageResource(R.mipmap.power_four);
                break;
            case 5:
                imageView.setImageResource(R.mipmap.power_five);
                break;
        }
    }

    private void initListener() {
        mBackImageView.setOnClickListener(this);
    }

    /**
     * Appends twelve values in key order, so a reload must clear mDatas first, as notyfidata does.
     * sp is created here only if it is still null.
     */
    private void initDatas() {
        if (sp == null) {
            sp = new SharedPreUtils(context);
        }

        curpass = sp.getInteger("Cur_Psss");
        mDatas.add(sp.getInteger("Pass_One"));
        mDatas.add(sp.getInteger("Pass_two"));
        mDatas.add(sp.getInteger("Pass_three"));

        mDatas.add(sp.getInteger("Pass_four"));
        mDatas.add(sp.getInteger("Pass_five"));
        mDatas.add(sp.getInteger("Pass_six"));

        mDatas.add(sp.getInteger("Pass_seven"));
        mDatas.add(sp.getInteger("Pass_eight"));
        mDatas.add(sp.getInteger("Pass_nine"));

        mDatas.add(sp.getInteger("Pass_ten"));
        mDatas.add(sp.getInteger("Pass_eleven"));
        mDatas.add(sp.getInteger("Pass_twelve"));

        // The scan stops at the first 0; values 3, 2, 0, 0, ... give currentPass 2. currentPass is
        // not reset here, so when no value is 0 it keeps its earlier value, which is -1 on the
        // first load.
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i) == 0) {
                currentPass = i;
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Finishes after 500 ms rather than at once.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 500);
                break;
            case R.id.relativeLayout:
                // changeBle gets the state from before the tap: true collapses the panel and false
                // expands it. The flag flips only after the call.
                changeBle(mBleName, mBlePower, ll_ble, expand);
                expand = !expand;
                break;
            case R.id.iv_ble:
                // An OK result for request 10001 reloads the panel through initBleData.
                startActivityForResult(new Intent(this, BleListActivity.class), 10001);
                break;
        }
    }


    /**
     * Collapsing also removes the container background; expanding restores the blue background
     * that initBleData sets.
     */
    public void changeBle(TextView tv_name, ImageView iv_power, LinearLayout ll_container, boolean expand) {
        if (expand) {
            tv_name.setVisibility(View.GONE);
            iv_power.setVisibility(View.GONE);
            ll_container.setBackgroundResource(0);
        } else {
            tv_name.setVisibility(View.VISIBLE);
            iv_power.setVisibility(View.VISIBLE);
            ll_container.setBackgroundResource(R.drawable.ble_container_blue);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled 1001 result shows the Bluetooth error toast.
        if (requestCode == 1001 && resultCode == RESULT_CANCELED) {
            Toast.makeText(context, R.string.bleError, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 1004 && resultCode == RESULT_OK) {
            // An isdisconnect of 1 empties the panel and hides the logo. Only initBleData, run
            // after the device list returns OK, makes the logo visible again.
            int isdisconnect = data.getExtras().getInt("isdisconnect");
            if (requestCode == 1004 && isdisconnect == 1) {
                mBleName.setText("");
                mBlePower.setVisibility(View.GONE);
                mBleLogo.setVisibility(View.GONE);
            }
        } else if (requestCode == 10001 && resultCode == RESULT_OK) {
            initBleData();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        // Analytics page timing ends here and starts in onResume under the same page name.
        MobclickAgent.onPageEnd("GAME_综合闯关");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("GAME_综合闯关");
        super.onResume();

        // The reload runs on every resume, including the first one after onCreate, so stars and
        // highlight follow the saved values when the user comes back from a level.
        notyfidata();
        // Music starts only when BaseApplication.playMusic is set; the service receives a music
        // extra of 5.
        if (BaseApplication.playMusic) {
            Intent intent = new Intent(this, BackGroundService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("music", 5);
            intent.putExtras(bundle);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent(this, BackGroundService.class);
        // Stopping here pairs with the start in onResume.
        stopService(intent);

    }

    private void notyfidata() {
        // Clearing first is needed because initDatas appends. Without it, the grid would gain
        // twelve cells on each resume. The adapter then redraws every cell.
        mDatas.clear();
        initDatas();
        mAdapter.notifyDataSetChanged();
    }
}
