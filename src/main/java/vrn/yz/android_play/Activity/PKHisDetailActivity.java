/*
 * Shows a single match: its name, address, id, a QR code and a list of scores. The activity id
 * arrives as an intent extra. It is used both to build the QR text and as the request parameter. A
 * successful reply fills the header fields, the QR image and the score list together. Tapping the
 * QR image opens a dialog built from the same QR text and id.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.CGetScoreByActivityId;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.GetQImg;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.adapter.PkScoreAdapter;

public class PKHisDetailActivity extends BaseActivty implements View.OnClickListener {

    RecyclerView mRecycler;
    PkScoreAdapter mAdapter;
    //赛事名称
    TextView tv_game_name;
    TextView tv_game_address;
    TextView tv_game_id;
    ImageView iv_qr;
    //二维码字符串 用于生产二维码
    String qr_str = "";
    /**
     * Set in onCreate from the intent extra; it is null if the activity was started without that
     * extra.
     */
    String activity_id = "";

    /**
     * The id is stored under "activity_id", the key that onCreate reads back.
     */
    public static void start(Activity activity, String activity_id) {
        Intent in = new Intent(activity, PKHisDetailActivity.class);
        in.putExtra("activity_id", activity_id);
        activity.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pk_his_detail);
        initView();
        // The adapter is installed before the request so that setNewData always has a target.
        initAdapter();
        activity_id = getIntent().getStringExtra("activity_id");
        // The QR text is a fixed address with the id appended as a query parameter. It is built
        // before the request, so the dialog and the generated image both use the same text.
        qr_str = "http://score.sample-arena.example/?activity_id=" + activity_id;
        doGetScoreByActivityId(activity_id);
    }

    private void initAdapter() {
        List<CGetScoreByActivityId.CGetScoreByActivityIdBean.DataBeanX.DataBean> list = new ArrayList<>();
        mAdapter = new PkScoreAdapter(list);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);
    }

    private void initView() {
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        tv_game_name = (TextView) findViewById(R.id.tv_game_name);
        tv_game_address = (TextView) findViewById(R.id.tv_game_address);
        tv_game_id = (TextView) findViewById(R.id.tv_game_id);
        iv_qr = (ImageView) findViewById(R.id.iv_qr);
        findViewById(R.id.back).setOnClickListener(this);
        iv_qr.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.iv_qr:
                // The dialog can open before the reply arrives, because qr_str and activity_id are
                // already set in onCreate.
                CostomDialog dialog = new CostomDialog(this, getString(R.string.scanScore), "ID：" + activity_id, qr_str, 0, 0.4);
                dialog.show();
                break;
        }
    }

    private void doGetScoreByActivityId(String id) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject jo = new JSONObject();
        try {
            // The body becomes {"cGetScoreByActivityId":{"activity_id":"<id>"}}.
            jo.put("activity_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(jo);
        sb.append("{\"cGetScoreByActivityId\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        Log.d("DHY", sb.toString());
        iHttpService.cGetScoreByActivityId("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<CGetScoreByActivityId>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();

                    }

                    @Override
                    public void onNext(CGetScoreByActivityId bean) {
                        if (bean != null) {
                            // The header, QR and list are only filled on code 0 with a data
                            // object. The score rows are the nested data list inside that object.
                            if (bean.getCGetScoreByActivityId().getCode() == 0) {
                                if (bean.getCGetScoreByActivityId().getData() != null) {
                                    tv_game_name.setText("" + bean.getCGetScoreByActivityId().getData().getActivity_name());
                                    tv_game_address.setText("" + bean.getCGetScoreByActivityId().getData().getAddress());
                                    // Shows the id taken from the intent, not a value from the
                                    // reply.
                                    tv_game_id.setText(activity_id+"");
                                    //生成二维码图片
                                    Bitmap qrBitmap = GetQImg.Create2DCode(qr_str,400,400);
                                    iv_qr.setImageBitmap(qrBitmap);
                                    List<CGetScoreByActivityId.CGetScoreByActivityIdBean.DataBeanX.DataBean> list = bean.getCGetScoreByActivityId().getData().getData();
                                    mAdapter.setNewData(list);
                                } else {
                                    showToast(getString(R.string.returnDataNull));
                                }
                            } else {
                                showToast(bean.getCGetScoreByActivityId().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        // Every stream error shows the same timeout toast.
                        showToast(getString(R.string.requestTimeOut));
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }
}
