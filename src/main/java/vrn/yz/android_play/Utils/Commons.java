/*
 * Constants for the WeChat and QQ SDKs plus a unit conversion; nothing here keeps state.
 */
package vrn.yz.android_play.Utils;

import android.content.Context;

/**
 * Third-party app ids and small helpers. The ids are issued by the WeChat and QQ open platforms
 * for the app; put the real ones here.
 */
public class Commons {

    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * dp to px, rounded: 4 dp at density 3 gives 12 px.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values: 1 dp at density 1.5 is 1.5 + 0.5 =
        // 2.0, so 2 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
