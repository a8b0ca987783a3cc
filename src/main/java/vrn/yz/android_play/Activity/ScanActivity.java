/*
 * Full-screen QR scanner that returns the first plain-text code to the activity that started it.
 * The scanner view gets its completion listener and settings whenever window focus changes. It
 * follows onResume and onPause, and it vibrates and plays a sound on each decode. A text result
 * finishes with RESULT_OK and the text under set_data; the back view finishes with
 * RESULT_CANCELED.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerView;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.LogUtil;

public class ScanActivity extends Activity implements View.OnClickListener {
    private Context context;
    private SimpleDraweeView back;

    private ScannerView scannerView;
    private Vibrator vibrator;
    private String TAG = ScanActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        back = (SimpleDraweeView) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        this.context = this;
        scannerView = (ScannerView) findViewById(R.id.scanView);
        // Fetched once here and used later by the completion listener.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Sound resource the scanner plays on a decode.
        scannerView.setMediaResId(R.raw.weixin_beep);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether gained or lost, so the listener and settings are
        // reapplied each time and the last call wins.
        scannerView.setOnScannerCompletionListener(new OnScannerCompletionListener() {
            @Override
            public void OnScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
                vibrator.vibrate(PlayConstant.Play_zdms);
                ParsedResultType type = parsedResult.getType();
                // Only TEXT results close the screen; any other parsed type restarts the preview
                // at once so scanning continues.
                switch (type) {
                    case TEXT:
                        LogUtil.e(TAG, "text:" + rawResult.getText());

                        Intent intent = new Intent();
                        intent.putExtra("set_data", rawResult.getText());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                    default:
                        scannerView.restartPreviewAfterDelay(0);
                        break;
                }
            }
        });

        scannerView.setDrawText("将二维码放入框内", true);
        scannerView.setDrawTextColor(Color.BLUE);
        // Restricts decoding to QR codes.
        scannerView.setScanMode("QR_CODE");
        scannerView.isScanFullScreen(true);
        scannerView.isHideLaserFrame(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume and pause so the scanner's preview follows the activity's visible state.
        scannerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Intent intent = new Intent();
                // An empty intent with RESULT_CANCELED tells the caller no code was read.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scannerView.restartPreviewAfterDelay(0);
        scannerView = null;
    }
}
