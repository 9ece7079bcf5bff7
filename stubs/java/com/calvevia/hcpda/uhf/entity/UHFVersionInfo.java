/* Stand-in for the UHF reader module's SDK: module version info. */
package com.calvevia.hcpda.uhf.entity;

public class UHFVersionInfo {

    private final String firmwareVersion;

    public UHFVersionInfo(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
