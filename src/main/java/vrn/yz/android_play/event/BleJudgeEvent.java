/*
 * Carries one judge-device notification as hex text for EventBus subscribers.
 */
package vrn.yz.android_play.event;

/**
 * A judge-device frame. A new instance is made per frame, so each carries its own data: the
 * whole notification as upper-case hex.
 */
public class BleJudgeEvent {
    private String data;

    public BleJudgeEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
