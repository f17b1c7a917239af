/*
 * Registers the chosen-apps, installed-apps and LAN-proxy method-channel handlers on the Flutter
 * engine as the activity configures it, each handler getting this activity, after the superclass
 * has done its own engine setup.
 */
package com.valtavo.babay

import com.valtavo.babay.chosenapps.ChosenAppsPrefsMethodChannelHandler
import com.valtavo.babay.installedapps.InstalledAppsMethodChannelHandler
import com.valtavo.babay.shareservice.ProxyMethodChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ChosenAppsPrefsMethodChannelHandler.register(flutterEngine, this)
        InstalledAppsMethodChannelHandler.register(flutterEngine, this)
        ProxyMethodChannelHandler.register(flutterEngine, this)
    }
}
