/*
 * Holds one entry with an int number, an int position, a Medal value and an optional username, set
 * through two constructors and plain accessors.
 */
package vrn.yz.android_play.Model;

public class QuickKingData {
    private int number;
    private int position;
    private int Medal;
    private String username;

    /**
     * Leaves username null. Neither constructor sets Medal, which reads 0 until setMedal is
     * called.
     */
    public QuickKingData(int number, int position) {
        this.number = number;
        this.position = position;
    }

    /**
     * The argument order differs from the field order: number comes first, then username, then
     * position.
     */
    public QuickKingData(int number,String username ,int position) {
        this.number = number;
        this.username=username;
        this.position = position;
    }
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMedal() {
        return Medal;
    }

    public void setMedal(int medal) {
        Medal = medal;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
