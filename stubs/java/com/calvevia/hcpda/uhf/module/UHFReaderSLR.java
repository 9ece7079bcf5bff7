/* Stand-in for the UHF reader module's SDK: module family flag, set from the field file on connect. */
package com.calvevia.hcpda.uhf.module;

public final class UHFReaderSLR {

    public static boolean is5300;

    private static final UHFReaderSLR INSTANCE = new UHFReaderSLR();

    private UHFReaderSLR() {
    }

    public static UHFReaderSLR getInstance() {
        return INSTANCE;
    }
}
