/* Stand-in for the UHF reader module's SDK: inventory power mode. */
package com.calvevia.hcpda.uhf.enums;

public enum InventoryModeForPower {
    POWER_SAVING_MODE
}
