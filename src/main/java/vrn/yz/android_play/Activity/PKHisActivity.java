/*
 * Shows the signed-in user's past matches as a list and opens the detail screen for a tapped
 * entry. onCreate binds the views and installs an adapter over an empty list before it requests
 * the history, so the reply always has an adapter to fill. The request sends the stored user id
 * wrapped under cGetHistoryScore. A reply with code 0 and a non-null list replaces the adapter's
 * data.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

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
import vrn.yz.android_play.HttpBeans.CGetHistoryScore;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.adapter.HisScoreAdapter;

public class PKHisActivity extends BaseActivty implements View.OnClickListener {

    private HisScoreAdapter mAdapter;
    RecyclerView mRecycler;

    /**
     * Adds no extras, because the user id is read from local storage when the request is built.
     */
    public static void start(Activity activity) {
        Intent in = new Intent(activity, PKHisActivity.class);
        activity.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pk_his);
        initView();
        initAdapter();
        doGetHistoryScore();
    }

    private void initAdapter() {
        // Starts empty so the screen can render before any data arrives; setNewData replaces this
        // list later.
        List<CGetHistoryScore.CGetHistoryScoreBean.DataBean> list = new ArrayList<>();
        mAdapter = new HisScoreAdapter(list);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Passes the tapped record's id to PKHisDetailActivity, which uses it as the
                // activity_id for its score request. position indexes the adapter's current data.
                PKHisDetailActivity.start(PKHisActivity.this,mAdapter.getItem(position).getId());
            }
        });
    }

    private void initView() {
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    private void doGetHistoryScore() {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject jo = new JSONObject();
        try {
            // The body becomes {"cGetHistoryScore":{"uid":<stored user id>}}.
            jo.put("uid", getLocalUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(jo);
        sb.append("{\"cGetHistoryScore\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        Log.d("DHY", sb.toString());
        // Runs on the io scheduler, is delivered on the main thread and passes through the base
        // activity's lifecycle transformer.
        iHttpService.cGetHistoryScore("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<CGetHistoryScore>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Loading is hidden again in onError or onComplete.
                        showLoading();
                    }

                    @Override
                    public void onNext(CGetHistoryScore bean) {
                        if (bean != null) {
                            // Code 0 with a non-null list replaces the rows, and an empty list
                            // simply clears them. A non-zero code shows the server's message.
                            if (bean.getCGetHistoryScore().getCode() == 0) {
                                if (bean.getCGetHistoryScore().getData() != null) {
                                    List<CGetHistoryScore.CGetHistoryScoreBean.DataBean> list = bean.getCGetHistoryScore().getData();
                                    mAdapter.setNewData(list);
                                } else {
                                    showToast(getString(R.string.returnDataNull));
                                }
                            } else {
                                showToast(bean.getCGetHistoryScore().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        showToast(getString(R.string.requestTimeOut));
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }
}
