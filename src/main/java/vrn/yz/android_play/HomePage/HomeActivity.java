/*
 * Runs the home screen. onCreate builds a three-page tile pager, loads a click sound and, on first
 * entry, shows a tap-through guide. Every onResume rereads the stored policy consent and reopens
 * the consent dialog until agreement is saved, reloads the avatar, starts background music and
 * resubmits each cached record found in local storage. Clicks play the sound and then either
 * switch pager pages, open other screens or step the guide. An OK result from the user center
 * sends the user to login and closes this screen. Two private helpers post JSON requests to the
 * server and write the results back to local storage.
 */
package vrn.yz.android_play.HomePage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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

import vrn.yz.android_play.Activity.BleListActivity;
import vrn.yz.android_play.Activity.HelpActivity;
import vrn.yz.android_play.Activity.LoginActivity;
import vrn.yz.android_play.Activity.UserCenterActivity;
import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.HomePage.adapter.HomePagerAdapter;
import vrn.yz.android_play.HomePage.fragment.HomePagerFragment;
import vrn.yz.android_play.HttpBeans.CAddIntegral;
import vrn.yz.android_play.HttpBeans.CGetAllRecord;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.Utils.ImageLoader;
import vrn.yz.android_play.Utils.SharedPreUtils;

public class HomeActivity extends BaseActivty implements View.OnClickListener {

    /**
     * Holds three pages; the two tab buttons jump to page 0 or page 1.
     */
    private ViewPager viewPager;
    private SoundPool soundPool;
    private int clickSound;

