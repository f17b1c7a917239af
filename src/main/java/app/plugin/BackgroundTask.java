/*
 * A single Runnable that runs one of several jobs, chosen by the kind number, and casts its three
 * stored objects to the types that job expects. Callers must pass the objects in the order and
 * types their kind requires, or the cast throws ClassCastException. Kind 0 loads an app icon for a
 * Flutter result, kind 1 starts loading emoji font metadata, kind 2 stores a non-fatal crash
 * event, and kind 3 hands a method call to the tunnel plugin. Kinds 4 to 6 complete a
 * TaskCompletionSource with Firebase app or Crashlytics data, and any other kind forwards custom
 * signals to a config client. Most jobs catch their own failures and report them through their
 * callback object.
 */
package app.plugin;

import firebase.FirebaseApp;

import emojifont.DefaultEmojiConfig;
import emojifont.FontEmojiConfig;
import emojifont.FontMetadataLoader;
import emojifont.LoaderCallback;

import crashlytics.CrashController;
import crashlytics.CrashHandler;
import crashlytics.CrashReporter;

import crashmodel.EventMetadata;

import crashreport.ReportingCoordinator;

import crashlyticsapi.CrashlyticsClient;

import emoji.EmojiLoader;

import emojicore.MetadataLoaderCallback;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import com.valtavo.babay.tunnel.NafanyaTunnelPlugin;

import config.ConfigClient;
import config.ConfigTask;

import datacollection.DataCollectionConfigStorage;

import firebasecore.CorePlugin;
import firebasecore.InitializeResponse;
import firebasecore.OptionsMessage;

import crashlyticsplugin.CrashlyticsPlugin;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.crashlytics.FlutterError;

import signals.CustomSignals;
import signals.SignalsBuilder;

import com.google.android.gms.tasks.Tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

