/*
 * Converts number text from any radix to decimal text.
 */
package vrn.yz.android_play.Utils;

/**
 * Radix conversion for the hex fields of BLE frames.
 */
public class ToDecimal {

    /**
     * The decimal string of a number written in the given radix: toD("FF", 16) is "255".
     */
    public static String toD(String digits, int radix) {
        // Throws NumberFormatException on empty text, on bad digits, or on values above int range
        // such as "FFFFFFFF" in base 16.
        return String.valueOf(Integer.parseInt(digits, radix));
    }
}
