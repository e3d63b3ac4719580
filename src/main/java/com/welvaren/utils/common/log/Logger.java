/*
 * Writes info messages to the Android log under the fixed tag "Logger" through Ut.
 */
package com.welvaren.utils.common.log;

import com.welvaren.utils.Ut;

public class Logger {
    public static void log(String msg) {
        Ut.logBaseI("Logger", msg);
    }
}
