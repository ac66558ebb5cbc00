/*
 * Robolectric tests for the NettyApp object that Proconnect exposes to page scripts as "Netty",
 * run against a local TLS WebSocket echo server. The server and a client TLS context trusting its
 * certificate are set up once per class. The JVM default SSLContext is replaced for the whole
 * class and restored afterwards. Each test launches a fresh activity and takes its bridge. After
 * each test the bridge is closed and the test waits until the server holds no clients, so client
 * counts start empty. Network work runs on other threads, so the tests poll with await and sleeps
 * instead of idling the main looper.
 */
package com.garrinor.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import io.netty.channel.Channel;

import com.garrinor.connect.Proconnect;
import com.garrinor.connect.R;
import com.garrinor.connect.Start;
import com.garrinor.stubs.EchoServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class NettyAppTest {

    /**
     * These follow the browser WebSocket readyState numbering, in which 2 means closing; no test
     * checks that value.
     */
    private static final int CONNECTING = 0, OPEN = 1, CLOSED = 3;
    private static EchoServer server;
    private static SSLContext defaultContext;
    private NettyApp netty;
    private String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EchoServer();
        defaultContext = SSLContext.getDefault();
        // The old default is saved first so stopServer can restore it for later test classes.
        SSLContext.setDefault(server.clientContext());
    }

    @AfterClass
    public static void stopServer() {
        SSLContext.setDefault(defaultContext);
        server.stop();
    }

    @Before
    public void startApp() throws Exception {
        Proconnect app = (Proconnect) Start.launch().setup().get();
        // The bridge is looked up by the name the app registered on the main web view.
        netty = (NettyApp) shadowOf((WebView) app.findViewById(R.id.webview_main))
                .getJavascriptInterface("Netty");
        // The path "/" matches the path the echo server performs the WebSocket handshake on; the
        // port is the one picked at bind time.
        url = "wss://localhost:" + server.port() + "/";
    }

    @After
    public void closeApp() throws InterruptedException {
        netty.close();
        // Later tests count server clients, so the server must have seen this channel close before
        // the next test begins.
        await(() -> server.clients.isEmpty(), 5000);
    }

    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline uses wall-clock time, polling every 20 ms and failing with "timed out".
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String awaitFrame() throws InterruptedException {
        String[] frame = new String[1];
        // Assigning inside the condition keeps the frame that ended the wait, since receive gives
        // null while nothing is buffered.
        await(() -> (frame[0] = netty.receive()) != null, 5000);
        return frame[0];
    }

    private void connect() throws InterruptedException {
        netty.connect(url);
        // Open is awaited for up to 10 s because the TLS and WebSocket handshakes finish on other
        // threads.
        await(() -> netty.getReadyState() == OPEN, 10000);
    }

    @Test
    public void sendsAndReceivesOverTls() throws Exception {
        assertTrue(netty.isSupported());
        // Before any connect the state reads CONNECTING, not CLOSED.
        assertEquals(CONNECTING, netty.getReadyState());
        connect();
        netty.send("hello");
        assertEquals("hello", awaitFrame());
        // Each frame is handed out once.
        assertNull(netty.receive());
        netty.close();
        await(() -> netty.getReadyState() == CLOSED, 5000);
    }

    @Test
    public void bufferKeepsTheOldest250Frames() throws Exception {
        connect();
        for (int i = 0; i < 260; i++) {
            netty.send("frame " + i);
        }
        // Time for the server to send all 260 back; the app keeps the first 250.
        Thread.sleep(2000);
        // Frames come out in send order, "frame 0" through "frame 249", then null: frames 250 to
        // 259 were dropped, not the oldest ones.
        for (int i = 0; i < 250; i++) {
            assertEquals("frame " + i, netty.receive());
        }
        assertNull(netty.receive());
    }

    @Test
    public void closeDropsUnreadFrames() throws Exception {
        connect();
        netty.send("unread");
        // The pause lets the echo arrive first, so the null after close shows the buffer was
        // cleared rather than the frame never coming.
        Thread.sleep(500);
        netty.close();
        await(() -> netty.getReadyState() == CLOSED, 5000);
        assertNull(netty.receive());
    }

    @Test
    public void readTimeoutClosesAndKeepsUnreadFrames() throws Exception {
        connect();
        netty.send("unread");
        // No close call here: the server stays silent after the echo, so the connection has to end
        // by the app's read timeout, allowed up to 20 s. Unlike an explicit close, this keeps the
        // unread frame.
        await(() -> netty.getReadyState() == CLOSED, 20000);
        assertEquals("unread", netty.receive());
    }

    @Test
    public void failedConnectIsClosed() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that was just free, so the connect is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        netty.connect("wss://localhost:" + port + "/");
        // Checked right away with no waiting, so a refused connect must already read CLOSED when
        // connect returns.
        assertEquals(CLOSED, netty.getReadyState());
    }

    @Test
    public void connectWhileOpenReplacesTheChannel() throws Exception {
        connect();
        await(() -> server.clients.size() == 1, 5000);
        Channel first = server.clients.iterator().next();
        netty.connect(url);
        // A second connect while open must close the old channel on the server and end with
        // exactly one client, open again.
        await(() -> !first.isOpen() && server.clients.size() == 1 && netty.getReadyState() == OPEN, 10000);
        netty.send("again");
        // The echo proves the replacement channel carries frames.
        assertEquals("again", awaitFrame());
    }
}
