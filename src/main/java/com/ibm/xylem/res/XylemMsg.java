package com.ibm.xylem.res;

/**
 * Message texts of the framework. "ERR_SYSTEM" carries its whole text in the detail, so the detail
 * is the message; any other key is kept in front of its detail ("KEY: detail").
 */
public final class XylemMsg {

    public static final String ERR_SYSTEM = "ERR_SYSTEM";

    private XylemMsg() {
    }

    public static String createXylemMessage(String key, String text) {
        if (key == null || ERR_SYSTEM.equals(key)) {
            return text;
        }
        if (text == null || text.length() == 0) {
            return key;
        }
        return key + ": " + text;
    }
}
