/*
 * Provides the shared base for this app's screens: every activity that extends it records the
 * display size, the SDK level and the language into BleConstant globals, keeps the screen on, and
 * hides the soft keyboard when a tap lands outside the focused EditText. A static SharedPreUtils,
 * created in onCreate, backs all the static getters and setters for the logged-in user, record
 * scores and the hit counter, so those helpers work only after at least one of these activities
 * has been created. addRecord posts a new best score to the server and, on success, drops the
 * matching "record_cache_" entry and shows a congratulation dialog.
 */
package vrn.yz.android_play.Base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.HttpBeans.AddRecord;
import vrn.yz.android_play.HttpBeans.CUserLogin;
import vrn.yz.android_play.Utils.HttpService;
import vrn.yz.android_play.Utils.IHttpService;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.Widget.CostomDialog;
import vrn.yz.android_play.Widget.CustomLoadingDialog;

public class BaseActivty extends RxAppCompatActivity {

    private static String TAG = BaseActivty.class.getSimpleName();

    /**
     * Static and shared by every subclass; each onCreate replaces it with a fresh instance over
     * the same preferences, and the static helpers below throw a NullPointerException if called
     * before any activity has run onCreate.
     */
    protected static SharedPreUtils sp;
    private CustomLoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // Runs before anything else in the activity can reach sp through the static helpers.
        initDatas();
        // Screen metrics are copied into static BleConstant fields on every activity creation, so
        // the values always describe the display as of the latest created screen.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        BleConstant.WIDTH = metric.widthPixels;     // 屏幕宽度（像素）
        BleConstant.HEIGHT = metric.heightPixels;   // 屏幕高度（像素）
        BleConstant.DENSITY = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
        BleConstant.DPI = metric.densityDpi;    // 屏幕密度DPI（120 / 160 / 240）
        LogUtil.e(TAG, "width :" + BleConstant.WIDTH + "height:" + BleConstant.HEIGHT);
        LogUtil.e(TAG, "density :" + BleConstant.DENSITY + "dpi:" + BleConstant.DPI);
        LogUtil.e(TAG, "SDK :" + BleConstant.SDK);
        // Keeps the display awake while this activity's window is shown; onDestroy clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * The view's bounds are computed in window coordinates and compared with the touch point, and
     * the keyboard is dismissed only when the focused view is an EditText and the tap falls
     * outside it.
     */
    public void hideKeyboard(MotionEvent event, View view, Activity activity) {
        try {
            if (view != null && view instanceof EditText) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0];
                int top = location[1];
                int right = left + view.getWidth();
                int bootom = top + view.getHeight();
                // 点击位置在EditText区域之外时隐藏软键盘
                if (event.getRawX() < left || event.getRawX() > right
                        || event.getY() < top || event.getRawY() > bootom) {
                    // Focus is cleared first so the field does not keep the cursor once the
                    // keyboard is gone.
                    view.clearFocus();
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a missing input service, is only logged, so touch dispatch
            // continues unaffected.
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden once per gesture and not on every
        // move event.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View view = getCurrentFocus();
                hideKeyboard(ev, view, this);
                break;
        }
        // The event is always passed on, so hiding the keyboard never consumes the tap that caused
        // it.
        return super.dispatchTouchEvent(ev);
    }

    private void initDatas() {
        sp = new SharedPreUtils(this);
    }

    public static SharedPreUtils getSp() {
        return sp;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so analytics can time each visible period
        // of the screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The language is re-read on every resume, so a locale change made while the app was in
        // the background is picked up on return.
        isZh();
        MobclickAgent.onResume(this);
    }

    private void isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The result is 0 for Chinese (language code "zh") and 1 for everything else, for example
        // "en" or "fr".
        if (language.endsWith("zh")) {
            BleConstant.Language = 0;//zh
        } else {
            BleConstant.Language = 1;//en
        }
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showLoading() {
        showLoading("请稍后...");
    }

