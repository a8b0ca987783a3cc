/*
 * Declares the Retrofit endpoints as one interface, so a Retrofit instance built on it turns each
 * method call into a request. The main-API methods all share one path and one parameter shape. The
 * call is chosen only by the body string the caller builds and by the bean class the answer is
 * decoded into. That bean class must match the call key, or the decoded fields stay empty. Main
 * and SMS calls return RxJava Observables, which send nothing until subscribed. The WeChat call
 * returns a plain Call that gives the caller the unparsed body.
 */
package vrn.yz.android_play.Utils;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import vrn.yz.android_play.HttpBeans.AddRecord;
import vrn.yz.android_play.HttpBeans.CAddIntegral;
import vrn.yz.android_play.HttpBeans.CGetAllRecord;
import vrn.yz.android_play.HttpBeans.CGetHistoryScore;
import vrn.yz.android_play.HttpBeans.CGetScoreByActivityId;
import vrn.yz.android_play.HttpBeans.CThirdBind;
import vrn.yz.android_play.HttpBeans.CThirdLogin;
import vrn.yz.android_play.HttpBeans.CUpdatePassword;
import vrn.yz.android_play.HttpBeans.CUpdatePhone;
import vrn.yz.android_play.HttpBeans.CUploadScore;
import vrn.yz.android_play.HttpBeans.CUserLogin;
import vrn.yz.android_play.HttpBeans.CUserRegister;
import vrn.yz.android_play.HttpBeans.GetSMS;

/**
 * The HTTP calls of the app.
 * <p>
 * Main API (base URL: string resource {@code api_base_url}, through {@link HttpService}): every
 * call is {@code POST <base>api} with header {@code token} (the app sends "xxx"), headers
 * {@code apiv: 1.2}, {@code apptype: ios}, {@code appversion: 1}, and a raw JSON body
 * ({@code Content-Type: text/plain; charset=UTF-8}) naming the call: {@code {"<call>":{...}}},
 * e.g. {@code {"cUserLogin":{"phone":"...","password":"..."}}}. The answer is JSON under the same
 * key, {@code {"<call>":{"code":0,"message":"...","data":...}}}, code 0 = success (see the beans in
 * HttpBeans for each data shape).
 * <p>
 * SMS ({@link HttpServiceWithUrl}, base URL given by the caller): {@code GET <base>sendSms?phone=
 * &type=} (type omitted when null), answering {@code {"code":0,"message":"...","data":{"code":
 * "<the code sent>"}}}.
 * <p>
 * WeChat (bare Retrofit on https://api.weixin.qq.com/sns/oauth2/): {@code GET access_token?appid=
 * &secret=&code=&grant_type=authorization_code}, answering WeChat's JSON with {@code openid}.
 */
public interface IHttpService {

    /**
     * Every POST here goes to the same relative path "api". A new server call therefore needs its
     * own method and its own answer bean, but no new path. The json argument is sent exactly as
     * given, so the caller must already have wrapped it under the right call key.
     */
    @POST("api")
    Observable<AddRecord> addRecord(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CAddIntegral> cAddIntegral(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CGetAllRecord> cGetAllRecord(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    /**
     * The login call takes the same token header as the others, so a token exists before any user
     * has logged in.
     */
    @POST("api")
    Observable<CUserLogin> cUserLogin(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CThirdLogin> cThirdLogin(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CUserRegister> cUserRegister(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CThirdBind> cThirdBind(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CUpdatePassword> cUpdatePassword(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CUpdatePhone> cUpdatePhone(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CUploadScore> cUploadScore(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CGetHistoryScore> cGetHistoryScore(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    @POST("api")
    Observable<CGetScoreByActivityId> cGetScoreByActivityId(@Header("token") String token, @HeaderMap Map<String, String> headers, @Body String json);

    /**
     * The path is relative, so it resolves against whatever base URL the Retrofit instance was
     * built with. Calling this on the main-API instance would request the wrong host.
     */
    @GET("sendSms")
    Observable<GetSMS> getSMS(@Query("phone") String phone, @Query("type") String type);

    /**
     * The Call holds a raw ResponseBody, so no converter runs. The caller parses the openid itself
     * and must close the body. Nothing is sent until execute or enqueue is called.
     */
    @GET("access_token")
    Call<ResponseBody> getWeChatAcceaaToken(@Query("appid") String appid, @Query("secret") String secret,
                                            @Query("code") String code, @Query("grant_type") String grantType);
}
