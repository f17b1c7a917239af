/*
 * Runs the app under Robolectric as a manual start command: it sends a fixed sequence of calls on
 * each of the three channels and prints every reply. It then starts the LAN proxy and keeps it
 * listening on port 3128 for the number of seconds in the seconds system property. Finally it
 * stops the proxy and prints the status once more.
 */
package com.valtavo.babay;

import io.flutter.embedding.engine.FlutterEngine;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): MainActivity under Robolectric, and the Dart side's part sending a
 * few calls on each channel and printing the replies. The proxy stays up for -Dseconds (10).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private FlutterEngine engine;

    private Object send(String channel, String method, Object arguments) {
        Object reply = TestSupport.call(engine, channel, method, arguments);
        System.out.println(channel + " " + method + " -> "
                + (reply instanceof byte[] ? ((byte[]) reply).length + " bytes of PNG" : reply));
        return reply;
    }

    @Test
    public void start() throws InterruptedException {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        TestSupport.ProxyHost host = new TestSupport.ProxyHost(RuntimeEnvironment.getApplication());
        send("nafanya/chosen_apps_prefs", "updateChosenAppsList", Map.of("packageNames", List.of("org.telegram.messenger", "com.whatsapp")));
        send("nafanya/chosen_apps_prefs", "getChosenAppsList", null);
        send("nafanya/installed_apps", "listNonSystemApps", null);
        send("nafanya/installed_apps", "loadAppIcon", Map.of("packageName", "com.valtavo.babay"));
        send("nafanya/lan_proxy", "networkContext", null);
        send("nafanya/lan_proxy", "start", null);
        // The proxy only listens once the queued start intent is delivered, so status is asked
        // after this.
        host.deliverStartedIntents();
        send("nafanya/lan_proxy", "status", null);
        // Integer.getInteger reads the system property set with -Dseconds and falls back to 10.
        int seconds = Integer.getInteger("seconds", 10);
        System.out.println("proxy on port 3128 for " + seconds + " s");
        Thread.sleep(seconds * 1000L);
        send("nafanya/lan_proxy", "stop", null);
        // Delivering the stop intent closes the listening socket before the final status is
        // printed.
        host.deliverStartedIntents();
        send("nafanya/lan_proxy", "status", null);
    }
}
