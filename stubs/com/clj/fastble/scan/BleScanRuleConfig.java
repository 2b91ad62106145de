// Stand-in for FastBle (com.clj.fastble), which no registry serves.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    /**
     * Only the device with this MAC is reported; none or "" reports every device
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
