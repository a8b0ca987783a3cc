/*
 * Gives thin logging wrappers that never pass a null message on to android.util.Log.
 */
package vrn.yz.android_play.Utils;

import android.util.Log;

/**
 * android.util.Log that also takes a null message (such as a bare e.getMessage()).
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        // String.valueOf(null) yields the text "null", so a missing message is logged instead of
        // reaching Log as null.
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
