/*
 * A Gson bean that reads only openid and ignores every other key.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * WeChat's sns/oauth2/access_token answer; only the openid is used, as wx_openid.
 */
public class WeChatLogin {

    private String openid;

    public String getOpenid() {
        return openid;
    }
}
