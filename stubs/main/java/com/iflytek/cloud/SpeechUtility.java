/*
 * Stand-in for iFlytek's SpeechUtility (com.iflytek.cloud), which no registry serves: written from its
 * callers. The real one registers the app id with iFlytek's cloud; the stand-in synthesizer speaks through
 * Android's own engine, which needs no account, so there is nothing to register.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
