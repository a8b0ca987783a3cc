/*
 * Initialises app-wide services once per process: Fresco, the FastBle manager, Umeng analytics, a
 * greenDAO database and a looping background-music MediaPlayer, and records the SDK level and
 * language into BleConstant. An activity lifecycle callback counts started activities, starting
 * the music when the first one starts and pausing it when the last one stops. The Qiniu upload
 * manager and the iFlytek speech synthesizer are created lazily on first use. Shared static lists
 * and maps hold BLE device data for the rest of the app.
 */
package vrn.yz.android_play.Base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.clj.fastble.BleManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Model.FastBleDeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.LogUtil;
import vrn.yz.android_play.Utils.SharedPreUtils;
import vrn.yz.android_play.db.DaoMaster;
import vrn.yz.android_play.db.DaoSession;

public class BaseApplication extends MultiDexApplication {


    private static String TAG = "baseapplication";
    private static BaseApplication instance;

    /**
     * Created on first call with a 10-second connect timeout, a 60-second response timeout and
     * HTTPS uploads, then reused.
     */
    public static UploadManager uploadManager;

    public static UploadManager getUploadManager() {
        if (uploadManager == null) {
            Configuration config = new Configuration.Builder()
                    .connectTimeout(10)           // 链接超时
                    .useHttps(true)                // 是否使用 https 上传域名
                    .responseTimeout(60)          // 服务器响应超时
                    .build();
            uploadManager = new UploadManager(config);
        }
        return uploadManager;
    }

    /**
     * Process-wide BLE device state, shared by every screen through these static fields.
     */
    public static List<FastBleDeviceData> scanAllBleDevices = new ArrayList<>();
    public static List<FastBleDeviceData> connectedAllBleDevices = new ArrayList<>();
    public static Map<String, FastBleDeviceData> connectedBleDevices = new HashMap<>();

    public static MediaPlayer mediaPlayer;

    /**
     * Read from preferences in onCreate with a default of true; startHomeBgMusic checks it before
     * playing.
     */
    public static boolean playMusic = true;

    static {
        // Runs once when the class loads, so AppCompat can inflate vector drawables from resources
        // before any activity starts.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        // Stored before any activity is created, so BaseActivty can log the SDK level.
        BleConstant.SDK = Build.VERSION.SDK_INT;
        // The language is read once here, and initTts uses it later to pick the voice.
        isZh();
        playMusic = new SharedPreUtils(this).getBoolean("playMusic", true);
        mediaPlayer = MediaPlayer.create(this, R.raw.home_bg);
        // After the first full playback the track is restarted and set to loop, so it plays
        // continuously from then on.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        });
        //蓝牙初始化
        BleManager.getInstance().init(this);
        // Configures FastBle with one reconnect attempt after 5000 ms, split writes of 20, a 10000
        // ms connect timeout and a 5000 ms operation timeout.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000);
        //友盟初始化
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", null, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        //友盟统计
        MobclickAgent.setCatchUncaughtExceptions(true);
        // The database is opened at startup, so getDaoSession and getDb return non-null values
        // once onCreate has run.
        setDatabase();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Counts activities that are started but not yet stopped; 0 means the app has no visible
     * screen.
     */
    private int activityAount = 0;

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The transition from 0 to 1 means the app came to the foreground, which starts the
            // music.
            if (activityAount == 0) {
                startHomeBgMusic();
            }
            activityAount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The transition back to 0 means every screen has stopped, which pauses the music.
            activityAount--;
            if (activityAount == 0) {
                stopHomeBgMusic();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static BaseApplication getInstance() {
        return instance;
    }


    public void startHomeBgMusic() {
        if (playMusic && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Uses pause instead of stop, so the next start resumes from the same position.
     */
    public void stopHomeBgMusic() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }


    private DaoMaster.DevOpenHelper mHelper;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private SQLiteDatabase db;

    /**
     * Opens "vrn-db" through the greenDAO DevOpenHelper and builds one session for the whole app.
     */
    private void setDatabase() {
        mHelper = new DaoMaster.DevOpenHelper(this, "vrn-db", null);
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * On API 23 and above, Context.checkSelfPermission is called through reflection and any
     * exception counts as not granted; older versions ask PackageManager about this app's own
     * package.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int rest = (Integer) method.invoke(context, permission);
                if (rest == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    private void isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")) {
            BleConstant.Language = 0;//zh
        } else {
            BleConstant.Language = 1;//en
        }
    }

    private SpeechSynthesizer mTts;
    /**
     * Logs speech progress and any error reported when speaking completes.
     */
    private static SynthesizerListener mSynListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            LogUtil.e(TAG, "onSpeakBegin");
        }

        @Override
        public void onSpeakPaused() {
            LogUtil.e(TAG, "onSpeakPaused");
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int progress, int beginPos, int endPos, String info) {
            LogUtil.e(TAG, "onBufferProgress" + progress);

        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {
            LogUtil.e(TAG, "onSpeakProgress" + progress);
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error != null) {
                LogUtil.e(TAG, "onCompleted" + error.getErrorCode() + "message" + error.getMessage());
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        }
    };

    /**
     * Runs lazily on the first tTsEveryTime call: it registers the app ID, creates the synthesizer
     * with an init callback that only logs failures, and sets the voice, speed, volume and cloud
     * engine.
     */
    private void initTts() {
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        //1.创建SpeechSynthesizer对象
        mTts = SpeechSynthesizer.createSynthesizer(BaseApplication.getInstance(), new InitListener() {
            @Override
            public void onInit(int code) {
                LogUtil.e(TAG, "tts code = " + code);
                if (code != ErrorCode.SUCCESS) {
                    LogUtil.e(TAG, " tts 初始化失败,错误码：" + code);
                }
            }
        });
        //2.合成参数设置
        //设置发音人
        if (BleConstant.Language == 1) {
            // The voice and speed depend on the language read at startup; changing the language
            // later does not change them for an existing synthesizer.
            mTts.setParameter(SpeechConstant.VOICE_NAME, "catherine");
            //设置语音速度
            mTts.setParameter(SpeechConstant.SPEED, "75");
        } else {
            mTts.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan");
            //设置语音速度
            mTts.setParameter(SpeechConstant.SPEED, "80");
        }
        //设置音量
        mTts.setParameter(SpeechConstant.VOLUME, "150");
        //设置引擎
        mTts.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");
    }


    /**
     * Creates the synthesizer on first use, then speaks msg with the shared listener.
     */
    public void tTsEveryTime(String msg) {
        if (mTts == null) {
            initTts();
        }
        mTts.startSpeaking(msg, mSynListener);
    }

    /**
     * Stops any speech in progress and releases the synthesizer; the call does nothing if speech
     * was never started.
     */
    public void stopTtS() {
        if (mTts != null) {
            mTts.stopSpeaking();
            mTts.destroy();
            mSynListener = null;
        }
    }
}
