/*
 * Launches MainActivity under Robolectric and checks what it sets up around Capacitor's bridge. It
 * covers both plugins registering and answering, WebView settings with no HTTP cache, and routing
 * of links clicked in the WebView. It also checks the purge of WebView cache and cookies when the
 * stored versionCode differs from the running one. The version tests depend on the preferences
 * file and key read in versionPrefs and on the running build's versionCode being 1.
 */
package es.dalribex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import es.dalribex.android.stubs.Page;
import es.dalribex.android.stubs.Phone;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same origin as the local page, so this cookie is one that a purge removes.
     */
    private static final String COOKIE_URL = "https://localhost";

    @Before
    public void setUp() {
        Phone.installWebView();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences versionPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("ds-android-version-cache", Context.MODE_PRIVATE);
    }

    @Test
    public void startBuildsTheBridgeWithBothPluginsAndAnswersThePage() throws Exception {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("DriverUsb"));
        assertNotNull(activity.getBridge().getPlugin("DriverDownload"));

        JSONObject reply = new Page(activity).call(
                "{\"callbackId\":\"1\",\"pluginId\":\"DriverUsb\",\"methodName\":\"listDevices\",\"options\":{}}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("1", reply.getString("callbackId"));
    }

    @Test
    public void webViewLoadsWithoutHttpCacheAndKeepsDomStorage() {
        WebSettings settings = launch().getBridge().getWebView().getSettings();
        // The HTTP cache is bypassed, while DOM storage and the database stay enabled.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
    }

    /** Launches with a session cookie and the given stored versionCode (none when null). */
    private WebView launchWithStoredVersion(Integer stored) {
        // commit writes synchronously, so the value is stored before the activity reads it.
        if (stored != null) versionPrefs().edit().putInt("lastVersionCode", stored).commit();
        CookieManager.getInstance().setCookie(COOKIE_URL, "session=1");
        return launch().getBridge().getWebView();
    }

    @Test
    public void firstLaunchOrAnotherStoredVersionPurgesAndStoresTheCurrentOne() {
        // null stands for a first launch and 7 for another install; both differ from the current
        // versionCode 1, so both must purge.
        for (Integer stored : new Integer[] {null, 7}) {
            versionPrefs().edit().clear().commit();
            WebView webView = launchWithStoredVersion(stored);
            assertTrue(shadowOf(webView).wasClearCacheCalled());
            assertNull(CookieManager.getInstance().getCookie(COOKIE_URL));
            // The current versionCode is stored, so a later launch of the same build keeps cache
            // and cookies.
            assertEquals(1, versionPrefs().getInt("lastVersionCode", -1));
        }
    }

    @Test
    public void sameVersionKeepsCacheAndCookies() {
        WebView webView = launchWithStoredVersion(1);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertEquals("session=1", CookieManager.getInstance().getCookie(COOKIE_URL));
    }

    @Test
    public void websiteLinksLoadTheLocalPageAndOthersGoToCapacitor() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();

        // A link to the site's host keeps its query and fragment, still percent-encoded, but its
        // path is replaced by the local index.html.
        assertTrue(navigate(webView, "https://appsite.example/x?a=1#f"));
        assertEquals("https://localhost/index.html?a=1#f", shadowOf(webView).getLastLoadedUrl());
        assertTrue(navigate(webView, "https://appsite.example/x?q=a%26b%3Dc#s%23t"));
        assertEquals("https://localhost/index.html?q=a%26b%3Dc#s%23t", shadowOf(webView).getLastLoadedUrl());
        assertTrue(navigate(webView, "https://shop.appsite.example/y?b=2"));
        assertEquals("https://localhost/index.html?b=2", shadowOf(webView).getLastLoadedUrl());

        // A host that only ends with the site's name, with no dot boundary, counts as another
        // site: it opens in an ACTION_VIEW intent and the WebView keeps its last URL.
        for (String other : new String[] {"https://other.example/z", "https://myappsite.example/z"}) {
            assertTrue(navigate(webView, other));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(other, opened.getDataString());
            assertEquals("https://localhost/index.html?b=2", shadowOf(webView).getLastLoadedUrl());
        }
    }

    private static boolean navigate(WebView webView, String url) {
        // Calls the bridge's WebViewClient directly with a main-frame GET that carries a gesture;
        // true means the WebView does not load the URL itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
