/*
 * Carries four integer settings named timeout, winout, weight and playtime, plus an isfinish
 * marker, with plain accessors and no range checks.
 */
package vrn.yz.android_play.Model;

import java.io.Serializable;

/**
 * Has no custom serialization hooks, so default Java serialization writes and restores every
 * field, isfinish included.
 */
public class JudgeSetModel implements Serializable {
    private int timeout;
    private int winout;
    private int weight;
    private int playtime;

    /**
     * Not a constructor argument: a new instance always starts at 0 and changes only through
     * setIsfinish.
     */
    private int isfinish=0;

    public JudgeSetModel(int timeout, int winout, int weight, int playtime) {
        this.timeout = timeout;
        this.winout = winout;
        this.weight = weight;
        this.playtime = playtime;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getWinout() {
        return winout;
    }

    public void setWinout(int winout) {
        this.winout = winout;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getPlaytime() {
        return playtime;
    }

    public void setPlaytime(int playtime) {
        this.playtime = playtime;
    }

    public int getIsfinish() {
        return isfinish;
    }

    public void setIsfinish(int isfinish) {
        this.isfinish = isfinish;
    }
}
