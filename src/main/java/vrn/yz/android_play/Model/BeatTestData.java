/*
 * An immutable row built in code: the constructor sets the name and power and only getters follow,
 * so a new reading means a new object.
 */
package vrn.yz.android_play.Model;

/**
 * One row of the strike test list: the device name and the force it measured.
 */
public class BeatTestData {

    private String name;
    private int power;

    public BeatTestData(String name, int power) {
        this.name = name;
        this.power = power;
    }

    public String getName() {
        return name;
    }

    public int getPower() {
        return power;
    }
}
