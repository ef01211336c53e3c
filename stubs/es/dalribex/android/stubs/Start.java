package es.dalribex.android.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import es.dalribex.android.MainActivity;

/**
 * The start: MainActivity under Robolectric (the Android host here) with the real Capacitor
 * bridge and the two stand-in readers of {@link Phone#plugInReaders()}. It plays the page: reads
 * one plugin call a line from standard input, posts it to "androidBridge" and prints Capacitor's
 * reply a line each; the app's log goes to standard error. It ends at the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        Phone.installWebView();
        Phone.plugInReaders();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(page.call(line));
        }
    }
}
