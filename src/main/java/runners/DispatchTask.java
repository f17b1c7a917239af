package runners;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.plugin.AppListPlugin;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.List;

/**
 * Runs a job chosen by kind, as BackgroundTask does. Kind 2, the one used, answers the result on the
 * platform thread with the plugin's installed apps, or LIST_FAILED as the Kotlin installed-apps handler does.
 */
public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object source;
    public final Object argument;

    public DispatchTask(int kind, Object source, Object argument) {
        this.kind = kind;
        this.source = source;
        this.argument = argument;
    }

    @Override
    public final void run() {
        Result result = (Result) this.source;
        AppListPlugin plugin = (AppListPlugin) this.argument;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            List apps = plugin.getInstalledApps();
            mainHandler.post(() -> result.success(apps));
        } catch (Exception e) {
            Log.e("AppListPlugin", "listNonSystemApps failed", e);
            mainHandler.post(() -> result.error("LIST_FAILED", e.getMessage(), null));
        }
    }
}
