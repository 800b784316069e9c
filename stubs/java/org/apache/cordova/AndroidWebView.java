/*
 * Stand-in: the app was written against a later Cordova whose AndroidWebView has
 * init(cordova, pluginEntries, whitelist, preferences). cordova-android 3.7.2 (npm) only has
 * CordovaWebView with a seven-argument init; this class hands on to it.
 */
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

public class AndroidWebView extends CordovaWebView {

    public AndroidWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, Whitelist whitelist,
            CordovaPreferences preferences) {
        init(cordova, makeWebViewClient(cordova), makeWebChromeClient(cordova), pluginEntries, whitelist,
                Config.getExternalWhitelist(), preferences);
    }
}
