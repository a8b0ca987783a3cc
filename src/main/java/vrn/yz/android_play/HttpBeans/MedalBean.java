/*
 * An immutable value built in code, not parsed: the constructor sets all three fields and only
 * getters follow.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * A medal on the user centre: its title, a state-selector icon and whether it is earned.
 */
public class MedalBean {

    private boolean available;
    private String title;
    /**
     * A resource id, not image data.
     */
    private int icon;

    public MedalBean(boolean available, String title, int icon) {
        this.available = available;
        this.title = title;
        this.icon = icon;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
