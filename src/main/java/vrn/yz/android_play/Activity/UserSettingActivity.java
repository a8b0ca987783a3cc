/*
 * Hosts two tabbed forms for the signed-in user: resetting the password and changing the phone
 * number, each gated by an SMS code. Tapping a tab shows one ScrollView panel and hides the other.
 * Tapping a get-code label starts a 60-second CountDownTimer, disables the label and calls getYZM,
 * which records the returned code and the phone it was sent to for that form. The submit buttons
 * check input against those recorded values on the device before calling doUpdatePassword or
 * doUpdatePhone. Those methods post a wrapped JSON body through IHttpService and update the
 * locally stored phone and password on success.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.CUpdatePassword;
import vrn.yz.android_play.HttpBeans.CUpdatePhone;
import vrn.yz.android_play.HttpBeans.GetSMS;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.HttpServiceWithUrl;
import vrn.yz.android_play.Utils.IHttpService;

/**
 * 个人资料页面
 */

public class UserSettingActivity extends BaseActivty implements View.OnClickListener {

    /**
     * Convenience launcher: builds an explicit Intent for this activity from any Context and
     * starts it, with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, UserSettingActivity.class);
        context.startActivity(starter);
    }

    ScrollView reset_pwd_layout, change_phone_layout;
    TextView tv_change_success, tv_reset_pwd, tv_change_phone,
            tv_get_zip_1, tv_get_zip_2;
    EditText et_phone_1, et_zip_1, et_pwd_1, et_pwd_11, et_phone_2, et_zip_2;

    /**
     * Per-form state written only by a successful getYZM response: suffix 1 belongs to the
     * password form, suffix 2 to the phone form. They start empty, so no entered code can match
     * before a code has been received, because the submit checks also reject an empty input.
     */
    String smsCode1 = "", smsCode2 = "";
    String smsPhone1 = "", smsPhone2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        // The view fields are null until initView runs, so nothing that touches them, including
        // the timers' callbacks, may run before this call.
        initView();
    }

    private void initView() {
        reset_pwd_layout = (ScrollView) findViewById(R.id.reset_pwd_layout);
        change_phone_layout = (ScrollView) findViewById(R.id.change_phone_layout);

        tv_change_success = (TextView) findViewById(R.id.tv_change_success);
        tv_reset_pwd = (TextView) findViewById(R.id.tv_reset_pwd);
        tv_change_phone = (TextView) findViewById(R.id.tv_change_phone);

        tv_get_zip_1 = (TextView) findViewById(R.id.tv_get_zip_1);
        et_phone_1 = (EditText) findViewById(R.id.et_phone_1);
        et_zip_1 = (EditText) findViewById(R.id.et_zip_1);
        et_pwd_1 = (EditText) findViewById(R.id.et_pwd_1);
        et_pwd_11 = (EditText) findViewById(R.id.et_pwd_11);

        tv_get_zip_2 = (TextView) findViewById(R.id.tv_get_zip_2);
        et_phone_2 = (EditText) findViewById(R.id.et_phone_2);
        et_zip_2 = (EditText) findViewById(R.id.et_zip_2);

        // All panels start hidden and the success label stays hidden; the password panel is then
        // made visible below.
        reset_pwd_layout.setVisibility(View.GONE);
        change_phone_layout.setVisibility(View.GONE);
        tv_change_success.setVisibility(View.GONE);

        findViewById(R.id.back).setOnClickListener(this);

        tv_reset_pwd.setOnClickListener(this);
        tv_change_phone.setOnClickListener(this);

        tv_get_zip_1.setOnClickListener(this);
        findViewById(R.id.btn_submit_1).setOnClickListener(this);

        tv_get_zip_2.setOnClickListener(this);
        findViewById(R.id.btn_submit_2).setOnClickListener(this);

        // Opens on the password tab, matching the state produced by tapping tv_reset_pwd: its
        // panel visible, its label highlighted with the gray background, the other label cleared.
        reset_pwd_layout.setVisibility(View.VISIBLE);
        change_phone_layout.setVisibility(View.GONE);
        tv_change_success.setVisibility(View.GONE);

        tv_reset_pwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_ps_gray));
        tv_change_phone.setBackgroundDrawable(null);


    }

    @Override
    public void onClick(View view) {
        // One listener serves every clickable view, dispatching on the view id.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            // Each tab hides the success label as well, so a message left by a completed phone
            // change disappears when the user switches tabs.
            case R.id.tv_reset_pwd://重置密码
                reset_pwd_layout.setVisibility(View.VISIBLE);
                change_phone_layout.setVisibility(View.GONE);
                tv_change_success.setVisibility(View.GONE);

                tv_reset_pwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_ps_gray));
                tv_change_phone.setBackgroundDrawable(null);
                break;
            case R.id.tv_change_phone://更换手机号
                reset_pwd_layout.setVisibility(View.GONE);
                change_phone_layout.setVisibility(View.VISIBLE);
                tv_change_success.setVisibility(View.GONE);

                tv_reset_pwd.setBackgroundDrawable(null);
                tv_change_phone.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_ps_gray));
                break;
            case R.id.tv_get_zip_1:
                // The phone is not trimmed here; getYZM trims it before storing it as smsPhone1,
                // so it lines up with the trimmed value read at submit.
                String tel1 = et_phone_1.getText().toString();
                if (TextUtils.isEmpty(tel1)) {
                    showToast(getString(R.string.toastPleaseInputPhone));
                    return;
                }
                // The timer starts before the request and the listener is removed so repeated taps
                // cannot send more codes. Only the timer's onFinish restores the listener, so
                // after a failed request the label still stays disabled for the full 60 seconds.
                countDownTimer1.start();
                tv_get_zip_1.setOnClickListener(null);
                getYZM(1, tel1);
                break;
            case R.id.tv_get_zip_2:
                String tel2 = et_phone_2.getText().toString();
                if (TextUtils.isEmpty(tel2)) {
                    showToast(getString(R.string.toastPleaseInputPhone));
                    return;
                }
                countDownTimer2.start();
                tv_get_zip_2.setOnClickListener(null);
                getYZM(2, tel2);
                break;
            case R.id.btn_submit_1://修改密码
                String phone_1 = et_phone_1.getText().toString().trim();
                String zip_1 = et_zip_1.getText().toString().trim();
                String pwd_1 = et_pwd_1.getText().toString().trim();
                String pwd_11 = et_pwd_11.getText().toString().trim();
                if (TextUtils.isEmpty(phone_1)) {
                    showToast(getString(R.string.phoneError));
                    return;
                }
                // The code must equal the last one received for form 1, and the phone must equal
                // the number it was sent to. Example: a code requested for " 138" is stored
                // against "138", so typing "138" and the matching code passes, but editing the
                // phone to "139" afterwards fails with yzmError.
                if (TextUtils.isEmpty(zip_1) || !zip_1.equals(smsCode1) || !phone_1.equals(smsPhone1)) {
                    showToast(getString(R.string.yzmError));
                    return;
                }
                // Both password fields must be non-empty after trimming and identical; there is no
                // other length or content rule here.
                if (TextUtils.isEmpty(pwd_1) || !pwd_1.equals(pwd_11)) {
                    showToast(getString(R.string.pwNotEmpty));
                    return;
                }
                doUpdatePassword(phone_1, pwd_1);
                break;
            case R.id.btn_submit_2://修改手机号
                String phone_2 = et_phone_2.getText().toString().trim();
                String zip_2 = et_zip_2.getText().toString().trim();
                if (TextUtils.isEmpty(phone_2)) {
                    showToast(getString(R.string.phoneError));
                    return;
                }
                // Same check as the password form, using the form 2 values, so a code received on
                // one tab cannot be used on the other.
                if (TextUtils.isEmpty(zip_2) || !zip_2.equals(smsCode2) || !phone_2.equals(smsPhone2)) {
                    showToast(getString(R.string.yzmError));
                    return;
                }
                doUpdatePhone(phone_2);
                break;
        }
    }

    /**
     * Created during field initialisation, before onCreate, but onTick and onFinish only touch
     * tv_get_zip_1 after start() has been called from onClick, by which point initView has set it.
     */
    private CountDownTimer countDownTimer1 = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: with millisUntilFinished = 59998 the label shows "59"
            // followed by the yzmLaterGet text, counting down once per second.
            String seconds_rest = String.valueOf((int) (millisUntilFinished / 1000));
            tv_get_zip_1.setText(seconds_rest + getString(R.string.yzmLaterGet));
        }

        @Override
        public void onFinish() {
            tv_get_zip_1.setText(getString(R.string.getYZM));
            // Re-registers this activity as the click listener, undoing the
            // setOnClickListener(null) done in onClick.
            tv_get_zip_1.setOnClickListener(UserSettingActivity.this);
        }
    };


    /**
     * Same countdown as countDownTimer1, driving tv_get_zip_2 for the phone change form.
     */
    private CountDownTimer countDownTimer2 = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String seconds_rest = String.valueOf((int) (millisUntilFinished / 1000));
            tv_get_zip_2.setText(seconds_rest + getString(R.string.yzmLaterGet));
        }

        @Override
        public void onFinish() {
            tv_get_zip_2.setText(getString(R.string.getYZM));
            tv_get_zip_2.setOnClickListener(UserSettingActivity.this);
        }
    };


    /**
     * Requests an SMS code for phone with the fixed second argument "0". The form value selects
     * which pair of fields receives the result: 1 for the password form, 2 for the phone form; any
     * other value stores nothing. The network call runs on the io scheduler and its results are
     * delivered on the main thread.
     */
    public void getYZM(final int form, String phone) {
        HttpServiceWithUrl.getInstance("http://sms.example/aliyun/api_demo/").getiHttpService()
                .getSMS(phone, "0")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<GetSMS>bindToLifecycle())
                .subscribe(new Observer<GetSMS>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The loader shown here is hidden in onError or onComplete; one of those
                        // two always ends the stream, so it is never left on screen.
                        showLoading();
                    }

                    @Override
                    public void onNext(GetSMS getSMS) {
                        if (getSMS != null) {
                            // Code 0 means success. The code from the response data is turned into
                            // a string so it can be compared with the EditText contents; any other
                            // code shows the server's message and leaves the stored values
                            // unchanged.
                            if (getSMS.getCode() == 0) {
                                if (form == 1) {
                                    smsCode1 = String.valueOf(getSMS.getData().getCode());
                                    smsPhone1 = phone.trim();
                                }
                                if (form == 2) {
                                    smsCode2 = String.valueOf(getSMS.getData().getCode());
                                    smsPhone2 = phone.trim();
                                }
                            } else {
                                showToast(getSMS.getMessage());
                            }
                        } else {
                            showToast(getString(R.string.requestTimeOut));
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

    //修改密码
    private void doUpdatePassword(final String phone, final String pwd) {
        // The body is a JSON string of the form {"cUpdatePassword":{"phone":...,"password":...}},
        // built by wrapping the serialised inner object. The fixed apiv, apptype and appversion
        // entries travel alongside it in a map.
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();

        StringBuffer Sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            paremes.put("phone", phone);
            paremes.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        Sb.append("{\"cUpdatePassword\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        // The first argument "xxx" is passed through as given.
        iHttpService.cUpdatePassword("xxx", map, Sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CUpdatePassword>bindToLifecycle())
                .subscribe(new Observer<CUpdatePassword>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CUpdatePassword bean) {
                        if (bean != null) {
                            // On code 0 the new credentials are saved through the base class and
                            // all four fields are cleared. smsCode1 and smsPhone1 are not reset.
                            if (bean.getCUpdatePassword().getCode() == 0) {
                                showToast(getString(R.string.pwUpdateSuc));
                                setLocalUserPhone(phone);
                                setLocalUserPassword(pwd);
                                et_phone_1.setText("");
                                et_zip_1.setText("");
                                et_pwd_1.setText("");
                                et_pwd_11.setText("");
                            } else {
                                showToast(bean.getCUpdatePassword().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        // The error text is appended to the timeout message so the failure cause
                        // is visible in the toast.
                        showToast(getString(R.string.requestTimeOut) + e);
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }

    //修改手机号
    private void doUpdatePhone(final String phone) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer Sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            // The current number comes from local storage and the new one from the form. After
            // success, setLocalUserPhone stores the new number, so the next change starts from it.
            paremes.put("phone", getLocalUserPhone());
            paremes.put("new_phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        Sb.append("{\"cUpdatePhone\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        // Same request pattern as doUpdatePassword, with the body wrapped under "cUpdatePhone".
        iHttpService.cUpdatePhone("xxx", map, Sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CUpdatePhone>bindToLifecycle())
                .subscribe(new Observer<CUpdatePhone>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CUpdatePhone bean) {
                        if (bean != null) {
                            if (bean.getCUpdatePhone().getCode() == 0) {
                                showToast(getString(R.string.phoneUpdateSuc));
                                // On success the phone panel is replaced by the success label,
                                // which stays until a tab is tapped. The input fields are cleared
                                // so the old code is not shown again.
                                change_phone_layout.setVisibility(View.GONE);
                                tv_change_success.setVisibility(View.VISIBLE);
                                setLocalUserPhone(phone);
                                et_phone_2.setText("");
                                et_zip_2.setText("");
                            } else {
                                showToast(bean.getCUpdatePhone().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        showToast(getString(R.string.requestTimeOut) + e);
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }


}
