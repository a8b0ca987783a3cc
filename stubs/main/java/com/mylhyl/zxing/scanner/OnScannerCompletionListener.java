/*
 * Stand-in for the zxing scanner view's OnScannerCompletionListener (com.mylhyl.zxing.scanner), which no
 * registry serves for the support library: written from its caller (ScanActivity).
 */
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public interface OnScannerCompletionListener {
    void OnScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
