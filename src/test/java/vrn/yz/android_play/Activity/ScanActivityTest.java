/*
 * Checks that ScanActivity returns a decoded QR text or a cancel. The first test reads the camera
 * from the scan view and pushes hand-built NV21 preview frames through its preview callback. A
 * blank frame must leave the activity running. A frame carrying a QR code must finish it with
 * RESULT_OK and the text in "set_data". The second test presses back and expects RESULT_CANCELED.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import vrn.yz.android_play.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ScanActivity: a QR code seen by the camera comes back as "set_data"; back cancels. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void scannedQrTextIsReturned() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().windowFocusChanged(true).get();
        // The view's camera field is read by reflection so frames can be pushed straight into its
        // preview callback.
        Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.scanView), "camera");

        // a 640x480 NV21 preview frame (the camera's default size) with the code in its middle
        int w = 640, h = 480;
        // NV21 holds w*h luma bytes plus half as many chroma bytes: 640*480*3/2 = 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Luma is all white and the chroma bytes are set to the neutral 0x80, so the first frame
        // is a plain blank image with nothing to decode.
        Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scan.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("pad-0042", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Offsets 170 and 90 centre the 300x300 code: (640-300)/2 = 170 and (480-300)/2 =
                // 90; dark modules get luma 0 and light ones 0xFF.
                frame[(y + 90) * w + x + 170] = code.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowActivity shadow = shadowOf(scan);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("pad-0042", shadow.getResultIntent().getStringExtra("set_data"));
    }

    @Test
    public void backCancels() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().windowFocusChanged(true).get();
        scan.findViewById(R.id.back).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }
}
