/*
 * Answers Dart requests to list launchable installed apps and to fetch one app's icon as PNG
 * bytes. Both requests do their PackageManager work on one shared background thread and post the
 * reply back to the main looper, because channel results must be delivered there. Listing walks
 * all installed packages, keeps those with a launch intent other than this app itself, and marks
 * each as popular or not from a fixed package list. Icon loading converts any drawable to a bitmap
 * before compressing it.
 */
package com.valtavo.babay.installedapps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.Executors

/** [MethodChannel] bridge for listing installed apps and loading their icons as PNG bytes. */
class InstalledAppsMethodChannelHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "listNonSystemApps" -> {
                // Scanning packages and loading labels can be slow, so this runs on the worker
                // rather than the platform thread; the reply goes back on the platform thread.
                worker.execute {
                    try {
                        val apps = buildAppList()
                        Handler(Looper.getMainLooper()).post { result.success(apps) }
                    } catch (e: Exception) {
                        Log.e(TAG, "listNonSystemApps failed", e)
                        Handler(Looper.getMainLooper()).post { result.error("LIST_FAILED", e.message, null) }
                    }
                }
            }
            "loadAppIcon" -> {
                val pkg = call.argument<String>("packageName")
                // The argument is checked on the calling thread, so a bad request gets an
                // immediate error without queuing work.
                if (pkg.isNullOrEmpty()) {
                    result.error("INVALID_ARG", "packageName required", null)
                    return
                }
                worker.execute {
                    try {
                        val pm = context.packageManager
                        val info = pm.getApplicationInfo(pkg, 0)
                        val bytes = loadIconBytes(pm, info)
                        Handler(Looper.getMainLooper()).post { result.success(bytes) }
                    } catch (_: Exception) {
                        Handler(Looper.getMainLooper()).post { result.success(null) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Each entry is a map with "packageName", "appName" and "isPopular", which is the shape Dart
     * receives.
     */
    private fun buildAppList(): List<Map<String, Any?>> {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val packages = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        val apps = mutableListOf<Map<String, Any?>>()
        for (pi in packages) {
            // Packages without application info are skipped, because the label cannot be loaded
            // without it.
            val appInfo = pi.applicationInfo ?: continue
            // Only apps that have a launcher entry are kept; this is the filter that drops most
            // background and system components.
            if (pm.getLaunchIntentForPackage(pi.packageName) == null) continue
            if (pi.packageName == SELF_PACKAGE) continue
            val appName = appInfo.loadLabel(pm).toString()
            apps.add(
                mapOf(
                    "packageName" to pi.packageName,
                    "appName" to appName,
                    "isPopular" to popularPackages.contains(pi.packageName),
                ),
            )
        }
        // Sorting is case-insensitive and locale-independent, so "Chrome" comes before "zoom" even
        // though a plain string comparison would also work here only by accident of case.
        apps.sortBy { (it["appName"] as String).lowercase(Locale.ROOT) }
        return apps
    }

    private fun loadIconBytes(pm: PackageManager, appInfo: ApplicationInfo): ByteArray? {
        return try {
            val drawable = appInfo.loadIcon(pm) ?: return null
            val bitmap = drawableToBitmap(drawable)
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
            stream.toByteArray()
        } catch (_: Exception) {
            null
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // An existing bitmap is returned as is, which avoids drawing a copy.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Drawables with no intrinsic size report -1, and createBitmap throws on a zero or
        // negative dimension, so these fall back to 1; such an icon comes out as a 1x1 image.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Without bounds the drawable would draw nothing, so it is stretched to fill the whole
        // canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    companion object {
        const val CHANNEL = "nafanya/installed_apps"
        private const val TAG = "NafanyaInstalledApps"
        private const val SELF_PACKAGE = "com.valtavo.babay"
        /**
         * A single thread shared by every handler instance runs list and icon requests one at a
         * time, in the order they arrive.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * Only these exact package names count as popular; any other app gets isPopular false.
         */
        private val popularPackages = listOf(
            "com.google.android.youtube",
            "com.instagram.android",
            "com.discord",
            "com.android.chrome",
            "com.whatsapp",
            "org.telegram.messenger",
            "com.facebook.katana",
            "com.twitter.android",
            "com.opera.gx",
            "com.opera.browser",
            "com.yandex.browser",
            "com.viber.voip",
            "org.thoughtcrime.securesms",
            "com.linkedin.android",
            "com.zhiliaoapp.musically",
            "com.ss.android.ugc.trill",
            "com.snapchat.android",
            "us.zoom.videomeetings",
        )

        fun register(flutterEngine: FlutterEngine, context: Context) {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(InstalledAppsMethodChannelHandler(context.applicationContext))
        }
    }
}
