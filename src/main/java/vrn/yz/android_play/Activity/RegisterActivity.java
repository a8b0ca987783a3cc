/*
 * Shows one phone form used in three modes chosen by the starting intent: registering an account,
 * resetting a password, or binding a phone to a third-party login. The user first requests an SMS
 * code. The code and the number it was sent to are stored in smsCode and smsPhone, while a
 * 60-second countdown blocks further requests. Submit checks the fields against those stored
 * values and sends one JSON request for the active mode. Every request runs on an IO thread,
 * reports on the main thread and shows the loading view until it ends; on success the screen
 * finishes with RESULT_OK, carrying the phone and password.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.CThirdBind;
import vrn.yz.android_play.HttpBeans.CUpdatePassword;
import vrn.yz.android_play.HttpBeans.CUserRegister;
import vrn.yz.android_play.HttpBeans.GetSMS;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.HttpServiceWithUrl;
import vrn.yz.android_play.Utils.IHttpService;

public class RegisterActivity extends BaseActivty implements View.OnClickListener{
    /**
     * Values for the action_code extra; onCreate and the submit handler both switch on them, and
     * any other value matches no branch.
     */
    public  static final int ACTION_REGISTER_USER = 1;
    public  static final int ACTION_RESET_PWD = 2;
    public  static final int ACTION_BOUND_USER = 3;
    ImageView iv_back;
    TextView tv_get_zip;
    TextView tv_title;
    TextView btn_submit;
    EditText et_phone;
    EditText et_zip;
    EditText et_pwd;
    EditText et_manager;
    FrameLayout fl_manager;
    CountryCodePicker ccp;

    /**
     * Filled only in bound mode from the intent extras; in the other modes they stay empty and are
     * never sent.
     */
    String open_id = "";
    String third_way = "";

    /**
     * Mode read once in onCreate; it is 0 until then.
     */
    private int ACTION_CODE = 0;

    /**
     * Starts the screen without third-party data, passing empty strings so the extras always
     * exist.
     */
    public static void startForResult(Activity context, int action_code){
        startForResult(context,action_code,"","");
    }

    /**
     * Request code 0 is always used, so the caller tells results apart only by resultCode and the
     * phone and password extras.
     */
    public static void startForResult(Activity context, int action_code, String third_way,String open_id){
        Intent starter = new Intent(context, RegisterActivity.class);
        starter.putExtra("action_code", action_code);
        starter.putExtra("third_way", third_way);
        starter.putExtra("open_id", open_id);
        context.startActivityForResult(starter, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();

        // A missing extra falls back to register mode, which is the only mode that shows the
        // manager field.
        ACTION_CODE = getIntent().getIntExtra("action_code",ACTION_REGISTER_USER);

        // Only the title, the button label and the visibility of the manager field differ between
        // modes; the input fields are the same.
        switch (ACTION_CODE){
            case ACTION_REGISTER_USER:
                tv_title.setText(R.string.accountsRegister);
                btn_submit.setText(R.string.registerAtO);
                fl_manager.setVisibility(View.VISIBLE);
                break;
            case ACTION_RESET_PWD:
                tv_title.setText(R.string.findPW);
                btn_submit.setText(R.string.findAtOnce);
                fl_manager.setVisibility(View.GONE);
                break;
            case ACTION_BOUND_USER:
                // The extras are read only here, so open_id and third_way hold values only in
                // bound mode.
                open_id = getIntent().getStringExtra("open_id");
                third_way = getIntent().getStringExtra("third_way");
                tv_title.setText(R.string.bindPhone);
                btn_submit.setText(R.string.bindSuccess);
                fl_manager.setVisibility(View.GONE);
                break;
        }
    }

    private void initView() {
        ccp = findViewById(R.id.ccp);
        fl_manager = findViewById(R.id.fl_manager);
        tv_title = findViewById(R.id.tv_title);
        tv_get_zip = findViewById(R.id.tv_get_zip);
        iv_back = findViewById(R.id.iv_back);
        btn_submit = findViewById(R.id.btn_submit);

        et_manager = findViewById(R.id.et_manager);
        et_phone = findViewById(R.id.et_phone);
        // Links the phone field to the country picker; the text sent to the server is still read
        // directly from the field.
        ccp.registerCarrierNumberEditText(et_phone);

        et_zip = findViewById(R.id.et_zip);
        et_pwd = findViewById(R.id.et_pwd);

        iv_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        tv_get_zip.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_get_zip:
                // Unlike submit, this number is not trimmed before the request; getYZM trims only
                // the copy it stores.
                String tel = et_phone.getText().toString();
                if(TextUtils.isEmpty(tel)){
                    showToast(getString(R.string.toastPleaseInputPhone));
                }else{
                    // The countdown starts and the listener is removed before the request, so a
                    // second tap does nothing for 60 seconds even if the request fails; onFinish
                    // puts the listener back.
                    countDownTimer.start();
                    tv_get_zip.setOnClickListener(null);
                    getYZM(tel);
                }
                break;
            case R.id.btn_submit:
                String manager = et_manager.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                String zip = et_zip.getText().toString().trim();
                String pwd = et_pwd.getText().toString().trim();

                // Checks run in order and the first failure shows a toast and breaks out, so only
                // one message appears per tap.
                if(ACTION_CODE == ACTION_REGISTER_USER && TextUtils.isEmpty(manager)){
                    showToast(getString(R.string.toastInputFZR));
                    break;
                }
                if(TextUtils.isEmpty(phone)){
                    showToast(getString(R.string.phoneError));
                    break;
                }
                // Submit passes only when the typed code equals the last code fetched and the
                // phone equals the number it was fetched for. Before any fetch smsCode is empty,
                // and an empty zip is rejected, so nothing is sent. Example: a code fetched for
                // 12345 followed by the field being changed to 12346 gives the code error.
                if(TextUtils.isEmpty(zip) || !zip.equals(smsCode) || !phone.equals(smsPhone)){
                    showToast(getString(R.string.yzmError));
                    break;
                }
                if(TextUtils.isEmpty(pwd)){
                    showToast(getString(R.string.toastInputPW));
                    break;
                }

                // Validation is shared and only the request differs by mode; an unknown mode sends
                // nothing.
                switch (ACTION_CODE){
                    case ACTION_REGISTER_USER:
                        doUserRegister(manager,phone,pwd);
                        break;
                    case ACTION_RESET_PWD:
                        doUpdatePassword(phone,pwd);
                        break;
                    case ACTION_BOUND_USER:
                        doThirdBind(third_way,open_id,phone,pwd);
                        break;
                }
                break;
        }
    }

    /**
     * Last SMS code and the trimmed phone it was sent to; set only by a successful getYZM and
     * overwritten by each later one.
     */
    String smsCode = "";
    String smsPhone = "";

    /**
     * Uses a separate client built with its own base URL rather than the HttpService instance the
     * other requests use.
     */
    public void getYZM(String phone) {
        IHttpService iHttpService = HttpServiceWithUrl.getInstance("http://code.example/aliyun/api_demo/").getiHttpService();
        // The type argument is always null for this request.
        String type = null;
        iHttpService.getSMS(phone,type).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .subscribe(new Observer<GetSMS>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // showLoading on subscribe is paired with hiddenLoading in both onError
                        // and onComplete, so the loading view clears however the call ends.
                        showLoading();
                    }

                    @Override
                    public void onNext(GetSMS getSMS) {
                        if(getSMS != null){
                            // Code 0 means success; any other code shows the server message and
                            // leaves the previous smsCode in place.
                            if(getSMS.getCode() == 0){
                                smsCode = String.valueOf(getSMS.getData().getCode());
                                // Trimming here matches the trimmed phone compared on submit.
                                smsPhone = phone.trim();
                            }else{
                                showToast(getSMS.getMessage());
                            }
                        }else{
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

    /**
     * Sends manager, phone and password. Success needs both code 0 and non-null data; otherwise a
     * toast is shown and the screen stays open.
     */
    private void doUserRegister(String manager, String phone, String password){
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        final StringBuffer sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        // If a put fails, the exception is only printed and the partly built object is still sent.
        try {
            paremes.put("manager", manager);
            paremes.put("phone", phone);
            paremes.put("password", password);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        // The body wraps the parameters under one key, for example
        // {"cUserRegister":{"phone":"1","password":"p","manager":"a"}}.
        sb.append("{\"cUserRegister\":" + paramsStr + "}");

        // Fixed values sent with every request alongside the body; the other two request methods
        // build the same map.
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");

        iHttpService.cUserRegister("xxx", map, sb.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CUserRegister>bindToLifecycle())
                .subscribe(new Observer<CUserRegister>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CUserRegister bean) {
                        if(bean!=null){
                            if(bean.getCUserRegister().getCode() == 0){
                                if(bean.getCUserRegister().getData() != null){
                                    Intent intent = new Intent();
                                    intent.putExtra("phone",phone);
                                    intent.putExtra("password",password);
                                    // The result hands the phone and password to the activity that
                                    // started this one.
                                    setResult(RESULT_OK,intent);
                                    finish();
                                }else{
                                    showToast(getString(R.string.returnDataNull));
                                }
                            }else{
                                showToast(bean.getCUserRegister().getMessage());
                            }
                        }else {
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

    /**
     * The first entry's key is the third_way text itself and its value is open_id, so the caller
     * decides the field name. The password is not part of the body but is still returned in the
     * result. Success needs only code 0; the data part is not checked.
     */
    private void doThirdBind(String third_way, String open_id, String phone, String password){
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        final StringBuffer sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            paremes.put(third_way, open_id);
            paremes.put("phone", phone);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        // Wrapped under cThirdBind, the same envelope shape as the other two requests.
        sb.append("{\"cThirdBind\":" + paramsStr + "}");

        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");

        iHttpService.cThirdBind("xxx", map, sb.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CThirdBind>bindToLifecycle())
                .subscribe(new Observer<CThirdBind>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CThirdBind bean) {
                        if(bean!=null){
                            if(bean.getCThirdBind().getCode() == 0){
                                Intent intent = new Intent();
                                intent.putExtra("phone",phone);
                                intent.putExtra("password",password);
                                setResult(RESULT_OK,intent);
                                finish();
                            }else{
                                showToast(bean.getCThirdBind().getMessage());
                            }
                        }else {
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

    /**
     * Success is code 0 alone, like the bind call, and the new password goes back to the caller in
     * the result.
     */
    private void doUpdatePassword(String phone, String pwd) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        final StringBuffer sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            paremes.put("phone", phone);
            paremes.put("password", pwd);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        sb.append("{\"cUpdatePassword\":" + paramsStr + "}");

        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");

        iHttpService.cUpdatePassword("xxx", map, sb.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<CUpdatePassword>bindToLifecycle())
                .subscribe(new Observer<CUpdatePassword>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CUpdatePassword bean) {
                        if(bean!=null){
                            if(bean.getCUpdatePassword().getCode() == 0){
                                Intent intent = new Intent();
                                intent.putExtra("phone",phone);
                                intent.putExtra("password",pwd);
                                setResult(RESULT_OK,intent);
                                finish();
                            }else{
                                showToast(bean.getCUpdatePassword().getMessage());
                            }
                        }else {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Counts down 60 seconds in one-second ticks for the SMS button, starting from the tap in
     * onClick.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated: 59,400 ms gives 59, so the label shows 59 followed by
            // the yzmLaterGet text.
            String seconds_rest = String.valueOf((int) (millisUntilFinished / 1000));
            tv_get_zip.setText(seconds_rest + getString(R.string.yzmLaterGet));
        }
        @Override
        public void onFinish() {
            tv_get_zip.setText(R.string.getYZM);
            // Reattaching this activity as the listener is the only place the button becomes
            // tappable again after a request.
            tv_get_zip.setOnClickListener(RegisterActivity.this);
        }
    };
}
