package es.dalribex.android;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/** Actividad principal de la app.
 *  Registra los plugins nativos antes de super.onCreate. */
public class MainActivity extends BridgeActivity {

    private static final String PREFS_NAME = "ds-android-version-cache";
    private static final String KEY_LAST_VERSION_CODE = "lastVersionCode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DriverUsbPlugin.class);
        registerPlugin(DriverDownloadPlugin.class);
        // Plugins must be registered before this call, because it builds the bridge. The three
        // calls below need the WebView it creates, and each returns early while getBridge() is
        // null.
        super.onCreate(savedInstanceState);
        // Canal BETA: el WebView no usa caché HTTP y, si cambia la versión de la app,
        // se purgan caché, almacenamiento y cookies.
        configureWebViewCache();
        purgeWebCacheIfVersionChanged();
        keepNavigationInsideApp();
    }

    /** Impide que la WebView abandone la app por un enlace a la web pública:
     *  esas navegaciones se desvían a https://localhost/index.html, conservando
     *  query y fragmento, de forma que siempre se carga desde los ficheros locales. */
    private void keepNavigationInsideApp() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            // Extending BridgeWebViewClient keeps the bridge's own handling for every URL not
            // matched below.
            wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request != null ? request.getUrl() : null;
                    if (isWebsite(uri)) {
                        view.loadUrl(toLocalUrl(uri));
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } catch (Exception e) {
            Log.w("MainActivity", "keepNavigationInsideApp fallo: " + e.getMessage());
        }
    }

    /** true si la URL apunta a la web pública (dominio o subdominio). */
    private boolean isWebsite(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        // The leading dot stops hosts like myappsite.example from matching. Scheme and port are
        // not checked.
        return host.equals("appsite.example") || host.endsWith(".appsite.example");
    }

    /** Convierte una URL absoluta de la web pública en https://localhost/index.html,
     *  conservando query y fragmento. */
    private String toLocalUrl(Uri uri) {
        StringBuilder out = new StringBuilder("https://localhost/index.html");
        // Kept encoded, so an encoded & or = stays inside its parameter.
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();
        // An empty query or fragment adds no separator, so "?" or "#" alone never reaches the
        // local URL.
        if (query != null && !query.isEmpty()) {
            out.append('?').append(query);
        }
        if (fragment != null && !fragment.isEmpty()) {
            out.append('#').append(fragment);
        }
        return out.toString();
    }

    /** Configura el WebView para que no use caché HTTP. */
    private void configureWebViewCache() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            WebSettings ws = wv.getSettings();
            // LOAD_NO_CACHE: no usa la caché HTTP.
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            ws.setDomStorageEnabled(true); // el almacenamiento DOM sí se conserva
            ws.setDatabaseEnabled(true);
            Log.i("MainActivity", "WebSettings.cacheMode = LOAD_NO_CACHE (canal beta)");
        } catch (Exception e) {
            Log.w("MainActivity", "configureWebViewCache fallo: " + e.getMessage());
        }
    }

    /** Si versionCode cambió desde la última vez → limpia caché, almacenamiento
     *  y cookies del WebView. */
    private void purgeWebCacheIfVersionChanged() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A real versionCode is never -1, so a launch with no stored value always purges.
        int lastSeen = prefs.getInt(KEY_LAST_VERSION_CODE, -1);
        int current;
        try {
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Nothing is stored, so the next launch tries again.
            return; // si no podemos leer la versión, no hacemos nada
        }
        // Any difference, including a downgrade, triggers the purge.
        if (lastSeen == current) return;

        // Versión cambió → purga total
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            // Without a WebView, only storage and cookies are cleared.
            if (wv != null) {
                wv.clearCache(true);  // borra también disk cache
                wv.clearHistory();
                wv.clearFormData();
                wv.clearMatches();
                wv.clearSslPreferences();
            }
            // Borra localStorage, IndexedDB, etc.
            WebStorage.getInstance().deleteAllData();
            // Y cookies persistidas
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            Log.i("MainActivity", "Cache+Storage+Cookies purgados (" + lastSeen + " → " + current + ")");
        } catch (Exception e) {
            Log.w("MainActivity", "Error purgando cache: " + e.getMessage());
        }
        // This is saved even if the purge threw, so a failed purge is not retried for this
        // version.
        prefs.edit().putInt(KEY_LAST_VERSION_CODE, current).apply();
    }
}
