package es.dalribex.android.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/** Stand-in for what a phone has and Robolectric lacks: an installed WebView package, whose
 *  version Capacitor's bridge checks when it starts. */
public final class Phone {

    private Phone() {}

    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