    public static void start(Context context) {
        Intent starter = new Intent(context, HomeActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initViews();

        // One stream, so a new click sound takes the place of one still playing rather than
        // overlapping it.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 3);
        clickSound = soundPool.load(this, R.raw.home_click, 1);

        // The guide stays hidden, as initViews leaves it, unless the stored first-entry flag is
        // still true; the tag records which guide image is shown so onClick can step through them.
        boolean isFirst = sp.getBoolean("is_first_main", true);//判断是否为第一次进入首页
        if(isFirst){
            iv_guide.setVisibility(View.VISIBLE);
            iv_guide.setImageResource(R.drawable.pic_guide_a1);
            iv_guide.setTag(R.drawable.pic_guide_a1);
            iv_guide.setOnClickListener(this);
        }
    }

    /**
     * Builds the consent dialog. It cannot be cancelled, so the user must either agree or leave
     * the screen.
     */
    public void showPolicyDialog() {
        View view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_policy, null);
        final CheckBox checkBox = view.findViewById(R.id.ckb_policy);

        // The positive button gets a null listener here and its real listener is attached after
        // show(), because a builder-set listener would dismiss the dialog even when the box is
        // unticked.
        final AlertDialog mDialog = new AlertDialog.Builder(HomeActivity.this)
                .setTitle("服务协议和隐私政策")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("同意", null)
                .setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Declining finishes the activity, so the app cannot be used without
                        // consent.
                        finish();
                        dialogInterface.dismiss();
                    }
                })
                .create();
        mDialog.show();
        // Kept so onResume can tell whether the dialog is already on screen.
        policyDialog = mDialog;

        // getButton only returns the button once the dialog has been shown, which is why this
        // follows show().
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement is stored only when the box is ticked; otherwise the dialog stays open
                // and a toast asks the user to tick it.
                if (checkBox.isChecked()) {
                    mSharedPreUtils.setBoolean(POLICY_STATUS, true);
                    mDialog.dismiss();
                } else {
                    showToast("请先阅读并勾选上述条款");
                }
            }
        });
    }

    private SharedPreUtils mSharedPreUtils;
    private static final String POLICY_STATUS = "agree_policy";
    private boolean agreePolicy = false;
    private AlertDialog policyDialog;

    @Override
    protected void onResume() {
        super.onResume();

        // Consent is read again on every resume, so the dialog returns until agreement is stored;
        // one that is still open is not shown twice.
        mSharedPreUtils = new SharedPreUtils(this);
        boolean isAgree = mSharedPreUtils.getBoolean(POLICY_STATUS, false);
        if (!isAgree && (policyDialog == null || !policyDialog.isShowing())) {
            showPolicyDialog();
        }

        // Reloaded on each resume so a new avatar chosen in another screen appears on return.
        ImageLoader.withCircle(this, iv_icon, getLocalUserLogoPath());

        BaseApplication.getInstance().startHomeBgMusic();

        // Each cached key loses its record_cache_ prefix and is split on underscores. For example,
        // record_cache_a_b_c_7 becomes a_b_c_7 with four parts and is sent as type 1 with the
        // fourth part, 7. A five-part key is sent as type 2 with its fourth and fifth parts. Keys
        // with any other part count, or with nothing after the prefix, are skipped.
        List<String> spList = getCacheRecordList();
        for (int i = 0; i < spList.size(); i++) {
            String spkey = spList.get(i).replace("record_cache_", "");
            if (!TextUtils.isEmpty(spkey)) {
                String[] arr = spkey.split("_");
                if (arr.length == 4) {
                    addRecord(spkey, "1", String.valueOf(getCacheRecord(spList.get(i))), "",
                            "", arr[3]);
                }
                if (arr.length == 5) {
                    addRecord(spkey, "2", String.valueOf(getCacheRecord(spList.get(i))), arr[3],
                            arr[4], "");
                }

            }
        }
    }


    ImageView iv_icon;
    ImageView iv_guide;
    private ConstraintLayout cl_root;

    /**
     * Hides the guide so that onCreate alone decides whether to show it. It also wires every
     * button to onClick and fills the pager.
     */
    private void initViews() {

        iv_guide = findViewById(R.id.iv_guide);
        iv_guide.setVisibility(View.GONE);
        cl_root = findViewById(R.id.cl_root);
        iv_icon = findViewById(R.id.iv_icon);
        iv_icon.setOnClickListener(this);

        findViewById(R.id.tv_usercenter).setOnClickListener(this);
        ImageView iv_game = findViewById(R.id.iv_game);
        TextView tv_game = findViewById(R.id.tv_game);
        ImageView iv_competition = findViewById(R.id.iv_competition);
        TextView tv_competition = findViewById(R.id.tv_competition);
        iv_game.setOnClickListener(this);
        tv_game.setOnClickListener(this);
        iv_competition.setOnClickListener(this);
        tv_competition.setOnClickListener(this);

        findViewById(R.id.iv_ble).setOnClickListener(this);
        findViewById(R.id.iv_question_mark).setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        findViewById(R.id.iv_hometitle).setOnClickListener(this);

        TextView tv_version = findViewById(R.id.tv_version);
        // The version text comes from the package manager at each creation of the screen.
        tv_version.setText(getString(R.string.currentVersion) + getVersionName());

        viewPager = findViewById(R.id.viewpager);
        List<Fragment> fragments = new ArrayList<>();
        // Each page gets parallel arrays of images and titles paired by index: four tiles on the
        // first page, four on the second and one on the third.
        fragments.add(HomePagerFragment.newInstance(new int[]{R.drawable.main_item_ktwzbs, R.drawable.main_item_jj,
                        R.drawable.main_item_kj, R.drawable.main_item_ps},
                new String[]{getString(R.string.home_kt),
                        getString(R.string.title_judge),
                        getString(R.string.graded),
                        getString(R.string.ps)}));

        fragments.add(HomePagerFragment.newInstance(new int[]{R.drawable.main_item_ktwzb, R.drawable.main_item_zhcg,
                        R.drawable.main_item_gls, R.drawable.main_item_jsb},
                new String[]{getString(R.string.title_pk),
                        getString(R.string.home_zhcg),
                        getString(R.string.skillCompetition),
                        getString(R.string.competitionBao)}));

        fragments.add(HomePagerFragment.newInstance(new int[]{R.drawable.main_item_dgw},
                new String[]{getString(R.string.dgw_title)}));

        HomePagerAdapter pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Called during every scroll with the index of the leftmost visible page. Page 0
                // marks the competition tab as selected; pages 1 and 2 both mark the game tab,
                // matching the jumps in onClick.
                if (position == 0){
                    iv_game.setImageResource(R.drawable.yl_normal);
                    iv_competition.setImageResource(R.drawable.ss_click);
                }else {
                    iv_game.setImageResource(R.drawable.yl_click);
                    iv_competition.setImageResource(R.drawable.ss_normal);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Plays before the switch, so every handled view, guide taps included, gives the click
        // sound.
        soundPool.play(clickSound, 1, 1, 0, 0, 1);
        switch (v.getId()) {
            case R.id.iv_icon://头像
            case R.id.tv_usercenter:
                UserCenterActivity.startForResult(this);
                break;
            case R.id.iv_game:
            case R.id.tv_game:
                viewPager.setCurrentItem(1);
                break;
            case R.id.iv_competition:
            case R.id.tv_competition:
                viewPager.setCurrentItem(0);
                break;
            case R.id.iv_ble:
                BleListActivity.start(this);
                break;
            case R.id.iv_question_mark:
                HelpActivity.start(this);
                break;
            case R.id.iv_setting:
                HomeSettingActivity.start(this);
                break;
            case R.id.iv_guide:
                // The tag is compared because an ImageView cannot report which drawable it shows.
                // Taps go from a1 to a2 to a3; a tap on a3 falls to the last branch, which hides
                // the guide, drops its listener and stores the flag, so onCreate never shows the
                // guide again.
                if((Integer) iv_guide.getTag() == R.drawable.pic_guide_a1){
                    iv_guide.setImageResource(R.drawable.pic_guide_a2);
                    iv_guide.setTag(R.drawable.pic_guide_a2);
                }else if((Integer) iv_guide.getTag() == R.drawable.pic_guide_a2){
                    iv_guide.setImageResource(R.drawable.pic_guide_a3);
                    iv_guide.setTag(R.drawable.pic_guide_a3);
                }else{
                    iv_guide.setVisibility(View.GONE);
                    iv_guide.setOnClickListener(null);
                    sp.setBoolean("is_first_main", false);//记录已经不是第一次进入首页
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request whose result is OK, whatever the request code, replaces this screen with
        // login; this is how a result from the user center ends the home session.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the count wrapped as {"cAddIntegral":{"total_value":"12","uid":...}} for a count of
     * 12, with the same fixed header map as getAllRecord. On response code 0 the local hit count
     * is reset to 0 and the point total is taken from the first data item.
     */
    private void uploadHitCount(int tcount) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();

        JSONObject jo = new JSONObject();
        try {
            jo.put("total_value", String.valueOf(tcount));
            jo.put("uid", getLocalUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(jo);


        sb.append("{\"cAddIntegral\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        iHttpService.cAddIntegral("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CAddIntegral>bindToLifecycle())
                .subscribe(new Observer<CAddIntegral>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CAddIntegral bean) {
                        if (bean != null && bean.getCAddIntegral().getCode() == 0) {
                            setHitTotalCountValue(0);
                            setLocalUserPoint(bean.getCAddIntegral().getData().get(0).getIntegral());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Posts an empty body, {"cGetAllRecord":{}}, and stores each returned score as a best record.
     * Type 1 items go under max_record_power_<level>, and type 2 items go under
     * max_record_speed_<seconds>_<limit>; any other type is saved under an empty key.
     */
    private void getAllRecord() {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject jo = new JSONObject();

        String paramsStr = String.valueOf(jo);


        sb.append("{\"cGetAllRecord\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        iHttpService.cGetAllRecord("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CGetAllRecord>bindToLifecycle())
                .subscribe(new Observer<CGetAllRecord>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CGetAllRecord bean) {
                        if (bean != null) {
                            if (bean.getCGetAllRecord().getCode() == 0) {
                                if (bean.getCGetAllRecord().getData() != null) {
                                    for (int i = 0; i < bean.getCGetAllRecord().getData().size(); i++) {
                                        CGetAllRecord.CGetAllRecordBean.DataBean item = bean.getCGetAllRecord().getData().get(i);
                                        String key = "";
                                        if (item.getType().equals("1")) {
                                            key = "max_record_power_" + item.getLevel();
                                        }
                                        if (item.getType().equals("2")) {
                                            key = "max_record_speed_" + item.getSeconds() + "_" + item.getLimit();
                                        }
                                        Integer value = Integer.valueOf(item.getScore());
                                        saveMaxRecord(key, value);
                                    }
                                } else {
                                    showToast("返回数据为空！");
                                }
                            } else {
                                // A nonzero code shows the server's own message instead of
                                // touching stored records.
                                showToast(bean.getCGetAllRecord().getMessage());
                            }
                        } else {
                            showToast("返回数据为空！");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loading indicator is hidden on both error and completion, since
                        // either one ends the stream.
                        showToast("连接超时！" + e);
                        hiddenLoading();
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded click sound. The null check covers the case where onCreate did not
        // reach the point of creating the pool.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Returns null if the package lookup fails, and the caller appends that null to the version
     * label.
     */
    private String getVersionName() {
        //获取包管理对象
        PackageManager packageManager = getPackageManager();
        //通过包管理对象 获取 清单配置文件中的内容
        String versionName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
