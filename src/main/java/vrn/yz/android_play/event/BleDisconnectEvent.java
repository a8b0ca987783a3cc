/*
 * Carries the MAC address of one device, fixed when the event is built.
 */
package vrn.yz.android_play.event;

//连接断开 || 连接异常
public class BleDisconnectEvent {
    private String mac;

    public BleDisconnectEvent(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

}
