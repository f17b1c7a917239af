/*
 * Runs a socket-based HTTP proxy as an Android service: an "action_start" intent opens the
 * listening socket, an "action_stop" intent closes it and stops the service, and a bound caller
 * asks LocalBinder whether the port is open. One accept thread takes connections and gives each
 * its own thread. serve reads the request head, answers 400 or 502 itself on a bad head or an
 * unreachable host, and otherwise opens an upstream socket. For CONNECT it confirms with 200 and
 * then relays raw bytes; for other methods it rewrites the request line to origin form first. Each
 * direction is copied by pipe, upstream-to-client on its own thread.
 */
package com.valtavo.babay.shareservice

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * The LAN proxy on [ProxyMethodChannelHandler.PORT]: plain HTTP requests in absolute form, and
 * HTTPS through CONNECT.
 */
class HttpProxyService : Service() {

    companion object {
        private const val TAG = "NafanyaProxyService"
    }

    inner class LocalBinder : Binder() {
        /**
         * True only while a listening socket is held and not yet closed; a null server gives
         * false.
         */
        fun isProxyPortOpen(): Boolean = server?.isClosed == false
    }

    private val binder = LocalBinder()

    @Volatile
    private var server: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start is ignored while a socket is held, and a stop with no socket still
        // stops the service.
        when (intent?.action) {
            "action_start" -> if (server == null) listen()
            "action_stop" -> {
                server?.close()
                server = null
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun listen() {
        val socket = try {
            // Bound on all interfaces, so devices on the LAN reach it.
            ServerSocket(ProxyMethodChannelHandler.PORT)
        } catch (e: IOException) {
            Log.e(TAG, "listen failed", e)
            return
        }
        // Stored before the accept thread starts, so a stop arriving in between can still close
        // this socket.
        server = socket
        thread {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: IOException) {
                    // Closing the server socket on stop makes accept throw, which ends this loop.
                    break
                }
                thread {
                    // A client that goes away mid-request ends only its own thread.
                    try {
                        client.use { serve(it) }
                    } catch (_: IOException) {
                    }
                }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream().buffered()
        val head = readHead(input) ?: return answer(client, "400 Bad Request")
        val request = head.substringBefore("\r\n").split(" ")
        val connect = request[0] == "CONNECT"
        // CONNECT names host:port; other requests give an absolute URI.
        val uri = runCatching { URI(if (connect) "//${request[1]}" else request[1]) }.getOrNull()
        if (request.size != 3 || uri?.host == null) return answer(client, "400 Bad Request")
        val upstream = try {
            // Without an explicit port both forms connect to 80; for example "CONNECT example.org"
            // gives port -1 and so 80.
            Socket(uri.host, if (uri.port > 0) uri.port else 80)
        } catch (_: Exception) {
            return answer(client, "502 Bad Gateway")
        }
        upstream.use {
            if (connect) {
                answer(client, "200 Connection established")
            } else {
                val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val rest = head.substringAfter("\r\n")
                upstream.getOutputStream().write("${request[0]} $path ${request[2]}\r\n$rest".toByteArray(Charsets.ISO_8859_1))
            }
            val back = thread { pipe(upstream.getInputStream(), client) }
            // The same buffered stream is reused so bytes read past the head are still relayed;
            // join keeps upstream open until the other direction ends.
            pipe(input, upstream)
            back.join()
        }
    }

    /** The request head up to its blank line, or null where the client closes first. */
    private fun readHead(input: InputStream): String? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            // One byte per char, matching the ISO-8859-1 encoding used when the head is sent on.
            head.append(b.toChar())
        }
        return head.toString()
    }

    private fun answer(client: Socket, status: String) {
        client.getOutputStream().write("HTTP/1.1 $status\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
    }

    /** Copies until the source ends, then ends the output to [to]. */
    private fun pipe(from: InputStream, to: Socket) {
        try {
            from.copyTo(to.getOutputStream())
            // Half-closing lets the peer see end of stream while the opposite direction keeps
            // flowing.
            to.shutdownOutput()
        } catch (_: IOException) {
        }
    }
}