    /**
     * A single dialog is created lazily and reused; later calls only change its text, and nothing
     * is shown once the activity is finishing or destroyed.
     */
    public void showLoading(String text) {
        if (this != null && !isDestroyed() && !isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new CustomLoadingDialog(this, text);
            } else {
                loadingDialog.setLoadingText(text);
            }
            loadingDialog.show();
        }
    }

    /**
     * Does nothing if showLoading was never called, because the dialog is still null.
     */
    public void hiddenLoading() {
        if (this != null && !isDestroyed() && !isFinishing()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }


    /**
     * Stores the login result and the password under fixed "user_*" keys; the getLocal* and
     * setLocal* helpers below read and write the same keys.
     */
    public static void saveUserInfo2SP(CUserLogin.CUserLoginBean.DataBean bean, String password) {
        sp.setString("user_id", bean.getId());
        sp.setString("user_manager", bean.getManager());
        sp.setString("user_phone", bean.getPhone());
        sp.setString("user_hall_name", bean.getHall_name());
        sp.setString("user_address", bean.getAddress());
        sp.setString("user_logo_path", bean.getLogo_path());
        sp.setString("user_password", password);
    }

    public static void setLocalHallAddr(String value) {
        sp.setString("user_address", value);
    }

    public static void setLocalHallName(String value) {
        sp.setString("user_hall_name", value);
    }

    public static void setLocalUserName(String value) {
        sp.setString("user_manager", value);
    }

    public static void setLocalUserLogoPath(String value) {
        sp.setString("user_logo_path", value);
    }

    public static void setLocalUserPassword(String value) {
        sp.setString("user_password", value);
    }

    public static void setLocalUserPhone(String value) {
        sp.setString("user_phone", value);
    }

    /**
     * Resets the values to empty strings and 0 instead of removing the keys.
     */
    public static void clearLocalUserInfo() {
        sp.setInteger("user_point", 0);
        sp.setString("user_id", "");
        sp.setString("user_manager", "");
        sp.setString("user_phone", "");
        sp.setString("user_hall_name", "");
        sp.setString("user_address", "");
        sp.setString("user_logo_path", "");
        sp.setString("user_password", "");
    }

    public static void setLocalUserPoint(int value) {
        sp.setInteger("user_point", value);
    }

    public static Integer getLocalUserPoint() {
        return sp.getInteger("user_point");
    }

    public static String getLocalUserId() {
        return sp.getString("user_id");
    }

    public static String getLocalUserName() {
        return sp.getString("user_manager");
    }

    public static String getLocalUserPhone() {
        return sp.getString("user_phone");
    }

    public static String getLocalUserPassword() {
        return sp.getString("user_password");
    }

    public static String getLocalUserLogoPath() {
        return sp.getString("user_logo_path");
    }

    public static String getLocalHallName() {
        return sp.getString("user_hall_name");
    }

    public static String getLocalHallAddr() {
        return sp.getString("user_address");
    }

    /**
     * The key is chosen by the caller, so each game mode or level can keep its own best score.
     */
    public static void saveMaxRecord(String key, int value) {
        sp.setInteger(key, value);
    }

    public static Integer getMaxRecord(String key) {
        return sp.getInteger(key);
    }

    /**
     * Writes the score twice: once under the plain key as the best score, and once under
     * "record_cache_" plus the key, which marks it for upload until addRecord succeeds.
     */
    public static void addCacheRecord(String key, int value) {
        saveMaxRecord(key, value);
        sp.setInteger("record_cache_" + key, value);
    }

    /**
     * Reads the plain key, which is the same entry saveMaxRecord writes.
     */
    public static Integer getCacheRecord(String key) {
        return sp.getInteger(key);
    }

    /**
     * Returns the full preference keys, prefix included, of every pending cached record; the list
     * is empty when nothing is cached.
     */
    public static List<String> getCacheRecordList() {
        Map<String, ?> map = sp.getAll();
        List<String> keys = new ArrayList<>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            if (key.startsWith("record_cache_")) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Maps a level to its record bucket; for example 30 becomes "40" and 70 becomes "80", while
     * any value not listed, such as 35 or 100, falls through to "100".
     */
    public static String getLevelForRecord(int le) {
        String level;
        switch (le) {
            case 10:
                level = "10";
                break;
            case 20:
                level = "20";
                break;
            case 30:
            case 40:
                level = "40";
                break;
            case 50:
            case 60:
                level = "60";
                break;
            case 70:
            case 80:
                level = "80";
                break;
            default:
                level = "100";
                break;
        }
        return level;
    }

    /**
     * Puts seconds into buckets of ten with both ends clamped; for example 5 becomes "10", 25
     * becomes "20" and 75 becomes "60".
     */
    public static String getTimeForRecord(int s) {
        String seconds = "10";
        if (s < 20) {
            seconds = "10";
        }
        if (s >= 20 && s < 30) {
            seconds = "20";
        }
        if (s >= 30 && s < 40) {
            seconds = "30";
        }
        if (s >= 40 && s < 50) {
            seconds = "40";
        }
        if (s >= 50 && s < 60) {
            seconds = "50";
        }
        if (s >= 60) {
            seconds = "60";
        }
        return seconds;
    }

    /**
     * The index is used only to remove the "record_cache_" entry after the server accepts the
     * record; every other argument is sent in the request body.
     */
    public void addRecord(final String index, final String type, final String score, final String seconds, final String limit, final String level) {
        IHttpService iHttpService = HttpService.getInstance().getiHttpService();
        StringBuffer sb = new StringBuffer();
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("seconds", seconds);
            jo.put("level", level);
            jo.put("score", score);
            jo.put("name", BaseActivty.getLocalHallName());
            jo.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonText = String.valueOf(jo);
        // The body takes the form {"addRecord":{...}}, with the hall name added from preferences.
        sb.append("{\"addRecord\":" + jsonText + "}");
        Log.d("DHY", sb.toString());
        Map<String, String> map = new HashMap<>();
        map.put("apiv", "1.2");
        map.put("apptype", "ios");
        map.put("appversion", "1");
        // The request runs on the IO scheduler, its result is handled on the main thread, and
        // bindToLifecycle disposes the subscription when this activity's lifecycle ends.
        iHttpService.addRecord("xxx", map, sb.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Observer<AddRecord>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(AddRecord bean) {
                        // Success means a non-null response with code 0; any other response leaves
                        // the cached entry in place.
                        if (bean != null && bean.getAddRecord().getCode() == 0) {
                            //移除
                            sp.remove("record_cache_" + index);
                            String subtext = "";
                            if (type.equals("1")) {
                                subtext = "新创 [ 等级" + level + "级 ] 记录";
                            }
                            if (type.equals("2")) {
                                subtext = "新创 [ 时间" + seconds + "s  难度" + limit + " ] 记录";
                            }
                            // Integer.parseInt requires score to be a decimal integer string,
                            // otherwise building the dialog throws.
                            CostomDialog dialog = new CostomDialog(BaseActivty.this, "恭喜你破最高纪录", subtext, Integer.parseInt(score), 0, 0.4);
                            dialog.show();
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


    public static Integer getHitTotalCountValue() {
        return sp.getInteger("hit_total_count_value");
    }


    public static void setHitTotalCountValue(int value) {
        sp.setInteger("hit_total_count_value", value);
    }

    /**
     * Reads the stored total, adds one and writes it back.
     */
    public static void addHitTotalCountValue() {
        setHitTotalCountValue(getHitTotalCountValue() + 1);
    }
}
