package com.welvaren.base.plugin.base;

/**
 * The language the game set for the SDK, "en" until set.
 */
public class LanguageHelper {
    private static String sCurrentSpecLang = "en";

    public static String getCurrentSpecLang() {
        return sCurrentSpecLang;
    }

    public static void setCurrentSpecLang(String lang) {
        sCurrentSpecLang = lang;
    }
}
