/*
 * Drives AppListPlugin through a MethodChannel named app_list and checks that its listing and icon
 * replies match the Kotlin installed-apps handler reached through MainActivity's engine. Apps are
 * installed into the shadow package manager before each call.
 */
package app.plugin;

import static com.valtavo.babay.TestSupport.NOT_IMPLEMENTED;
import static com.valtavo.babay.TestSupport.await;
import static com.valtavo.babay.TestSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.valtavo.babay.MainActivity;
import com.valtavo.babay.TestSupport;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();

    {
        // The instance initializer runs for each test instance, so every test gets a fresh
        // messenger with the plugin attached.
        new MethodChannel(messenger, "app_list").setMethodCallHandler(new AppListPlugin(app));
    }

    private Object send(String method, Object arguments) {
        // Blocks until the plugin replies and gives the value, a TestSupport.Error or
        // NOT_IMPLEMENTED.
        return await(reply -> messenger.send("app_list", new MethodCall(method, arguments), reply));
    }

    @Test
    public void listsLaunchableAppsInTheKotlinHandlersOrder() {
        TestSupport.installApp(app, "org.telegram.messenger", "Telegram", true);
        TestSupport.installApp(app, "org.example.notes", "notes", true);
        TestSupport.installApp(app, "org.example.service", "service", false);
        // The non-launchable app is left out, and names compare lowercased, so "notes" sorts
        // before the capitalised name starting with T.
        Object list = send("listNonSystemApps", null);
        assertEquals(List.of(
                Map.of("packageName", "org.example.notes", "appName", "notes", "isPopular", false),
                Map.of("packageName", "org.telegram.messenger", "appName", "Telegram", "isPopular", true)), list);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same installs must give an equal list on the activity's installed-apps channel.
        assertEquals(call(activity.getFlutterEngine(), "nafanya/installed_apps", "listNonSystemApps", null), list);
    }

    @Test
    public void loadsIconsAndRejectsAnEmptyName() {
        TestSupport.installApp(app, "org.example.notes", "notes", true);
        byte[] icon = (byte[]) send("loadAppIcon", Map.of("packageName", "org.example.notes"));
        // 0x89 followed by PNG is the start of the PNG signature, so the icon comes back
        // PNG-encoded.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        // An unknown package gives a null success, while an empty name is an INVALID_ARG error.
        assertNull(send("loadAppIcon", Map.of("packageName", "org.unknown")));
        assertEquals(new TestSupport.Error("INVALID_ARG", "packageName required"), send("loadAppIcon", Map.of("packageName", "")));
        assertEquals(NOT_IMPLEMENTED, send("other", null));
    }
}
