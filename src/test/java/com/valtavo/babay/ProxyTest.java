/*
 * Tests the LAN proxy through the nafanya/lan_proxy channel with real loopback sockets. Each test
 * starts the proxy on port 3128, and a local server socket named far acts as the upstream host.
 * The channel only queues service intents, so deliverStartedIntents must follow every start or
 * stop before the proxy's state changes. ask and read play the proxy's client, and serveOnce plays
 * the upstream.
 */
package com.valtavo.babay;

import static com.valtavo.babay.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private static final String CHANNEL = "nafanya/lan_proxy";
    private FlutterEngine engine;
    private TestSupport.ProxyHost host;
    private ServerSocket far;

    @Before
    public void startProxy() throws IOException {
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        host = new TestSupport.ProxyHost(RuntimeEnvironment.getApplication());
        // Port 0 picks a free port on the loopback address, with a backlog of 50.
        far = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Map<?, ?> started = (Map<?, ?>) call(engine, CHANNEL, "start", null);
        // The start call only queues an intent; the listening socket opens when the host delivers
        // it.
        host.deliverStartedIntents();
        // The tests connect straight to this reported port.
        assertEquals(3128, started.get("port"));
        // The advertised host is the same address deviceIp returns.
        assertEquals(call(engine, CHANNEL, "deviceIp", null), started.get("host"));
    }

    @After
    public void stopProxy() throws IOException {
        call(engine, CHANNEL, "stop", null);
        // Delivering the stop closes the listening socket, so port 3128 is free for the next
        // test's start.
        host.deliverStartedIntents();
        far.close();
    }

    @Test
    public void channelStartsTheProxyThatRelaysHttpAndStopsIt() throws Exception {
        assertEquals(true, ((Map<?, ?>) call(engine, CHANNEL, "status", null)).get("running"));
        Map<?, ?> network = (Map<?, ?>) call(engine, CHANNEL, "networkContext", null);
        assertTrue(network.get("wifi") instanceof Boolean && network.get("hotspot") instanceof Boolean);
        CompletableFuture<String> seen = serveOnce("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");

        String reply = ask("GET http://127.0.0.1:" + far.getLocalPort() + "/path?q=1 HTTP/1.1\r\nHost: x\r\n\r\n");
        // The absolute URI reaches upstream in origin form, /path?q=1, while the version and the
        // remaining header lines pass through unchanged.
        assertEquals("GET /path?q=1 HTTP/1.1\r\nHost: x\r\n\r\n", seen.get());
        // readAllBytes in ask returns once far closes after replying and the proxy half-closes its
        // output to the client.
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", reply);

        call(engine, CHANNEL, "stop", null);
        host.deliverStartedIntents();
        Map<?, ?> stopped = (Map<?, ?>) call(engine, CHANNEL, "status", null);
        assertEquals(false, stopped.get("running"));
        // After stop, the status reports no host.
        assertEquals(null, stopped.get("host"));
    }

    @Test
    public void connectRelaysBytesBothWays() throws Exception {
        CompletableFuture<String> seen = serveOnce("pong");
        try (Socket client = new Socket("127.0.0.1", 3128)) {
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + far.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
            // 39 is the length of "HTTP/1.1 200 Connection established" plus CRLF and the blank
            // line's CRLF.
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", read(client.getInputStream(), 39));
            // Bytes after CONNECT are relayed raw; ping ends in a blank line only because
            // serveOnce reads up to one.
            client.getOutputStream().write("ping\r\n\r\n".getBytes());
            assertEquals("ping\r\n\r\n", seen.get());
            assertEquals("pong", read(client.getInputStream(), 4));
        }
    }

    @Test
    public void badHeadAndUnreachableHostGetErrorStatuses() throws Exception {
        // An origin-form target has no host, so the proxy answers 400 itself.
        assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", ask("GET /origin-form HTTP/1.1\r\n\r\n"));
        int closedPort = far.getLocalPort();
        // With far closed nothing listens on that port, so the upstream connect fails and the
        // proxy answers 502.
        far.close();
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", ask("GET http://127.0.0.1:" + closedPort + "/ HTTP/1.1\r\n\r\n"));
    }

    /** Answers the far end's first connection with reply once its head has come, and gives that head. */
    private CompletableFuture<String> serveOnce(String reply) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = far.accept()) {
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    // One byte per char, the same way the proxy reads its own heads.
                    head.append((char) socket.getInputStream().read());
                }
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                return head.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Sends request to the proxy and reads its answer until the proxy closes. */
    private static String ask(String request) throws IOException {
        try (Socket client = new Socket("127.0.0.1", 3128)) {
            client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            // The proxy closes the client socket after an error status, which ends readAllBytes.
            return new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static String read(InputStream input, int length) throws IOException {
        // readNBytes blocks until exactly length bytes arrive or the stream ends, so an open
        // tunnel can be read without waiting for a close.
        return new String(input.readNBytes(length), StandardCharsets.ISO_8859_1);
    }
}
