/*
 * Exercises the app under Robolectric: MainActivity is built fresh before each test and its
 * Flutter engine is used to send method calls as the Dart side would. Tests cover the three
 * registered channels, storage of chosen apps, listing installed apps and loading their icons, and
 * the VPN notification's text, icon choice and cancellation.
 */
package com.valtavo.babay;

import static com.valtavo.babay.TestSupport.NOT_IMPLEMENTED;
import static com.valtavo.babay.TestSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.VpnService;
import dev.cydenor.flutter_v2ray_client.notification.NotificationHelper;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private FlutterEngine engine;

    @Before
    public void start() {
        // Setting up the activity runs configureFlutterEngine, so the channels are registered
        // before any test sends a call.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @Test
    public void startRegistersTheThreeChannels() {
        // Each call probes one channel: an empty chosen list, an argument error for an empty
        // package name, and any reply other than notImplemented for networkContext.
        assertEquals(List.of(), call(engine, "nafanya/chosen_apps_prefs", "getChosenAppsList", null));
        assertEquals(new TestSupport.Error("INVALID_ARG", "packageName required"),
                call(engine, "nafanya/installed_apps", "loadAppIcon", Map.of("packageName", "")));
        assertNotEquals(NOT_IMPLEMENTED, call(engine, "nafanya/lan_proxy", "networkContext", null));
    }

    @Test
    public void chosenAppsAreStoredSortedAndClearedByAMissingList() {
        String channel = "nafanya/chosen_apps_prefs";
        // Duplicates collapse and names sort, so org.b, com.a, org.b is stored as com.a, org.b.
        call(engine, channel, "updateChosenAppsList", Map.of("packageNames", List.of("org.b", "com.a", "org.b")));
        assertEquals(List.of("com.a", "org.b"), call(engine, channel, "getChosenAppsList", null));
        // A map with no packageNames key clears the stored list.
        call(engine, channel, "updateChosenAppsList", Map.of());
        assertEquals(List.of(), call(engine, channel, "getChosenAppsList", null));
        assertEquals(NOT_IMPLEMENTED, call(engine, channel, "other", null));
    }

    @Test
    public void installedAppsListsLaunchableAppsByNameAndLoadsIcons() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.installApp(app, "com.whatsapp", "WhatsApp", true);
        TestSupport.installApp(app, "org.example.notes", "notes", true);
        TestSupport.installApp(app, "org.example.service", "service", false);
        String channel = "nafanya/installed_apps";
        // The non-launchable app is absent, and order is by name ignoring case, so "notes" comes
        // before the capitalised name.
        assertEquals(List.of(
                Map.of("packageName", "org.example.notes", "appName", "notes", "isPopular", false),
                Map.of("packageName", "com.whatsapp", "appName", "WhatsApp", "isPopular", true)),
                call(engine, channel, "listNonSystemApps", null));
        byte[] icon = (byte[]) call(engine, channel, "loadAppIcon", Map.of("packageName", "com.whatsapp"));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        // An unknown package gives null rather than an error.
        assertNull(call(engine, channel, "loadAppIcon", Map.of("packageName", "org.unknown")));
    }

    @Test
    public void vpnNotificationStartsChangesTextAndIsCancelled() {
        VpnService vpn = Robolectric.buildService(VpnService.class).create().get();
        // An icon id of 0 makes the helper resolve the app's own notification drawable.
        NotificationHelper helper = new NotificationHelper(vpn, NotificationHelper.resolveVpnNotificationIcon(vpn, 0));
        helper.startForegroundWithNotification(vpn);
        Notification started = shadowOf(vpn).getLastForegroundNotification();
        assertEquals("VPN connection", started.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Disconnected", started.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, started.getSmallIcon().getResId());

        NotificationManager manager = vpn.getSystemService(NotificationManager.class);
        helper.setNotificationTextByName("vpn_state_connected");
        // An unknown state name leaves the text from the last known one, so notification 1 still
        // says Connected.
        helper.setNotificationTextByName("no_such_state");
        assertEquals("Connected", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling both leaves the foreground state and removes notification 1.
        helper.cancelNotification(vpn);
        assertTrue(shadowOf(vpn).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void notificationIconIsTheGivenOneElseTheAppsElseTheSystems() {
        Context app = RuntimeEnvironment.getApplication();
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.other";
            }
        };
        // A non-zero id is used as given; with 0, the app's ic_notification is used, and for a
        // context naming another package the system info icon is used instead.
        assertEquals(42, NotificationHelper.resolveVpnNotificationIcon(app, 42));
        assertEquals(R.drawable.ic_notification, NotificationHelper.resolveVpnNotificationIcon(app, 0));
        assertEquals(android.R.drawable.ic_dialog_info, NotificationHelper.resolveVpnNotificationIcon(other, 0));
    }
}
