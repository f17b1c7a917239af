/*
 * Stores the set of chosen app package names in private SharedPreferences and serves it to Dart
 * over a method channel: a read returns the stored names sorted, and an update replaces the whole
 * stored set with the given list.
 */
package com.valtavo.babay.chosenapps

import android.content.Context
import androidx.core.content.edit
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** [MethodChannel] bridge to the SharedPreferences holding the chosen app package names. */
class ChosenAppsPrefsMethodChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    private val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The read side returns an empty list when nothing has been stored yet; sorting gives Dart
        // a stable order, since a string set has none of its own.
        when (call.method) {
            "getChosenAppsList" -> result.success(
                (sharedPrefs.getStringSet(APPS_SET_KEY, emptySet()) ?: emptySet()).toList().sorted(),
            )
            "updateChosenAppsList" -> {
                // A missing or null "packageNames" argument becomes an empty list, so the call
                // clears the stored set rather than failing.
                val packages = call.argument<List<String>>("packageNames") ?: emptyList()
                // Converting to a set drops duplicates, so ["a","b","a"] is stored as {"a","b"};
                // the edit extension applies asynchronously by default.
                sharedPrefs.edit { putStringSet(APPS_SET_KEY, packages.toSet()) }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "nafanya/chosen_apps_prefs"
        private const val PREFS_NAME = "chosen_apps_prefs"
        private const val APPS_SET_KEY = "apps_set_key"

        /**
         * The handler is built on the application context, so it does not keep a reference to the
         * context that was passed in.
         */
        fun register(flutterEngine: FlutterEngine, context: Context) {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(ChosenAppsPrefsMethodChannelHandler(context.applicationContext))
        }
    }
}
