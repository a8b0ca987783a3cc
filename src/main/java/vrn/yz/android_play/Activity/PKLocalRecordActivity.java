/*
 * Shows the PK records stored on the device in a list, lets the user switch into an edit mode to
 * select, delete or clear them, and uploads all stored records together with event details typed
 * into three fields. Each load takes records from DBTool, clears their select flags and hands them
 * to the adapter, whose show flag decides whether taps toggle selection. Deleting, clearing and a
 * successful upload all change the database first and then call loadDataFromDB, so the list
 * follows the stored rows. The upload builds a JSON body from the stored records, sends it on an
 * io thread and handles the reply on the main thread, bound to the activity lifecycle.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.CUploadScore;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.adapter.LocalScoreAdapter;
import vrn.yz.android_play.db.DBTool;
import vrn.yz.android_play.db.PkRecord;

public class PKLocalRecordActivity extends BaseActivty implements View.OnClickListener {

    /**
     * The adapter holds the displayed PkRecord objects; selection is kept in each record's select
     * flag, which the click handlers flip and read through getData(), not in a separate set.
     */
    private LocalScoreAdapter mAdapter;
    RecyclerView mRecycler;
    ImageView iv_h;
    /**
     * Browse mode shows only tv_opt_edt, and edit mode shows tv_opt_del and tv_opt_save instead;
     * initView starts in browse mode and the edt and save cases swap between the two.
     */
    TextView tv_opt_del, tv_opt_edt, tv_opt_save;
    /**
     * Event name, address and holder, in that order; they are read and trimmed only when upload is
     * tapped.
     */
    EditText edt_1, edt_2, edt_3;
    /**
     * Kept as fields so the anonymous confirm and cancel listeners can dismiss the dialog that
     * opened them; each show call replaces the earlier reference.
     */
    CostomDialog deleteDialog, clearDialog;

    public static void start(Activity context) {
        Intent starter = new Intent(context, PKLocalRecordActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, whose findViewById calls look up views in it,
        // and initView must run before initAdapter because initAdapter uses mRecycler.
        setContentView(R.layout.activity_pk_local_record);
        initView();
        initAdapter();
    }

    /**
     * Reloads the list after a database change; clearing the flags makes the reloaded rows come
     * back unselected, so rows left after a delete are not still marked.
     */
    private void loadDataFromDB() {
        List<PkRecord> mPKRecords = DBTool.getAllRecord();
        for (int i = 0; i < mPKRecords.size(); i++) {
            mPKRecords.get(i).setSelect(false);
        }
        mAdapter.setNewData(mPKRecords);
    }

    /**
     * Does the same fetch and flag reset as loadDataFromDB but also creates the adapter;
     * setShow(false) starts in browse mode, where taps on rows do nothing.
     */
    private void initAdapter() {
        List<PkRecord> mPKRecords = DBTool.getAllRecord();
        for (int i = 0; i < mPKRecords.size(); i++) {
            mPKRecords.get(i).setSelect(false);
        }
        mAdapter = new LocalScoreAdapter(mPKRecords);
        mAdapter.setShow(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Outside edit mode taps are ignored; in edit mode each tap toggles that row's
                // flag and a full notify redraws every row.
                if (mAdapter.isShow()) {
                    mAdapter.getData().get(position).setSelect(!mAdapter.getData().get(position).isSelect());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }


    private void initView() {
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        iv_h = (ImageView) findViewById(R.id.iv_h);
        tv_opt_del = (TextView) findViewById(R.id.tv_opt_del);
        tv_opt_edt = (TextView) findViewById(R.id.tv_opt_edt);
        tv_opt_save = (TextView) findViewById(R.id.tv_opt_save);
        edt_1 = (EditText) findViewById(R.id.edt_1_1);
        edt_2 = (EditText) findViewById(R.id.edt_2_2);
        edt_3 = (EditText) findViewById(R.id.edt_3_3);

        iv_h.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.tv_opt_upload).setOnClickListener(this);
        findViewById(R.id.tv_opt_his).setOnClickListener(this);
        findViewById(R.id.tv_opt_clear).setOnClickListener(this);
        TextView tv_login = (TextView) findViewById(R.id.tv_login);
        tv_login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tv_login.setOnClickListener(this);
        tv_opt_del.setOnClickListener(this);
        tv_opt_edt.setOnClickListener(this);
        tv_opt_save.setOnClickListener(this);
        iv_h.setVisibility(View.INVISIBLE);
        tv_opt_del.setVisibility(View.GONE);
        tv_opt_edt.setVisibility(View.VISIBLE);
        tv_opt_save.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.tv_opt_his:
                PKHisActivity.start(PKLocalRecordActivity.this);
                break;

            case R.id.tv_login:
                // ACTION_VIEW hands the login page to whatever app handles web links, usually a
                // browser.
                Uri uri = Uri.parse("http://admin.playhub.example:82/login");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            case R.id.iv_h:
                // Works as a toggle: if every row is selected, all are cleared, otherwise all are
                // selected. With 3 rows and 2 selected, the loop breaks at the unselected one, so
                // all 3 become selected and the icon shows selected. An empty list leaves
                // selectAll true and takes the clearing branch.
                boolean selectAll = true;
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    if (!mAdapter.getData().get(i).isSelect()) {
                        selectAll = false;
                        break;
                    }
                }
                if (selectAll) {
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        mAdapter.getData().get(i).setSelect(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    iv_h.setImageResource(R.drawable.rx_unselect);
                } else {
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        mAdapter.getData().get(i).setSelect(true);
                    }
                    mAdapter.notifyDataSetChanged();
                    iv_h.setImageResource(R.drawable.rx_selected);
                }
                break;

            // Entering edit mode clears every selection first, so nothing carries over from an
            // earlier session, and shows the header icon unselected to match.
            case R.id.tv_opt_edt:
                iv_h.setVisibility(View.VISIBLE);
                iv_h.setImageResource(R.drawable.rx_unselect);
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    mAdapter.getData().get(i).setSelect(false);
                }
                tv_opt_del.setVisibility(View.VISIBLE);
                tv_opt_edt.setVisibility(View.GONE);
                tv_opt_save.setVisibility(View.VISIBLE);
                mAdapter.setShow(true);
                mAdapter.notifyDataSetChanged();
                break;

            // Leaving edit mode does not clear the flags; the next entry into edit mode clears
            // them.
            case R.id.tv_opt_save:
                iv_h.setVisibility(View.INVISIBLE);
                tv_opt_del.setVisibility(View.GONE);
                tv_opt_edt.setVisibility(View.VISIBLE);
                tv_opt_save.setVisibility(View.GONE);
                mAdapter.setShow(false);
                mAdapter.notifyDataSetChanged();
                break;


            case R.id.tv_opt_del:
                // Selected rows are counted only to decide whether to open the confirmation; with
                // none selected a toast is shown instead.
                int count = 0;
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    if (mAdapter.getData().get(i).isSelect()) {
                        count++;
                    }
                }
                if (count > 0) {
                    showDeleteDialog();
                } else {
                    showToast(getString(R.string.toastPleaseChoose));
                }
                break;
            case R.id.tv_opt_clear:
                showClearDialog();
                break;

            case R.id.tv_opt_upload:
                // Trimming makes whitespace-only input count as empty; the checks run in order
                // name, address, holder and stop at the first empty field.
                String name =edt_1.getText().toString().trim();
                String address =edt_2.getText().toString().trim();
                String holder =edt_3.getText().toString().trim();

                if (TextUtils.isEmpty(name)){
                    showToast(getString(R.string.hintActName));
                    return;
                }
                if (TextUtils.isEmpty(address)){
                    showToast(getString(R.string.actAdress));
                    return;
                }
                if (TextUtils.isEmpty(holder)){
                    showToast(getString(R.string.hintZBF));
                    return;
                }

                // This checks the database, not the adapter, so it matches what
                // getLocalRecord2Upload will read and send.
                if (DBTool.getAllRecord().size()==0){
                    showToast(getString(R.string.noData));
                    return;
                }

                uploadAllScore(name,address,holder);
                break;
            default:
                break;
        }
    }

    private void showUploadSuccessDialog(String title, String content, String qr_url) {
        // The dialog gets the returned ID as text and a URL built from it.
        CostomDialog dialog = new CostomDialog(this, title, content, qr_url, 0, 0.4);
        dialog.show();
    }

    private void showClearDialog() {
        clearDialog = new CostomDialog(this, getString(R.string.toastClearConfirm), 0, 0.4, 1);
        clearDialog.setClickListener(new CostomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // The database is emptied first and then reloaded, so the list becomes empty
                // before the dialog closes.
                DBTool.deleteAllRecord();
                loadDataFromDB();
                clearDialog.dismiss();
            }

            @Override
            public void doCancel() {
                clearDialog.dismiss();
            }
        });
        clearDialog.show();
    }

    private void showDeleteDialog() {
        deleteDialog = new CostomDialog(this, getString(R.string.toastDelete), 0, 0.4, 1);
        deleteDialog.setClickListener(new CostomDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // Only the database is changed inside the loop; the adapter's list is left as it
                // is, so the indices stay valid, and the reload afterwards rebuilds the list from
                // the remaining rows.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    if (mAdapter.getData().get(i).isSelect()) {
                        DBTool.deleteRecord(mAdapter.getData().get(i));
                    }
                }

                loadDataFromDB();

                deleteDialog.dismiss();
            }

            @Override
            public void doCancel() {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Maps each stored record to a JSON object using the server's field names. addtime is passed
     * to Date as epoch milliseconds and formatted as a date only, in the device's default time
     * zone. If a put throws, the loop stops and the array keeps the records added before it.
     */
    private JSONArray getLocalRecord2Upload() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        JSONArray dataArray = new JSONArray();
        List<PkRecord> mPkRecords = DBTool.getAllRecord();
        JSONObject jo;
        try {
            for (int i = 0; i < mPkRecords.size(); i++) {
                jo = new JSONObject();
                jo.put("number", mPkRecords.get(i).getUsername());
                jo.put("score", mPkRecords.get(i).getScore());
                jo.put("seconds", mPkRecords.get(i).getDuration());
                jo.put("level", mPkRecords.get(i).getDifficulty());
                jo.put("ranking", mPkRecords.get(i).getRanking());
                jo.put("rounds", mPkRecords.get(i).getTurn());
                jo.put("group", mPkRecords.get(i).getGroup());
                jo.put("create_time", sdf.format(new Date(mPkRecords.get(i).getAddtime())));
                dataArray.put(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataArray;

    }

    /**
     * Builds the request body, sets the header values the request carries and subscribes to the
     * upload call. If a put fails, the object keeps the fields added before it.
     */
    private void uploadAllScore(String event_name,String event_address,String manager_name) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject jo = new JSONObject();
        try {
            jo.put("uid", getLocalUserId());
            jo.put("name", event_name);
            jo.put("address", event_address);
            jo.put("manager_name", manager_name);
            jo.put("data", getLocalRecord2Upload());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(jo);
        // The object is wrapped under a single key, giving for example
        // {"cUploadScore":{"uid":...,"name":...,"address":...,"manager_name":...,"data":[...]}}.
        sb.append("{\"cUploadScore\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        Log.d("DHY", sb.toString());
        // The request runs on the io scheduler and the callbacks run on the main thread, so they
        // can touch views; bindToLifecycle ties the subscription to the activity lifecycle.
        iHttpService
                .cUploadScore("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<CUploadScore>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The loading view shown here is hidden in onError or onComplete,
                        // whichever ends the stream.
                        showLoading();
                    }

                    @Override
                    public void onNext(CUploadScore responseBody) {
                        // A null body, or a code of 0 with missing or empty data, shows the
                        // returnDataNull toast; any other code shows the server's message.
                        if (responseBody != null) {
                            if (responseBody.getCUploadScore().getCode() == 0) {
                                if (responseBody.getCUploadScore().getData() != null
                                        && !responseBody.getCUploadScore().getData().isEmpty()) {
                                    // Local records are deleted only when the code is 0 and data
                                    // holds at least one entry. The list is reloaded before the
                                    // success dialog opens.
                                    DBTool.deleteAllRecord();
                                    loadDataFromDB();
                                    // Only the first data entry's activity_id is used for the
                                    // dialog text and its URL.
                                    String id = String.valueOf(responseBody.getCUploadScore().getData()
                                            .get(0).getActivity_id());
                                    showUploadSuccessDialog("信息上传成功",
                                            "ID：" + id, "http://score.playhub.example/?activity_id=" + id);
                                } else {
                                    showToast(getString(R.string.returnDataNull));
                                }
                            } else {
                                showToast(responseBody.getCUploadScore().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every failure is reported with the same timeout message, whatever the
                        // Throwable was.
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
