/*
 * Stand-in for PictureSelector (com.luck.picture.lib), which no registry serves for the support library:
 * written from its caller (JSBActivity). openGallery(...).forResult(code) opens the system picker for
 * images; the activity's onActivityResult gets the picker's answer under that code, and
 * obtainMultipleResult turns it into LocalMedia: each chosen image is cropped to its centre square when
 * cropping is on (the stand-in has no crop screen, so the crop-screen options change nothing) and, when
 * compression is on, scaled down to at most 1280 px and saved as JPEG; both files go to the app's cache.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {

    private static final int MAX_SIDE = 1280;

    /** The choices of the last selection started, read back when its result is obtained. */
    static Context appContext;
    static boolean crop;
    static boolean compress;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /**
     * mimeType is ignored, so the picker always asks for images, whereas PictureSelector also
     * offers video or audio for the other types.
     */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<LocalMedia> result = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            result.add(process(uris.get(i), i));
        }
        return result;
    }

    private static LocalMedia process(Uri uri, int index) {
        String cutPath = null;
        String compressPath = null;
        try {
            Bitmap bitmap = decode(uri);
            if (bitmap == null) {
                return new LocalMedia(null, null);
            }
            String name = "picture_" + System.currentTimeMillis() + "_" + index;
            if (crop) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                cutPath = save(bitmap, name + "_crop.jpg", 100);
            }
            if (compress) {
                compressPath = save(bitmap, name + "_compress.jpg", 80);
            }
        } catch (IOException e) {
            Log.e("PictureSelector", "cannot read " + uri, e);
        }
        return new LocalMedia(cutPath, compressPath);
    }

    private static Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (compress) {
            options.inJustDecodeBounds = true;
            try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static String save(Bitmap bitmap, String fileName, int quality) throws IOException {
        File file = new File(appContext.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file.getAbsolutePath();
    }
}
