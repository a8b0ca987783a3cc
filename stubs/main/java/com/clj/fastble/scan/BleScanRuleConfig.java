/*
 * Stand-in for FastBle's BleScanRuleConfig (com.clj.fastble.scan), which no registry serves: written from
 * its caller (FastBleUtils.initBleConfig). Which services a scan looks for (none: every device), how long
 * it runs (10 s unless set), and whether connections wait for the device (autoConnect).
 */
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {

    private final UUID[] serviceUuids;
    private final long scanTimeOut;
    private final boolean autoConnect;

    private BleScanRuleConfig(Builder builder) {
        serviceUuids = builder.serviceUuids;
        scanTimeOut = builder.scanTimeOut;
        autoConnect = builder.autoConnect;
    }

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        private UUID[] serviceUuids = new UUID[0];
        private long scanTimeOut = 10000;
        private boolean autoConnect;

        public Builder setServiceUuids(UUID[] uuids) {
            serviceUuids = uuids == null ? new UUID[0] : uuids;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            scanTimeOut = timeOut;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
