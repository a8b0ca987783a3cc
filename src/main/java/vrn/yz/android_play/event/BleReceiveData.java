/*
 * One shared, mutable holder for a device's MAC and its latest power value; callers set both
 * fields and readers fetch them through the same getInstance object.
 */
package vrn.yz.android_play.event;

public class BleReceiveData {

    //接受到的电池电量

    private String mac;

    private int newpower;

    /**
     * volatile plus the second null check under the lock keeps a single fully built instance
     * across threads.
     */
    private static volatile BleReceiveData instance;

    public static BleReceiveData getInstance() {
        if (instance == null) {
            synchronized (BleReceiveData.class) {
                if (instance == null) {
                    instance = new BleReceiveData();
                }
            }
        }
        return instance;
    }

    public String getMac() {
        return mac;
    }

    public int getNewpower() {
        return newpower;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNewpower(int newpower) {
        this.newpower = newpower;
    }
}
