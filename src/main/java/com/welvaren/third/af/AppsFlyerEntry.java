package com.welvaren.third.af;

/**
 * AppsFlyer settings shared with other channels: the currency code the game sets.
 */
public class AppsFlyerEntry {
    private static final AppsFlyerEntry INSTANCE = new AppsFlyerEntry();

    private String appsflyerCurrencyCode = "USD";

    public static AppsFlyerEntry getInstance() {
        return INSTANCE;
    }

    public String getAppsflyerCurrencyCode() {
        return appsflyerCurrencyCode;
    }

    public void setAppsflyerCurrencyCode(String currencyCode) {
        this.appsflyerCurrencyCode = currencyCode;
    }
}
