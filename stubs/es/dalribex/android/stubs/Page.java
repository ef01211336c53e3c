package es.dalribex.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/**
 * Stand-in for the web page's JavaScript: posts plugin calls to Capacitor's "androidBridge"
 * interface as native-bridge.js does, and reads the reply that Capacitor evaluates in the WebView
 * (window.Capacitor.fromNative({...})). Runs on the main looper's thread under Robolectric.
 */
public final class Page {

    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    private static final long TIMEOUT_MS = 20000;

    private final WebView webView;
    private int nextCallbackId = 1;

    public Page(BridgeActivity activity) {
        this.webView = activity.getBridge().getWebView();
    }

    /** Posts one call ({"pluginId","methodName","options"}; a callbackId is added when missing)
     *  and returns Capacitor's reply. */
    public JSONObject call(String json) throws Exception {
        JSONObject message = new JSONObject(json);
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(nextCallbackId++));
        String callbackId = message.getString("callbackId");
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(before) && js.startsWith(REPLY_PREFIX)) {
                JSONObject reply = new JSONObject(js.substring(REPLY_PREFIX.length(), js.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) return reply;
            }
            Thread.sleep(5);
        }
        throw new IllegalStateException("No reply to callback " + callbackId);
    }
}
