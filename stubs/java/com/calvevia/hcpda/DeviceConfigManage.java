/* Stand-in for the UHF reader module's SDK: the module type, set from the field file on connect. */
package com.calvevia.hcpda;

public final class DeviceConfigManage {

    public static String module_type;

    private DeviceConfigManage() {
    }
}
