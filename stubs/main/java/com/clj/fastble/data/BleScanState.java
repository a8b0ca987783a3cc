/*
 * Stand-in for FastBle's BleScanState (com.clj.fastble.data), which no registry serves: written from its
 * callers (FastBleUtils.getScanStateCode; BleListActivity treats -1 as "not scanning").
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE(-1),
    STATE_SCANNING(1);

    private final int code;

    BleScanState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
