/* Stand-in for the UHF reader module's SDK: the module's last error code (1284 = overheat stop). */
package com.calvevia.hcpda.uhf.module;

public final class UHFReaderSLR1200 {

    public static volatile int lastErrorCode;

    private UHFReaderSLR1200() {
    }
}
