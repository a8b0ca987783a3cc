/*
 * Wraps a fixed-size ThreadPoolExecutor behind a single execute call.
 */
package vrn.yz.android_play.fastBleUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool for short background tasks, such as the delayed BLE writes.
 */
public class ThreadPoolProxy {

    private final ThreadPoolExecutor executor;

    public ThreadPoolProxy(int poolSize, long keepAliveMillis) {
        // Core and maximum are equal, with an unbounded queue. At most poolSize tasks run at once,
        // and the rest wait in order rather than being rejected.
        executor = new ThreadPoolExecutor(poolSize, poolSize, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Idle threads end, so an unused pool holds none.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
