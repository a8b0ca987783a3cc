/*
 * Looks up a 闯关 level's target, time and difficulty from fixed tables indexed by level number.
 */
package vrn.yz.android_play.Utils;

/**
 * The 12 levels of 闯关, numbered 1..12: the hits required, the time allowed, and the difficulty
 * shown after "难度" in the level dialog (CostomDialog draws one bar per step of
 * 简单/轻松/一般/难).
 */
public class PassUtils {

    /**
     * Index n - 1 holds level n. A level outside 1..12 throws ArrayIndexOutOfBoundsException in
     * every getter.
     */
    private static final int[] NUMBERS = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65};
    private static final int[] TIMES = {20, 20, 20, 30, 30, 30, 40, 40, 40, 50, 50, 50};
    private static final String[] DEGREES = {"简单", "轻松", "一般", "难"};

    public int getCurPassNumbers(int n) {
        return NUMBERS[n - 1];
    }

    /**
     * Seconds.
     */
    public int getCurPassTime(int n) {
        return TIMES[n - 1];
    }

    /**
     * Every three levels one step harder.
     */
    public String getCurPassDegree(int n) {
        // Level 7 gives (7 - 1) / 3 = 2, so "一般". Level 12 gives 11 / 3 = 3, so "难".
        return DEGREES[(n - 1) / 3];
    }

    /**
     * The hardest step is shown in red, the others in yellow.
     */
    public boolean isred(int n) {
        // True exactly for levels 10 to 12, the ones whose index reaches the last DEGREES entry.
        return (n - 1) / 3 == DEGREES.length - 1;
    }
}
