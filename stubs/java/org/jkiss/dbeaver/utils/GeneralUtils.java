/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.utils;

public final class GeneralUtils {
    private GeneralUtils() {
    }

    public static String getProductName() {
        return "MCP Host Stand-in";
    }

    public static String getProductVersion() {
        return "1.0.0";
    }
}
