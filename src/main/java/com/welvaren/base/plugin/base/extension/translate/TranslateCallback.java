package com.welvaren.base.plugin.base.extension.translate;

/**
 * TranslateCenter's internal result: the translated text, or the failure message.
 */
interface TranslateCallback {
    void onSuccess(String result);

    void onFailure(String errorMsg);
}
