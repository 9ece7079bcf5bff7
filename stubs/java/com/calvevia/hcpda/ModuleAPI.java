/* Stand-in for the UHF reader module's SDK: its version string. */
package com.calvevia.hcpda;

public final class ModuleAPI {

    public static final String getVersionCode = "standin-1.0";

    private ModuleAPI() {
    }
}
