package es.dalribex.android.stubs;

import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowWebView;

/** Stand-in for what a phone has and Robolectric lacks: an installed WebView package, whose
 *  version Capacitor's bridge checks when it starts, and USB readers with cards. */
public final class Phone {

    private Phone() {}

    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Plugs in the two readers of the start: an ACS ACR38U (072F:90CC, APDU level, permitted,
     * device id 1002) with a T=0 card, and a Realtek RTS5169 (0BDA:0169, TPDU level, not yet
     * permitted, device id 1003) with a T=1 card.
     */
    public static StandInReader[] plugInReaders() {
        return new StandInReader[] {
            StandInReader.plugIn(2, 0x072F, 0x90CC, "ACR38U PocketMate", StandInReader.FEATURES_SHORT_APDU,
                    withSampleFiles(StandInCard.t0()), true),
            StandInReader.plugIn(3, 0x0BDA, 0x0169, "RTS5169 Card Reader", StandInReader.FEATURES_TPDU,
                    withSampleFiles(StandInCard.t1()), false),
        };
    }

    /** EF 0002: 16 bytes of text; EF 0501: 100 bytes counting from 0. */
    public static StandInCard withSampleFiles(StandInCard card) {
        byte[] counting = new byte[100];
        for (int i = 0; i < counting.length; i++) counting[i] = (byte) i;
        return card.withFile(0x0002, "DALRIBEX-CARD-01".getBytes(StandardCharsets.US_ASCII))
                .withFile(0x0501, counting);
    }
}
