/*
 * Shows one H5 game in a full-screen WebView. It reads the URL and launch info extras that
 * GameLauncher put in the Intent, and sets the orientation from the launch info before the view is
 * created. It then registers an HFGameFunc bridge and loads the URL, so page calls reach
 * HFGameCenter's current callback.
 */
package com.welvaren.base.plugin.base.extension.hf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvaren.base.plugin.base.extension.hf.webview.HFGameFunc;
import com.welvaren.utils.Ut;

import org.json.JSONObject;

/**
 * The H5 game screen: a WebView with the game's JavaScript bridge. The launch info's
 * "orientation" ("landscape" or "portrait") sets the screen orientation.
 */
public class HFGameActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(GameLauncher.EXTRA_URL);
        String launchInfo = getIntent().getStringExtra(GameLauncher.EXTRA_LAUNCH_INFO);
        Ut.logBaseI("HFGameActivity", "open hf game: " + url + ", launch info: " + launchInfo);
        try {
            // Launch info that is missing or is not JSON throws and is ignored. That case, and any
            // orientation value other than the two named, leaves the default orientation.
            String orientation = new JSONObject(launchInfo).optString("orientation");
            if ("landscape".equals(orientation))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if ("portrait".equals(orientation))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Exception ignored) {
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView rather than handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl so that the object is available to the page as soon as it
        // loads.
        webView.addJavascriptInterface(new HFGameFunc(), HFGameFunc.NAME);
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // webView is only assigned in onCreate, so this relies on onCreate having completed.
        webView.destroy();
        super.onDestroy();
    }
}
