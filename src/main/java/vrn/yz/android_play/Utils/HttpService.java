/*
 * A lazily built, process-wide holder of one IHttpService, created through HttpServiceWithUrl on
 * the first getInstance call and reused after that.
 */
package vrn.yz.android_play.Utils;

import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.R;

/**
 * IHttpService on the main API, whose base URL is the string resource api_base_url.
 */
public class HttpService {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HttpService instance;

    private IHttpService iHttpService;

    private HttpService() {
        // BaseApplication must already be set up, since the base URL is read once here and never
        // again.
        iHttpService = HttpServiceWithUrl.getInstance(BaseApplication.getInstance().getString(R.string.api_base_url))
                .getiHttpService();
    }

    public static HttpService getInstance() {
        if (instance == null) {
            synchronized (HttpService.class) {
                if (instance == null) {
                    instance = new HttpService();
                }
            }
        }
        return instance;
    }

    public IHttpService getiHttpService() {
        return iHttpService;
    }
}
