/*
 * Signs a user in by one of three routes and, on success, saves the user record and opens the home
 * screen. Phone-and-password logins go through doUserLogin, whether the credentials are typed in,
 * restored from local storage at startup or returned by RegisterActivity. QQ login yields an
 * openid through loginListener. WeChat login yields an auth code, delivered as a WeChatEvent on
 * the EventBus, which getWeChatAccessToken trades for an openid. Both third-party routes then call
 * doThirdLogin, and an openid the server does not accept sends the user to RegisterActivity to
 * bind an account, whose result comes back through onActivityResult. The WeChat route only
 * completes while the activity is registered on the EventBus, which lasts from onCreate to
 * onDestroy.
 */
package vrn.yz.android_play.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HomePage.HomeActivity;
import vrn.yz.android_play.HttpBeans.CThirdLogin;
import vrn.yz.android_play.HttpBeans.CUserLogin;
import vrn.yz.android_play.HttpBeans.WeChatLogin;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.Commons;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.event.WeChatEvent;

public class LoginActivity extends BaseActivty implements View.OnClickListener {

    /**
     * Input fields and the icons beside them; initView swaps each icon for its blue variant while
     * its field has focus.
     */
    EditText et_user, et_pass;
    ImageView iv_user, iv_pass;
    //qq登录相关
    private Tencent mTencent;
    //微信
    private IWXAPI api;
    //qq第三方登录回调
    IUiListener loginListener = new IUiListener() {
        // Receives the QQ SDK's login result; a null or empty JSON object counts as a failed
        // login.
        @Override
        public void onComplete(Object o) {
            Log.d("DHY", "onComplete = " + o);
            if (o == null) {
                showToast(getString(R.string.toastLoginFailed));
            } else {
                JSONObject jsonResponse = (JSONObject) o;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    showToast(getString(R.string.toastLoginFailed));
                } else {
                    try {
                        // The token and expiry values are read but discarded, so these calls only
                        // check that the keys are present. getString throws on a missing key, and
                        // the catch below then shows the failure toast before openid is ever used.
                        jsonResponse.getString("access_token");
                        jsonResponse.getString("expires_in");
                        String openId = jsonResponse.getString("openid");
                        // The provider key becomes the JSON key of the server request, giving
                        // {"cThirdLogin":{"qq_openid":"<openid>"}}.
                        doThirdLogin("qq_openid", openId);
                    } catch (Exception e) {
                        showToast(getString(R.string.toastLoginFailed));
                    }
                }

            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.d("DHY", "onError");
            showToast(getString(R.string.toastLoginFailed));
        }

        @Override
        public void onCancel() {
            Log.d("DHY", "onCancel");
            showToast(getString(R.string.loginCancel));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        // Must be registered before WeChat can answer a request; onEvent is only delivered while
        // registered, and onDestroy unregisters.
        EventBus.getDefault().register(this);
        initView();
        //尝试读取本地登录缓存信息
        String phone = getLocalUserPhone();
        String password = getLocalUserPassword();
        // Both fields are filled even when only one value was stored, so the user can finish
        // typing. A silent login starts only when both values are present.
        et_user.setText(phone);
        et_pass.setText(password);
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
            //启动静默登录
            doUserLogin(phone, password);
        }
        // The WeChat API object is only used by the iv_wechat click, so it just has to exist
        // before that. registerApp links the app id so that sendReq reaches the WeChat client.
        api = WXAPIFactory.createWXAPI(this,
                Commons.WECHAT_APP_ID);
        api.registerApp(Commons.WECHAT_APP_ID);
    }

