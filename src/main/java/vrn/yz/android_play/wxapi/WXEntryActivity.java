/*
 * Receives WeChat SDK callbacks in a short-lived screen. On create, and again on a new intent, the
 * screen hands its intent to the SDK. The SDK replies through onReq or onResp, and both close the
 * screen. Only a response is forwarded, as a WeChatEvent on the default EventBus. The login screen
 * must be registered on that bus when it arrives to receive it.
 */
package vrn.yz.android_play.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import vrn.yz.android_play.Utils.Commons;
import vrn.yz.android_play.event.WeChatEvent;

/**
 * WeChat opens this class (by its fixed name, package + ".wxapi.WXEntryActivity") with its answer
 * to the app's requests. The answer is posted as a WeChatEvent for LoginActivity, and the screen
 * closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument turns off the SDK's signature check for this handler.
        api = WXAPIFactory.createWXAPI(this, Commons.WECHAT_APP_ID, false);
        // handleIntent returns false for an intent that is not a WeChat message. The screen then
        // closes without posting anything.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent when the same instance is
        // reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests from WeChat are not handled. The screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A plain post, not sticky. If no subscriber is registered at this moment, the response is
        // not kept for later.
        EventBus.getDefault().post(new WeChatEvent(baseResp));
        finish();
    }
}
