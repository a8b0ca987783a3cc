/*
 * Stand-in for FastBle's BleWriteCallback (com.clj.fastble.callback), which no registry serves: written
 * from its caller (FastBleUtils.write2Devices). Called on the main thread, once per packet written.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
