/*
 * Stand-in for iFlytek's SpeechError (com.iflytek.cloud), which no registry serves: written from its
 * callers, whose SynthesizerListener.onCompleted reads getErrorCode() and getMessage(). The stand-in
 * synthesizer hands one to onCompleted when speaking failed; a text that was spoken completes with null.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
