/*
 * Static fields read and written across the app with no synchronisation or copying. The arrays are
 * lookup tables: a stored index or value is turned into seconds, points or kilograms by reading
 * them.
 */
package vrn.yz.android_play.Constant;

/**
 * App-wide mutable state: screen metrics and language, refreshed by BaseApplication and
 * BaseActivty, plus the option tables of the judge and JSB settings screens. The settings screens
 * store indexes into these tables (JSB stores playtimeout values), so reordering an entry changes
 * what a stored setting means.
 */
public class BleConstant {
    /**
     * Display metrics and SDK level; each is 0 until set at runtime.
     */
    public static int WIDTH;
    public static int HEIGHT;
    public static float DENSITY;
    public static int DPI;
    public static int SDK;
    /**
     * 0 = zh, 1 = any other language.
     */
    public static int Language = 0;
    public static boolean STATE = true;

    /**
     * Vote window in seconds. JudgeActivity only closes the window for 1 and 3, and index 0 is
     * used while nothing is stored.
     */
    public static int[] timeout = {1, 3};
    /**
     * Point lead that ends a match early.
     */
    public static int[] winout = {6, 8, 10, 12};
    /**
     * Round length in seconds. 60 is the JSB default, looked up by value.
     */
    public static int[] playtimeout = {60, 90, 120, 180};
    /**
     * Pause countdown in seconds. The rest-time picker is sized by this table, so resttime has the
     * same length.
     */
    public static int[] pausetime = {10, 20, 30, 60};
    public static int[] resttime = {30, 60, 90, 120};
    /**
     * Indexed by the weight picker position, 0..400 kg.
     */
    public static int[] weightDiff = new int[401];

    static {
        // Sets weightDiff[i] = i, so the picker position is the weight itself: position 75 reads
        // as 75 kg, and the last index, 400, as 400 kg.
        for (int i = 0; i < weightDiff.length; i++) {
            weightDiff[i] = i;
        }
    }
}
