/*
 * Bridges Flutter method-channel calls to the local HTTP proxy service. It starts and stops
 * `HttpProxyService` with action intents, reports the device IPv4 address and proxy port, and
 * reports whether Wi-Fi or a hotspot is active. The "status" call blocks on service binding and
 * socket probes, so it runs on a worker thread and posts its reply back to the main looper.
 * Running status comes first from the bound service itself, then falls back to TCP probes of
 * `PORT` on loopback and the device address. The network helpers swallow exceptions and return
 * false, empty or null instead.
 */
package com.valtavo.babay.shareservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProxyMethodChannelHandler(
    private val context: Context
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "NafanyaProxy"
        const val CHANNEL = "nafanya/lan_proxy"
        const val PORT = 3128

        fun register(flutterEngine: FlutterEngine, context: Context) {
            // The handler keeps the application context rather than the caller's context, and
            // binds and starts the service through it.
            val safeContext = context.applicationContext
            val handler = ProxyMethodChannelHandler(safeContext)
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger, CHANNEL
            ).setMethodCallHandler(handler)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "networkContext" -> {
                val wifi = isWifiConnected()
                val hotspotEnabled = isHotspotEnabled()
                val ifaces = enumerateNonLoopbackV4Interfaces()
                // Hotspot is reported if either the reflective check or an interface-name prefix
                // matches. For example, an up interface named "swlan0" with an IPv4 address makes
                // "hotspot" true even when `isWifiApEnabled` returns false.
                val hotspotInterface = ifaces.any { (name, _) ->
                    name.startsWith("ap") ||
                        name.startsWith("swlan") ||
                        name.startsWith("wlan1") ||
                        name.startsWith("rndis")
                }
                result.success(
                    mapOf(
                        "wifi" to wifi,
                        "hotspot" to (hotspotEnabled || hotspotInterface),
                    )
                )
            }
            "start" -> {
                try {
                    val intent = Intent(context, HttpProxyService::class.java).apply {
                        action = "action_start"
                        setPackage(context.packageName)
                    }
                    // The reply is sent right after the start request, without waiting for the
                    // service to begin listening. "host" may be null if no IPv4 address is found.
                    context.startService(intent)
                    result.success(
                        mapOf(
                            "host" to resolveDeviceIp(),
                            "port" to PORT,
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "start failed", e)
                    result.error("START_FAILED", e.message, null)
                }
            }
            "stop" -> {
                try {
                    val intent = Intent(context, HttpProxyService::class.java).apply {
                        action = "action_stop"
                        setPackage(context.packageName)
                    }
                    // Stopping also goes through `startService`; the service tells start from stop
                    // only by the action string.
                    context.startService(intent)
                    result.success(null)
                } catch (e: Exception) {
                    Log.e(TAG, "stop failed", e)
                    result.error("STOP_FAILED", e.message, null)
                }
            }
            "status" -> runOffMain(result) {
                resolveRunningStatus()
            }
            "deviceIp" -> result.success(resolveDeviceIp())
            else -> result.notImplemented()
        }
    }

    private fun runOffMain(
        result: MethodChannel.Result,
        block: () -> Map<String, Any?>,
    ) {
        Thread {
            try {
                val map = block()
                // Flutter expects `Result` replies on the platform thread, so both success and
                // error are posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    result.success(map)
                }
            } catch (e: Exception) {
                Log.e(TAG, "method failed", e)
                Handler(Looper.getMainLooper()).post {
                    result.error("ERROR", e.message, null)
                }
            }
        }.start()
    }

    /**
     * «Запущен» = реально слушает daemon на [PORT], а не любое устройство в LAN с открытым 3128.
     */
    private fun resolveRunningStatus(): Map<String, Any?> {
        // The worst case is 2 s for the bind, then 800 ms for each of the two probes. If the bind
        // succeeds but reports a closed port, the probes still run.
        if (isDaemonProxyListening(timeoutMs = 2_000)) {
            return mapOf(
                "running" to true,
                "host" to resolveDeviceIp(),
                "port" to PORT,
            )
        }

        val hostIp = resolveDeviceIp()
        // Loopback is tried first; the device address is probed only if one was resolved. The host
        // is returned only when a probe succeeds.
        val listeningOnDevice =
            probeTcpPort(PORT, "127.0.0.1") ||
                (hostIp != null && probeTcpPort(PORT, hostIp))

        return mapOf(
            "running" to listeningOnDevice,
            "host" to if (listeningOnDevice) hostIp else null,
            "port" to PORT,
        )
    }

    /** Подключение к службе: true только если [HttpProxyService] слушает 3128. */
    private fun isDaemonProxyListening(timeoutMs: Long): Boolean {
        val intent = Intent(context, HttpProxyService::class.java).apply {
            setPackage(context.packageName)
        }
        val latch = CountDownLatch(1)
        val listening = AtomicBoolean(false)

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                try {
                    // If the binder is not a `LocalBinder`, the cast throws and `listening` stays
                    // false. The `finally` block still releases the latch, so the caller does not
                    // wait out the full timeout.
                    val binder = service as HttpProxyService.LocalBinder
                    listening.set(binder.isProxyPortOpen())
                } catch (e: Exception) {
                    Log.e(TAG, "bind status failed", e)
                } finally {
                    latch.countDown()
                }
            }

            // Releasing the latch here too keeps a lost connection from holding the waiting thread
            // until the timeout.
            override fun onServiceDisconnected(name: ComponentName?) {
                latch.countDown()
            }
        }

        val bound = context.bindService(
            intent,
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // A refused bind means no callback will ever come, so the method returns false at once and
        // the caller falls back to TCP probes.
        if (!bound) return false

        // The await result is ignored. On timeout, `listening` still holds false. Unbinding is
        // posted to the main thread, so it may happen after this method returns.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        Handler(Looper.getMainLooper()).post {
            try {
                context.unbindService(connection)
            } catch (_: Exception) {
            }
        }

        return listening.get()
    }

    private fun probeTcpPort(port: Int, host: String): Boolean {
        return try {
            // Any failure counts as not listening: refused, timed out after 800 ms, or
            // unresolvable host. `use` closes the socket once the connection succeeds.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 800)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns (interface name, IPv4 text) pairs from up, non-loopback interfaces. A null host
     * address becomes an empty string, and an enumeration error yields whatever was collected
     * before it.
     */
    private fun enumerateNonLoopbackV4Interfaces(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return out
            for (iface in Collections.list(interfaces)) {
                if (iface.isLoopback || !iface.isUp) continue
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    if (addr is Inet4Address) {
                        out.add(iface.name to (addr.hostAddress ?: ""))
                    }
                }
            }
        } catch (_: Exception) { }
        return out
    }

    private fun isWifiConnected(): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            // Any network with Wi-Fi transport counts, whether or not it is the default network.
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
            }
        } catch (_: Exception) { }
        return false
    }

    /** Точка доступа / тетеринг. */
    private fun isHotspotEnabled(): Boolean {
        return try {
            val wm = context.applicationContext.getSystemService(
                Context.WIFI_SERVICE,
            ) as? WifiManager ?: return false
            // Calls a non-public `WifiManager` method by reflection. If the method is absent,
            // access is refused or the result is not a Boolean, the answer is false.
            val method = wm.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            method.invoke(wm) as? Boolean ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in system enumeration order. Unlike the
     * interface enumerator, it does not skip interfaces that are down, so with several interfaces
     * the order alone decides which address is reported.
     */
    private fun resolveDeviceIp(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces() ?: return null
            for (intf in Collections.list(en)) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    if (addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) { }
        return null
    }
}
