/*
 * Holds one PK result as a plain data bean with getters and setters for every column. Instances
 * are built either new, with no id and unselected, or in full with every value, in declaration
 * order.
 */
package vrn.yz.android_play.db;

/**
 * One player's PK result, row of table PK_RECORD (see PkRecordDao): round and group labels, the
 * player number, the round length in seconds, the force threshold, the hit count, the medal rank,
 * the time in epoch ms, an upload flag, and the list's selection flag.
 */
public class PkRecord {
    /**
     * A boxed Long, so "not yet stored" is null rather than 0.
     */
    private Long id;
    private String turn;
    private String group;
    private String username;
    private int duration;
    private int difficulty;
    /**
     * Kept as text, not a number. Any ordering on this column compares strings, so "9" comes after
     * "10".
     */
    private String score;
    private int ranking;
    /**
     * Epoch milliseconds need a long. An int would overflow.
     */
    private long addtime;
    /**
     * The boolean name begins with "is", so its accessors are getIsupdate and setIsupdate rather
     * than isIsupdate.
     */
    private boolean isupdate;
    /**
     * Selection state for the list travels with the record. It is set only by setSelect or the
     * full constructor.
     */
    private boolean select;

    /**
     * A new, unselected record; the id is given on insert.
     */
    public PkRecord(String turn, String group, String username, int duration, int difficulty,
            String score, int ranking, long addtime, boolean isupdate) {
        // Delegates with id null and select false. Argument order matches the full constructor
        // minus its first and last parameters.
        this(null, turn, group, username, duration, difficulty, score, ranking, addtime, isupdate, false);
    }

    /**
     * Takes every field in declaration order, including id and select. A new record made this way
     * with a non-null id already looks stored.
     */
    public PkRecord(Long id, String turn, String group, String username, int duration, int difficulty,
            String score, int ranking, long addtime, boolean isupdate, boolean select) {
        this.id = id;
        this.turn = turn;
        this.group = group;
        this.username = username;
        this.duration = duration;
        this.difficulty = difficulty;
        this.score = score;
        this.ranking = ranking;
        this.addtime = addtime;
        this.isupdate = isupdate;
        this.select = select;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTurn() {
        return this.turn;
    }

    public void setTurn(String turn) {
        this.turn = turn;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getScore() {
        return this.score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getRanking() {
        return this.ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public long getAddtime() {
        return this.addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public boolean getIsupdate() {
        return this.isupdate;
    }

    public void setIsupdate(boolean isupdate) {
        this.isupdate = isupdate;
    }

    /**
     * getSelect and isSelect both read the same field, so either accessor convention sees one
     * value.
     */
    public boolean getSelect() {
        return this.select;
    }

    public boolean isSelect() {
        return this.select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
