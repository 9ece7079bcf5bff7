/* Stand-in for the UHF reader module's SDK: Gen2 inventory sessions. */
package com.calvevia.hcpda.uhf.enums;

public enum UHFSession {
    S0, S1, S2, S3;

    public static UHFSession getValue(int index) {
        UHFSession[] all = values();
        return index >= 0 && index < all.length ? all[index] : null;
    }
}
