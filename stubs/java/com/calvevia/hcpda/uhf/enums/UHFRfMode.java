/* Stand-in for the UHF reader module's SDK: RF link profiles by id. */
package com.calvevia.hcpda.uhf.enums;

public enum UHFRfMode {
    RFMODE_0(0), RFMODE_1(1), RFMODE_2(2), RFMODE_3(3),
    RFMODE_4(4), RFMODE_5(5), RFMODE_6(6), RFMODE_7(7);

    private final int id;

    UHFRfMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static UHFRfMode fromId(int id) {
        for (UHFRfMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return null;
    }
}
