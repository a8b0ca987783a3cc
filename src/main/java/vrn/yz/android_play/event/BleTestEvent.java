/*
 * Holds one process-wide mutable holder for device setting replies. Its fields are overwritten in
 * place, so a subscriber should copy them before the next reply arrives.
 */
package vrn.yz.android_play.event;

/**
 * Replies of the device to the strike-test settings. One shared instance is reused for every
 * reply, so vpts and times keep their last values until set again.
 */
public class BleTestEvent {

    //返回打击部位和次数 0
    //设置回执 1
    //设置已保存 2
    private int status;

    private int vpts;

    private int times;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile BleTestEvent instance;

    /**
     * The object is created once, on the first call, under the class lock. Every later call skips
     * the lock and returns the same object.
     */
    public static BleTestEvent getInstance() {
        if (instance == null) {
            synchronized (BleTestEvent.class) {
                if (instance == null) {
                    instance = new BleTestEvent();
                }
            }
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVpts() {
        return vpts;
    }

    public void setVpts(int vpts) {
        this.vpts = vpts;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