    private void initView() {
        iv_user = (ImageView) findViewById(R.id.iv_user);
        iv_pass = (ImageView) findViewById(R.id.iv_pass);
        et_user = (EditText) findViewById(R.id.et_user);
        et_pass = (EditText) findViewById(R.id.et_pass);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.iv_wechat).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        et_user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    iv_user.setImageResource(R.drawable.ic_login_user_blue);
                } else {
                    iv_user.setImageResource(R.drawable.ic_login_user);
                }
            }
        });
        et_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    iv_pass.setImageResource(R.drawable.ic_login_password_blue);
                } else {
                    iv_pass.setImageResource(R.drawable.ic_login_password);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // Input is trimmed before the empty check, so fields holding only whitespace show
                // the empty toast and make no server call.
                String phone = et_user.getText().toString().trim();
                String password = et_pass.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                    doUserLogin(phone, password);
                } else {
                    showToast(getString(R.string.toastLoginEmpty));
                }
                break;
            case R.id.iv_qq:
                // The QQ instance is built on the first tap and reused on later taps.
                if (mTencent == null) {
                    mTencent = Tencent.createInstance(Commons.QQ_APP_ID, this);
                }
                // If the QQ session is already valid, the tap does nothing: there is no SDK login
                // and no server call.
                if (!mTencent.isSessionValid()) {
                    mTencent.login(this, "all", loginListener);
                }
                break;
            case R.id.iv_wechat:
                // Asks for an auth code with the user-info scope. The answer comes back
                // asynchronously as a WeChatEvent posted to the EventBus, not as a return value.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                break;
            case R.id.tv_forget_pwd:
                // Both links open RegisterActivity for a result. When it returns RESULT_OK with a
                // phone and a password, onActivityResult logs in with them.
                RegisterActivity.startForResult(this, RegisterActivity.ACTION_RESET_PWD);
                break;
            case R.id.tv_register:
                RegisterActivity.startForResult(this, RegisterActivity.ACTION_REGISTER_USER);
                break;
        }
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, so it can show toasts. Only ERR_OK carries
     * a code, and the cast to SendAuth.Resp matches the SendAuth request sent in onClick. Any
     * other error code is ignored without a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WeChatEvent event) {
        switch (event.getResp().errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showToast(getString(R.string.accreditReject));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                showToast(getString(R.string.accreditCancel));
                break;
            case BaseResp.ErrCode.ERR_OK:
                String code = ((SendAuth.Resp) event.getResp()).code;
                Log.d("DHY", "code received");
                getWeChatAccessToken(code);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ login results come back through onActivityResult and must be handed to the SDK, which
        // then calls loginListener.
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN ||
                requestCode == com.tencent.connect.common.Constants.REQUEST_APPBAR) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        // Any request code with RESULT_OK is read as a RegisterActivity result carrying
        // credentials. A result missing either extra is ignored.
        if (resultCode == RESULT_OK) {
            String phone = data.getStringExtra("phone");
            String password = data.getStringExtra("password");
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                doUserLogin(phone, password);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus drops its reference to this
        // activity.
        EventBus.getDefault().unregister(this);
    }

    private void doUserLogin(final String phone, final String password) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            paremes.put("phone", phone);
            paremes.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        // Wraps the credentials under cUserLogin, for example
        // {"cUserLogin":{"phone":"<phone>","password":"<password>"}}. The map carries the same
        // fixed version and app-type values that every request in these screens sends.
        sb.append("{\"cUserLogin\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        // The request runs on the io scheduler and its results are delivered on the main thread.
        // The stream also passes through the base activity's bindToLifecycle transformer.
        iHttpService.cUserLogin("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<CUserLogin>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Loading is shown as soon as the request is subscribed and is hidden in
                        // onError or onComplete.
                        showLoading();
                    }

                    @Override
                    public void onNext(CUserLogin cUserLogin) {
                        if (cUserLogin != null) {
                            // Code 0 means success, and any other code shows the server's message.
                            // Success also needs a non-empty data list. Only the first record is
                            // saved, together with the password the caller passed rather than one
                            // taken from the response.
                            if (cUserLogin.getCUserLogin().getCode() == 0) {
                                if (cUserLogin.getCUserLogin().getData() != null && cUserLogin.getCUserLogin().getData().size() > 0) {
                                    saveUserInfo2SP(cUserLogin.getCUserLogin().getData().get(0), password);
                                    HomeActivity.start(LoginActivity.this);
                                    // Finishing removes the login screen from the back stack, so
                                    // pressing back on the home screen does not return here.
                                    finish();
                                } else {
                                    showToast(getString(R.string.returnDataNull));
                                }
                            } else {
                                showToast(cUserLogin.getCUserLogin().getMessage());
                            }
                        } else {
                            showToast(getString(R.string.returnDataNull));
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        // The toast text has the throwable's string form appended to it.
                        showToast(getString(R.string.requestTimeOut) + e);
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }

    /**
     * third_way is the JSON key that names the provider ("qq_openid" or "wx_openid"), and openid
     * is its value.
     */
    private void doThirdLogin(final String third_way, final String openid) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject paremes = new JSONObject();
        try {
            paremes.put(third_way, openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsStr = String.valueOf(paremes);
        sb.append("{\"cThirdLogin\":" + paramsStr + "}");
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        iHttpService.cThirdLogin("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<CThirdLogin>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(CThirdLogin bean) {
                        // A login needs code 0, a non-empty data list and status 1 on the first
                        // record. Every other outcome opens RegisterActivity in bind mode with the
                        // provider key and the openid, including a null bean.
                        if (bean != null && bean.getCThirdLogin().getCode() == 0 && bean.getCThirdLogin().getData() != null
                                && bean.getCThirdLogin().getData().size() > 0 && bean.getCThirdLogin().getData().get(0).getStatus() == 1) {
                            // Copies the third-party record into the type that the password login
                            // saves, so saveUserInfo2SP always receives one shape. The password is
                            // empty because this route has none.
                            CUserLogin.CUserLoginBean.DataBean targe = new CUserLogin.CUserLoginBean.DataBean();
                            CThirdLogin.CThirdLoginBean.DataBean source = bean.getCThirdLogin().getData().get(0);
                            targe.setId(source.getId());
                            targe.setManager(source.getManager());
                            targe.setPhone(source.getPhone());
                            targe.setHall_name(source.getHall_name());
                            targe.setAddress(source.getAddress());
                            targe.setLogo_path(source.getLogo_path());
                            targe.setPassword("");
                            saveUserInfo2SP(targe, "");
                            HomeActivity.start(LoginActivity.this);
                            finish();
                        } else {
                            RegisterActivity.startForResult(LoginActivity.this, RegisterActivity.ACTION_BOUND_USER, third_way, openid);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hiddenLoading();
                        // A plain timeout toast, shown without the exception text.
                        showToast(getString(R.string.requestTimeOut));
                    }

                    @Override
                    public void onComplete() {
                        hiddenLoading();
                    }
                });
    }

    //微信授权码换取openid后进行第三方登录
    private void getWeChatAccessToken(String code) {
        // A separate Retrofit instance aimed at the WeChat OAuth base path. No converter is added,
        // so the reply arrives as a raw ResponseBody and is parsed with Gson below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.weixin.qq.com/sns/oauth2/")
                .build();

        IHttpService service = retrofit.create(IHttpService.class);


        // Exchanges the one-time auth code, together with the app id and secret, for a token
        // response that includes the openid; "authorization_code" is the grant type.
        Call<ResponseBody> call = service.getWeChatAcceaaToken(Commons.WECHAT_APP_ID, Commons.WECHAT_APP_SECRET, code, "authorization_code");
        // enqueue runs the call asynchronously, and on Android Retrofit delivers the callback on
        // the main thread. The toast and the follow-up server request therefore start from there.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    Gson gson = new Gson();
                    // string() consumes the body stream once. A null body or an empty openid leads
                    // to the failure toast and stops the flow.
                    WeChatLogin weChatLogin = response.body() == null ? null : gson.fromJson(response.body().string(), WeChatLogin.class);
                    if (weChatLogin == null || TextUtils.isEmpty(weChatLogin.getOpenid())) {
                        showToast(getString(R.string.toastLoginFailed));
                        return;
                    }
                    Log.d("DHY", "openid------" + weChatLogin.getOpenid());
                    doThirdLogin("wx_openid", weChatLogin.getOpenid());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
