package com.valtavo.babay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.valtavo.babay.shareservice.HttpProxyService;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The Dart side's part and the Android host's, for the tests and the start command. */
public final class TestSupport {
    public record Error(String code, String message) {}

    public static final String NOT_IMPLEMENTED = "notImplemented";

    /** Sends a call on the engine's channel as the Dart side does and returns the reply. */
    public static Object call(FlutterEngine engine, String channel, String method, Object arguments) {
        return await(reply -> engine.getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), reply));
    }

    /** The reply that send gives: a value, an Error or NOT_IMPLEMENTED; the main looper runs meanwhile. */
    public static Object await(Consumer<MethodChannel.Result> send) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        send.accept(new MethodChannel.Result() {
            public void success(Object result) { answer.complete(result); }
            public void error(String code, String message, Object details) { answer.complete(new Error(code, message)); }
            public void notImplemented() { answer.complete(NOT_IMPLEMENTED); }
        });
        long end = System.currentTimeMillis() + 10_000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return answer.getNow("no reply");
    }

    /** Installs a package with the given label, with a launcher activity where launchable. */
    public static void installApp(Application app, String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The Android host of HttpProxyService: one instance that gets each intent the app starts it with. */
    public static final class ProxyHost {
        private final Application app;
        private ServiceController<HttpProxyService> service;

        public ProxyHost(Application app) {
            this.app = app;
        }

        public void deliverStartedIntents() {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(HttpProxyService.class, intent).create();
                    shadowOf(app).setComponentNameAndServiceForBindService(
                            intent.getComponent(), service.get().onBind(intent));
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }
}