import tunnelstate.TunnelHandle;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run: values 0 to 6 each have their own case, and every other value
     * runs the custom-signals job.
     */
    public final int kind;
    /**
     * What source, argument and callback hold depends on kind; for kind 0 they are the
     * AppListPlugin, the package name and the Flutter Result.
     */
    public final Object source;
    public final Object argument;
    public final Object callback;

    /**
     * The kind comes last; for example, AppListPlugin passes (this, packageName, result, 0) to
     * load an icon.
     */
    public BackgroundTask(Object source, Object argument, Object callback, int kind) {
        this.kind = kind;
        this.source = source;
        this.argument = argument;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppListPlugin plugin = (AppListPlugin) this.source;
                String packageName = (String) this.argument;
                Result result = (Result) this.callback;
                // The answer is sent on the platform thread, as the engine requires.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                try {
                    PackageManager pm = plugin.context.getPackageManager();
                    // getApplicationInfo throws for an unknown package. The outer catch then
                    // answers null, which is the same answer as an icon that cannot be loaded, so
                    // Dart gets null rather than an error.
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    byte[] iconBytes = null;
                    // The inner try keeps an icon failure from counting as a lookup failure:
                    // iconBytes simply stays null.
                    try {
                        Drawable icon = appInfo.loadIcon(pm);
                        if (icon != null) {
                            Bitmap bitmap = AppListPlugin.drawableToBitmap(icon);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 90 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                            iconBytes = baos.toByteArray();
                        }
                    } catch (Exception e) {
                        // icon could not be loaded; null is sent instead
                    }
                    // iconBytes is reassigned above, so the lambda cannot capture it; this final
                    // copy is what gets posted.
                    byte[] reply = iconBytes;
                    mainHandler.post(() -> result.success(reply));
                } catch (Exception e) {
                    mainHandler.post(() -> result.success(null));
                }
                return;
            case 1:
                EmojiLoader emojiLoader = (EmojiLoader) this.source;
                MetadataLoaderCallback controller = (MetadataLoaderCallback) this.argument;
                ThreadPoolExecutor loadExecutor = (ThreadPoolExecutor) this.callback;
                try {
                    // A null config means no font provider is available; throwing sends that case
                    // into the catch, which reports it through the controller.
                    FontEmojiConfig emojiConfig = DefaultEmojiConfig.create(emojiLoader.context);
                    if (emojiConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontMetadataLoader fontLoader = emojiConfig.metadataLoader;
                    // The loader's executor is replaced by loadExecutor while holding the loader's
                    // lock, and this happens before load is started below.
                    synchronized (fontLoader.lock) {
                        fontLoader.executor = loadExecutor;
                    }
                    emojiConfig.metadataLoader.load(new LoaderCallback(controller, loadExecutor));
                    return;
                } catch (Throwable th) {
                    controller.onFailed(th);
                    // On failure nothing will use loadExecutor any more, so it is shut down here;
                    // on success it stays open and is passed to the LoaderCallback.
                    loadExecutor.shutdown();
                    return;
                }
            case 2:
                CrashController controller2 = ((CrashReporter) this.source).controller;
                Thread thread = Thread.currentThread();
                long currentTimeMillis = System.currentTimeMillis();
                CrashHandler crashHandler = controller2.crashHandler;
                // The event is written only when there is no handler, or when the handler is not
                // busy handling an exception; otherwise nothing is stored and nothing is logged.
                if (crashHandler == null || !crashHandler.isHandlingException.get()) {
                    // Integer division drops the milliseconds: 1234567 ms gives 1234 seconds.
                    long seconds = currentTimeMillis / 1000;
                    String sessionId = controller2.getCurrentSessionId();
                    if (sessionId == null) {
                        Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.");
                        return;
                    }
                    // callback holds the map passed as the event metadata, and argument holds the
                    // FlutterError that is persisted below on the current thread.
                    EventMetadata eventMetadata = new EventMetadata(sessionId, seconds, (Map) this.callback);
                    ReportingCoordinator coordinator = controller2.reportingCoordinator;
                    String message = "Persisting non-fatal event for session ".concat(sessionId);
                    if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                        Log.v("FirebaseCrashlytics", message);
                    }
                    coordinator.persistEvent((FlutterError) this.argument, thread, "error", eventMetadata, false);
                    return;
                }
                return;
            case 3:
                NafanyaTunnelPlugin.handleMethodCall((MethodCall) this.source, (Result) this.argument, (TunnelHandle) this.callback);
                return;
            case 4:
                FirebaseApp app = (FirebaseApp) this.argument;
                TaskCompletionSource result2 = (TaskCompletionSource) this.callback;
                try {
                    // checkNotDeleted runs before each read of app state, so a deleted app fails
                    // into the catch and the exception is set on result2.
                    app.checkNotDeleted();
                    String name = app.name;
                    app.checkNotDeleted();
                    OptionsMessage optionsMessage = CorePlugin.optionsToMessage(app.options);
                    app.checkNotDeleted();
                    DataCollectionConfigStorage storage = (DataCollectionConfigStorage) app.dataCollectionConfigStorage.get();
                    boolean enabled;
                    synchronized (storage) {
                        enabled = storage.dataCollectionDefaultEnabled;
                    }
                    // Tasks.await blocks this worker until the registry's task finishes, and it
                    // throws if called on the main thread, so this job must run on a background
                    // executor.
                    Map constants = (Map) Tasks.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app));
                    InitializeResponse response = new InitializeResponse();
                    // The name and pluginConstants checks throw, so the caller receives an
                    // exception instead of a response with null fields.
                    if (name == null) {
                        throw new IllegalStateException("Nonnull field \"name\" is null.");
                    }
                    response.name = name;
                    response.options = optionsMessage;
                    response.isAutomaticDataCollectionEnabled = enabled;
                    if (constants == null) {
                        throw new IllegalStateException("Nonnull field \"pluginConstants\" is null.");
                    }
                    response.pluginConstants = constants;
                    result2.setResult(response);
                    return;
                } catch (Exception e) {
                    result2.setException(e);
                    return;
                }
            case 5:
                CrashlyticsPlugin crashlyticsPlugin = (CrashlyticsPlugin) this.source;
                TaskCompletionSource completion = (TaskCompletionSource) this.argument;
                FirebaseApp firebaseApp = (FirebaseApp) this.callback;
                try {
                    HashMap hashMap = new HashMap();
                    firebaseApp.checkNotDeleted();
                    // Only the app named "[DEFAULT]" gets the collection flag; for any other app
                    // the result is an empty map.
                    if (firebaseApp.name.equals("[DEFAULT]")) {
                        hashMap.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.isCollectionEnabled(crashlyticsPlugin, FirebaseApp.getInstance()));
                    }
                    completion.setResult(hashMap);
                    return;
                } catch (Exception e) {
                    completion.setException(e);
                    return;
                }
            case 6:
                CrashlyticsPlugin crashlyticsPlugin2 = (CrashlyticsPlugin) this.source;
                Map arguments = (Map) this.argument;
                TaskCompletionSource result3 = (TaskCompletionSource) this.callback;
                try {
                    // If "enabled" is absent, requireNonNull throws NullPointerException; if it is
                    // not a Boolean, the cast throws. Both are caught and set on result3.
                    Boolean enabled = (Boolean) Objects.requireNonNull(arguments.get("enabled"));
                    CrashlyticsClient.getInstance().setCollectionEnabled(enabled);
                    HashMap hashMap2 = new HashMap();
                    hashMap2.put("isCrashlyticsCollectionEnabled", CrashlyticsPlugin.isCollectionEnabled(crashlyticsPlugin2, FirebaseApp.getInstance()));
                    result3.setResult(hashMap2);
                    return;
                } catch (Exception e) {
                    result3.setException(e);
                    return;
                }
            default:
                Map arguments2 = (Map) this.source;
                ConfigClient configClient = (ConfigClient) this.argument;
                TaskCompletionSource result4 = (TaskCompletionSource) this.callback;
                try {
                    SignalsBuilder signalsBuilder = new SignalsBuilder();
                    signalsBuilder.values = new HashMap();
                    // Values become strings: Integer 42 gives "42", Double 1.5 gives "1.5", and
                    // null stays null. Values of other types, such as Boolean, are skipped without
                    // error.
                    for (Map.Entry entry : (Set<Map.Entry>) arguments2.entrySet()) {
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            signalsBuilder.values.put(key, (String) value);
                        } else if (value instanceof Long) {
                            signalsBuilder.values.put(key, Long.toString(((Long) value).longValue()));
                        } else if (value instanceof Integer) {
                            signalsBuilder.values.put(key, Long.toString(((Integer) value).longValue()));
                        } else if (value instanceof Double) {
                            signalsBuilder.values.put(key, Double.toString(((Double) value).doubleValue()));
                        } else if (value == null) {
                            signalsBuilder.values.put(key, null);
                        }
                    }
                    CustomSignals signals = new CustomSignals(signalsBuilder);
                    ConfigTask storeSignalsTask = new ConfigTask(1, configClient, signals);
                    // Tasks.call runs the ConfigTask on the client's own executor, and await
                    // blocks until it finishes, so result4 completes only after that task is done;
                    // a failure of that task is caught and set on result4.
                    Tasks.await(Tasks.call(configClient.executor, storeSignalsTask));
                    result4.setResult(null);
                    return;
                } catch (Exception e) {
                    result4.setException(e);
                    return;
                }
        }
    }
}
