/*
 * Stand-in for the zxing scanner view's ScannerView (com.mylhyl.zxing.scanner), which no registry serves for
 * the support library: written from its caller (ScanActivity). Between onResume and onPause it runs the
 * camera preview and decodes every preview frame (NV21) with zxing core, for the formats set by
 * setScanMode, over the whole frame or only the framed square in its middle. On the first code found it
 * plays the beep sound, stops decoding and hands the listener the result, its parsed form and a greyscale
 * picture of the frame; restartPreviewAfterDelay resumes decoding. The frame and the hint text are drawn
 * over the preview.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class ScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScannerView";

    private final SurfaceView surfaceView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private Camera camera;
    private boolean surfaceReady;
    private boolean decoding = true;
    private OnScannerCompletionListener listener;
    private int mediaResId;
    private String drawText;
    private boolean drawTextBelow = true;
    private int drawTextColor = Color.WHITE;
    private boolean scanFullScreen;
    private boolean hideLaserFrame;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
        setWillNotDraw(false);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setMediaResId(int resId) {
        mediaResId = resId;
    }

    public void setDrawText(String text, boolean below) {
        drawText = text;
        drawTextBelow = below;
        invalidate();
    }

    public void setDrawTextColor(int color) {
        drawTextColor = color;
        invalidate();
    }

    /** The name of a zxing BarcodeFormat, such as QR_CODE. */
    public void setScanMode(String mode) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.valueOf(mode)));
    }

    public void isScanFullScreen(boolean fullScreen) {
        scanFullScreen = fullScreen;
    }

    public void isHideLaserFrame(boolean hide) {
        hideLaserFrame = hide;
        invalidate();
    }

    public void onResume() {
        decoding = true;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot open the camera", e);
        }
        if (camera != null) {
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                startPreview(surfaceView.getHolder());
            }
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void restartPreviewAfterDelay(long delayMs) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                decoding = true;
            }
        }, delayMs);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding || data == null || camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        int left = 0;
        int top = 0;
        int width = size.width;
        int height = size.height;
        if (!scanFullScreen) {
            int side = Math.min(width, height) * 2 / 3;
            left = (width - side) / 2;
            top = (height - side) / 2;
            width = side;
            height = side;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                left, top, width, height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        decoding = false;
        beep();
        if (listener != null) {
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            listener.OnScannerCompletion(result, ResultParser.parseResult(result), barcode);
        }
    }

    private void beep() {
        if (mediaResId == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(getContext(), mediaResId);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        Rect frame = new Rect((getWidth() - side) / 2, (getHeight() - side) / 2,
                (getWidth() + side) / 2, (getHeight() + side) / 2);
        if (!hideLaserFrame) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            paint.setColor(Color.GREEN);
            canvas.drawRect(frame, paint);
            canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), paint);
        }
        if (drawText != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(drawTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
            float margin = paint.getTextSize() * 1.5f;
            canvas.drawText(drawText, frame.centerX(), drawTextBelow ? frame.bottom + margin : frame.top - margin / 2, paint);
        }
    }
}
