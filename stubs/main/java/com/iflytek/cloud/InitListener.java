/*
 * Stand-in for iFlytek's InitListener (com.iflytek.cloud), which no registry serves: written from its
 * callers. Told ErrorCode.SUCCESS once the synthesizer's engine is ready, or another code if it is not.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
