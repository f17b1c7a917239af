package runners;

import android.util.Log;

import app.plugin.AppListPlugin;

import channelresult.PluginResult;

/**
 * Runs a job chosen by kind, as BackgroundTask does. Kind 2, the one used, answers the result with
 * the plugin's installed apps, or LIST_FAILED as the Kotlin installed-apps handler does.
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
        PluginResult result = (PluginResult) this.source;
        AppListPlugin plugin = (AppListPlugin) this.argument;
        try {
            result.success(plugin.getInstalledApps());
        } catch (Exception e) {
            Log.e("AppListPlugin", "listNonSystemApps failed", e);
            result.error("LIST_FAILED", e.getMessage(), null);
        }
    }
}
