/*
 * Lazily makes and shares one process-wide ThreadPoolProxy.
 */
package vrn.yz.android_play.fastBleUtils;

/**
 * The app's shared thread pools.
 */
public class ThreadPoolProxyFactory {

    private static volatile ThreadPoolProxy normalThreadPoolProxy;

    public static ThreadPoolProxy getNormalThreadPoolProxy() {
        if (normalThreadPoolProxy == null) {
            synchronized (ThreadPoolProxyFactory.class) {
                if (normalThreadPoolProxy == null) {
                    // Five threads, each ending after 3000 ms idle, so the pool falls back to none
                    // when quiet.
                    normalThreadPoolProxy = new ThreadPoolProxy(5, 3000);
                }
            }
        }
        return normalThreadPoolProxy;
    }
}
