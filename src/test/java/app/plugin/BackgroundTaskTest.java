/*
 * Checks each kind BackgroundTask dispatches on, building the task as (source, argument, callback,
 * kind) and, except for kind 3, running it to completion on a separate thread before asserting.
 * Kind 1 loads emoji font metadata, kind 2 records non-fatal crash events, kind 3 answers a tunnel
 * status call, kind 4 builds a Firebase initialize response, kinds 5 and 6 read and set the
 * Crashlytics collection flag, and kind 9 covers kinds 7 and above storing config signals. Results
 * come back through a CompletableFuture, a TaskCompletionSource, a MethodChannel reply or the
 * objects' own state.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.valtavo.babay.TestSupport;
import config.ConfigClient;
import crashlytics.CrashController;
import crashlytics.CrashHandler;
import crashlytics.CrashReporter;
import crashlyticsapi.CrashlyticsClient;
import crashlyticsplugin.CrashlyticsPlugin;
import crashreport.ReportingCoordinator;
import emoji.EmojiLoader;
import emojicore.MetadataLoaderCallback;
import firebase.FirebaseApp;
import firebasecore.InitializeResponse;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.crashlytics.FlutterError;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tunnelstate.TunnelHandle;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    private static void runOnWorker(int kind, Object source, Object argument, Object callback) throws InterruptedException {
        // The kind goes last in the constructor; joining the thread makes every effect of run
        // visible to the asserts that follow.
        Thread worker = new Thread(new BackgroundTask(source, argument, callback, kind));
        worker.start();
        worker.join();
    }

    private static Object outcome(TaskCompletionSource<?> completion) {
        Task<?> task = completion.getTask();
        return task.isSuccessful() ? task.getResult() : task.getException();
    }

    @After
    public void clearCollectionFlag() {
        // The flag lives on the client singleton, so it is set back to null after each test to
        // keep kinds 5 and 6 from leaking into other tests.
        CrashlyticsClient.getInstance().setCollectionEnabled(null);
    }

    /** A controller that completes report with what it is told: the font provider or the error. */
    private static MetadataLoaderCallback reportingTo(CompletableFuture<Object> report) {
        return new MetadataLoaderCallback() {
            public void onLoaded(ProviderInfo fontProvider) { report.complete(fontProvider); }
            public void onFailed(Throwable throwable) { report.complete(throwable); }
        };
    }

    @Test
    public void kind1LoadsTheEmojiFontMetadataOrFails() throws Exception {
        EmojiLoader loader = new EmojiLoader(RuntimeEnvironment.getApplication());
        CompletableFuture<Object> failed = new CompletableFuture<>();
        // Core size 0 with a one-second keep-alive lets idle threads end, but the pool itself only
        // shuts down if the task does it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        runOnWorker(1, loader, reportingTo(failed), executor);
        // No font provider is installed yet, so the load reports a RuntimeException.
        assertTrue(failed.get(5, TimeUnit.SECONDS) instanceof RuntimeException);
        assertTrue(executor.isShutdown());

        ComponentName fonts = new ComponentName("com.example.fonts", "com.example.fonts.Provider");
        // The returned info is changed, then written back with addOrUpdateProvider, so the package
        // manager holds the system flag before the emoji font filter is added.
        ProviderInfo provider = shadowOf(loader.context.getPackageManager()).addProviderIfNotPresent(fonts);
        provider.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(loader.context.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(loader.context.getPackageManager()).addIntentFilterForProvider(fonts, new IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"));
        CompletableFuture<Object> loaded = new CompletableFuture<>();
        ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        runOnWorker(1, loader, reportingTo(loaded), loadExecutor);
        assertEquals("com.example.fonts", ((ProviderInfo) loaded.get(5, TimeUnit.SECONDS)).packageName);
        // awaitTermination can only return true after shutdown, so this checks that kind 1 shuts
        // its executor down on success as well.
        assertTrue(loadExecutor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void kind2PersistsANonFatalEventOnlyInAnOpenSessionAndNotWhileHandlingACrash() throws Exception {
        CrashController controller = new CrashController();
        ReportingCoordinator coordinator = controller.reportingCoordinator;
        FlutterError error = new FlutterError("from dart");
        Map<String, String> keys = Map.of("screen", "home");
        runOnWorker(2, new CrashReporter(controller), error, keys);
        // No session id is set yet, so nothing is recorded.
        assertTrue(coordinator.events.isEmpty());

        controller.currentSessionId = "session-1";
        // Taken in whole seconds like the event timestamp, so the range check below allows for the
        // clock ticking during the run.
        long before = System.currentTimeMillis() / 1000;
        runOnWorker(2, new CrashReporter(controller), error, keys);
        ReportingCoordinator.Event event = coordinator.events.get(0);
        assertSame(error, event.exception());
        assertEquals("error", event.type());
        assertFalse(event.fatal());
        assertEquals("session-1", event.metadata().sessionId);
        assertTrue(event.metadata().timestamp >= before && event.metadata().timestamp <= System.currentTimeMillis() / 1000);
        // The custom keys map is kept by reference.
        assertSame(keys, event.metadata().customKeys);

        controller.crashHandler = new CrashHandler();
        // While the crash handler reports it is handling an exception, the event is dropped and
        // the count stays at one.
        controller.crashHandler.isHandlingException.set(true);
        runOnWorker(2, new CrashReporter(controller), error, keys);
        assertEquals(1, coordinator.events.size());
    }

    @Test
    public void kind3AnswersTheTunnelStatus() throws Exception {
        // A new handle starts disconnected, which the status call reports as
        // vpn_state_disconnected.
        TunnelHandle handle = new TunnelHandle();
        // It answers the Dart side, so it runs on the platform thread.
        assertEquals("vpn_state_disconnected", TestSupport.await(reply -> new BackgroundTask(
                new MethodCall("status", null), reply, handle, 3).run()));
        assertEquals(TestSupport.NOT_IMPLEMENTED, TestSupport.await(reply -> new BackgroundTask(
                new MethodCall("connect", null), reply, handle, 3).run()));
    }

    @Test
    public void kind4BuildsTheInitializeResponseAndFailsForADeletedApp() throws Exception {
        FirebaseApp app = new FirebaseApp("secondary", Map.of("apiKey", "key-1"), true);
        // These constants are expected back unchanged as the response's pluginConstants.
        FlutterFirebasePluginRegistry.pluginConstants.put("plugins.flutter.io/firebase_crashlytics", Map.of("isCrashlyticsCollectionEnabled", true));
        TaskCompletionSource<Object> completion = new TaskCompletionSource<>();
        // Kind 4 takes no source; the app is the argument and the completion source is the
        // callback.
        runOnWorker(4, null, app, completion);
        InitializeResponse response = (InitializeResponse) outcome(completion);
        assertEquals("secondary", response.name);
        assertEquals(Map.of("apiKey", "key-1"), response.options.values);
        assertEquals(true, response.isAutomaticDataCollectionEnabled);
        assertEquals(FlutterFirebasePluginRegistry.pluginConstants, response.pluginConstants);

        // Once deleted, the app makes the task fail with IllegalStateException instead of
        // completing.
        app.delete();
        TaskCompletionSource<Object> deleted = new TaskCompletionSource<>();
        runOnWorker(4, null, app, deleted);
        assertTrue(outcome(deleted) instanceof IllegalStateException);
    }

    @Test
    public void kinds5And6ReportAndSetTheCollectionFlag() throws Exception {
        FirebaseApp defaultApp = new FirebaseApp("[DEFAULT]", Map.of(), false);
        TaskCompletionSource<Object> report = new TaskCompletionSource<>();
        // The default app, built with false, reports the flag as false; an app with any other name
        // gets an empty map.
        runOnWorker(5, new CrashlyticsPlugin(), report, defaultApp);
        assertEquals(Map.of("isCrashlyticsCollectionEnabled", false), outcome(report));
        TaskCompletionSource<Object> other = new TaskCompletionSource<>();
        runOnWorker(5, new CrashlyticsPlugin(), other, new FirebaseApp("other", Map.of(), true));
        assertEquals(Map.of(), outcome(other));

        TaskCompletionSource<Object> set = new TaskCompletionSource<>();
        // Setting replies with the new value; a map without an enabled key makes the task fail
        // with NullPointerException.
        runOnWorker(6, new CrashlyticsPlugin(), Map.of("enabled", true), set);
        assertEquals(Map.of("isCrashlyticsCollectionEnabled", true), outcome(set));
        TaskCompletionSource<Object> missing = new TaskCompletionSource<>();
        runOnWorker(6, new CrashlyticsPlugin(), Map.of(), missing);
        assertTrue(outcome(missing) instanceof NullPointerException);
    }

    @Test
    public void kind7AndAboveStoreSignalsAsStrings() throws Exception {
        // Strings and numbers are kept as their text (5.0 stays "5.0"), a null value stays null,
        // and the boolean and list entries are absent from the stored map.
        Map<String, Object> signals = new HashMap<>();
        signals.put("text", "a");
        signals.put("int", 5);
        signals.put("long", 6L);
        signals.put("double", 5.0);
        signals.put("none", null);
        signals.put("flag", true);
        signals.put("list", List.of(1));
        // Runnable::run runs any work handed to it at once, on the calling thread.
        ConfigClient client = new ConfigClient(Runnable::run);
        TaskCompletionSource<Object> completion = new TaskCompletionSource<>();
        runOnWorker(9, signals, client, completion);
        assertTrue(completion.getTask().isSuccessful());
        // Kinds 7 and above complete successfully with a null result.
        assertNull(completion.getTask().getResult());
        Map<String, String> expected = new HashMap<>(Map.of("text", "a", "int", "5", "long", "6", "double", "5.0"));
        expected.put("none", null);
        assertEquals(expected, client.signals.values);
    }
}
