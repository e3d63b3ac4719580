package com.welvaren.base.plugin.base.init.net;

/**
 * Server URLs; the game or a run points them at its servers.
 */
public class NetUrlConfig {
    public static String sGetHFGameInfoUrl = "https://api.example/api/hfgame/info";
    public static String sGoogleTranslateUrl = "https://api.example/api/translate/google";
    public static String sMsTranslateUrl = "https://api.example/api/translate/ms";
    public static String sMsTranslateBatchUrl = "https://api.example/api/translate/ms/batch";
    public static String sErrorReportUrl = "https://api.example/api/error/report";
}
