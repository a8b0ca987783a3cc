/*
 * Assembles device frames byte by byte. Each helper returns a new array and leaves its input
 * untouched. The data bytes are appended with addCode, then Make_CRC is computed over the whole
 * frame, then addCRCCode appends the result. The CRC must be taken last, over the finished frame.
 */
package vrn.yz.android_play.fastBleUtils;

/**
 * Builds device frames: AA BB | cmd(2) | len(2) | data(len) | CRC(2). The CRC is CRC-16/MODBUS
 * over the whole frame from AA BB on, sent high byte first.
 */
public class CRCUtils {

    /**
     * The frame with one more data byte, given as hex text ("64" for 100).
     */
    public static byte[] addCode(byte[] frame, String hex) {
        byte[] result = new byte[frame.length + 1];
        System.arraycopy(frame, 0, result, 0, frame.length);
        // Only the low 8 bits survive the cast: "64" gives 0x64, and "1FF" would give 0xFF.
        // Non-hex text throws NumberFormatException.
        result[frame.length] = (byte) Integer.parseInt(hex, 16);
        return result;
    }

    /**
     * CRC-16/MODBUS of the frame: polynomial 0xA001 (reflected 0x8005), start 0xFFFF.
     */
    public static int Make_CRC(byte[] frame) {
        int crc = 0xFFFF;
        for (byte b : frame) {
            // Masking stops sign extension, so (byte) 0xAA is XORed as 0xAA, not 0xFFFFFFAA.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // The right shift processes bits least significant first, the reflected form. crc
                // never exceeds 16 bits because it starts at 0xFFFF and only shifts right. The
                // ASCII bytes "123456789" give 0x4B37.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * The frame with the CRC appended, high byte first.
     */
    public static byte[] addCRCCode(byte[] frame, int crc) {
        byte[] result = new byte[frame.length + 2];
        System.arraycopy(frame, 0, result, 0, frame.length);
        // The casts keep the low 8 bits, so crc >> 8 yields the high byte. For 0x4B37 the frame
        // ends 4B 37.
        result[frame.length] = (byte) (crc >> 8);
        result[frame.length + 1] = (byte) crc;
        return result;
    }
}
