/*
 * Builds a Retrofit client for a given base URL, with converters and an RxJava 2 call adapter, and
 * exposes the generated IHttpService.
 */
package vrn.yz.android_play.Utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * IHttpService on a base URL chosen by the caller. Each call builds its own instance, so a
 * service for one host is never handed out for another.
 */
public class HttpServiceWithUrl {

    private IHttpService iHttpService;

    /**
     * Retrofit's baseUrl throws IllegalArgumentException when the URL's path does not end in '/',
     * so pass a form ending like /api/.
     */
    HttpServiceWithUrl(String baseUrl) {
        // Scalars comes first so that the String body goes out as it is, not as a JSON string;
        // Gson reads the answers into the beans.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // The RxJava 2 adapter lets the interface methods return RxJava types rather than Call.
        iHttpService = retrofit.create(IHttpService.class);
    }

    public static HttpServiceWithUrl getInstance(String baseUrl) {
        return new HttpServiceWithUrl(baseUrl);
    }

    public IHttpService getiHttpService() {
        return iHttpService;
    }
}
