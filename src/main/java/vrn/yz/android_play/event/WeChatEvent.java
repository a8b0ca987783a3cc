/*
 * Wraps a WeChat SDK response so it can travel over EventBus unchanged.
 */
package vrn.yz.android_play.event;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat's answer to a request of the app (a SendAuth.Resp for login), posted by WXEntryActivity.
 */
public class WeChatEvent {
    /**
     * Typed as BaseResp. A login subscriber checks the actual type before reading SendAuth.Resp
     * fields.
     */
    private BaseResp resp;

    public WeChatEvent(BaseResp resp) {
        this.resp = resp;
    }

    public BaseResp getResp() {
        return resp;
    }
}
