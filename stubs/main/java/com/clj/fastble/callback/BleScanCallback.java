/*
 * Stand-in for FastBle's BleScanCallback (com.clj.fastble.callback), which no registry serves: written from
 * its caller (FastBleUtils.scanDevices). Called on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** A device not yet seen in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
