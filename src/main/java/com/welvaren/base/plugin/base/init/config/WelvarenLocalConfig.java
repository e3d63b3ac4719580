/*
 * Holds the process-wide translation type, a mutable static that starts as "ms".
 */
package com.welvaren.base.plugin.base.init.config;

public class WelvarenLocalConfig {
    /**
     * 翻译类型："ms" 或 "google"
     */
    public static String sTranslateType = "ms";
}
