/*
 * Lets JavaScript in an Android WebView use a TLS WebSocket client through its JavascriptInterface
 * methods: page script connects, sends text, polls for received frames and reads a numeric state.
 * Each connect installs a fresh pipeline for the URL and blocks until the TCP connection is made.
 * FrameBufferHandler then puts the text of each frame into a bounded queue and reports handshake
 * completion and read timeouts through the package-private callbacks. The fields channel and
 * readyState are volatile because event-loop threads write them while the JavaScript bridge thread
 * reads them.
 */
package com.garrinor.netty;

import android.util.Log;
import android.webkit.JavascriptInterface;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class NettyApp {

    private static final String TAG = "NettyApp";
    /**
     * Receive queue capacity: once 250 frames are waiting, buffer drops new frames until receive
     * drains some.
     */
    private static final int MAX_BUFFER_SIZE = 250;
    /**
     * Declaration order is the contract, since getReadyState returns the ordinal: CONNECTING=0,
     * OPEN=1, CLOSING=2, CLOSED=3, matching the WebSocket API constants.
     */
    private enum ReadyState {
        CONNECTING, OPEN, CLOSING, CLOSED
    };

    /**
     * ArrayBlockingQueue is thread-safe, so the event loop can fill it while the JavaScript thread
     * drains it.
     */
    private final Queue<String> buffer = new ArrayBlockingQueue<>(MAX_BUFFER_SIZE);
    private final Bootstrap bootstrap;
    private final CloseListener closeListener = new CloseListener();
    private volatile Channel channel;
    private volatile ReadyState readyState = ReadyState.CONNECTING;

    public NettyApp() {
        this.bootstrap = new Bootstrap();
        // One event loop group is created here and reused by every later connect.
        this.bootstrap.group(new NioEventLoopGroup());

        this.bootstrap.channel(NioSocketChannel.class);
        this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
    }

    void onHandshakeComplete() {
        this.readyState = ReadyState.OPEN;
        Log.i(TAG, "WebSocket handshake complete and channel open");
    }

    void onReadTimeout() {
        this.readyState = ReadyState.CLOSED;
        Log.w(TAG, "Channel read timeout");
    }

    void buffer(String msg) {
        // offer returns false instead of blocking when the queue is full, so the event loop never
        // waits on a slow reader and the newest frame is the one lost.
        if (!this.buffer.offer(msg)) {
            Log.w(TAG, "Dropped frame because buffer is flooding.");
        }
    }

    @JavascriptInterface
    public boolean isSupported() {
        return true;
    }

    /**
     * Gets the current connection state. Compatible to the WebSocket API
     * constants CONNECTING, OPEN, CLOSING and CLOSED.
     *
     * @return the ready state
     */
    @JavascriptInterface
    public int getReadyState() {
        return this.readyState.ordinal();
    }

    /**
     * Gets the next frame from the receive buffer. Returns null if there is no
     * frame to read.
     *
     * @return the next frame, or null
     */
    @JavascriptInterface
    public String receive() {
        // poll gives null on an empty queue, which is what receive returns to the script.
        String msg = this.buffer.poll();
        if (msg != null) {
            Log.d(TAG, "Received frame: " + msg);
        }
        return msg;
    }

    /**
     * Sends the given message to the remote host.
     *
     * @param message the message to send
     */
    @JavascriptInterface
    public void send(String message) {
        if (this.channel == null) {
            Log.w(TAG, "Channel is null");
            return;
        }

        // When the channel's outbound buffer is past its write limit, the message is not sent and
        // the channel is closed, which fires the close listener registered in doConnect.
        if (!this.channel.isWritable()) {
            Log.w(TAG, "Trying to write to a non writable channel: " + message);
            this.channel.close();
            return;
        }

        try {
            Log.d(TAG, "Send message: " + message);
            this.channel.writeAndFlush(new TextWebSocketFrame(message));
        } catch (Exception e) {
            Log.e(TAG, "Failed to write to channel", e);
        }
    }

    /**
     * Connects to the given url. Will close any open connections before
     * connecting.
     *
     * @param url the url to connect to
     */
    @JavascriptInterface
    public void connect(final String url) {
        // An open channel is closed first and connect runs again once the close finishes; the
        // early return keeps this call from connecting twice.
        if (this.channel != null && this.channel.isOpen()) {
            // Close existing channel if needed
            this.channel.close().addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    // This listener runs on the event loop, and connect blocks until it connects, so it gets its own thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connect(url);
                        }
                    }).start();
                }
            });
            return;
        }

        try {
            // new URI throws on a malformed string, and any such failure leaves the state CLOSED.
            doConnect(new URI(url));
        } catch (Exception e) {
            Log.e(TAG, "doConnect method failed: " + e.getMessage());
            this.readyState = ReadyState.CLOSED;
        }
    }

    /**
     * Closes the channel if it's open.
     */
    @JavascriptInterface
    public void close() {
        if (this.channel != null && this.channel.isOpen()) {
            this.channel.close().addListener(this.closeListener);
        }
    }

    private void doConnect(URI url) throws InterruptedException {
        this.readyState = ReadyState.CONNECTING;
        this.bootstrap.handler(new WebSocketChannelInitializer(this, url));
        try {
            // sync blocks only until the TCP connect finishes; the WebSocket handshake continues
            // afterwards, so the state stays CONNECTING until onHandshakeComplete sets OPEN.
            ChannelFuture f = this.bootstrap.connect(url.getHost(), url.getPort()).sync();
            this.channel = f.channel();
        } catch (Exception e) {
            Log.e(TAG, "Connecting to ProConnect failed: " + e.getMessage());
            this.readyState = ReadyState.CLOSED;
            return;
        }

        Log.i(TAG, "Opened connection to " + this.channel.remoteAddress());
        // The close future completes on every close, whether local, remote or after a timeout, so
        // CLOSED is always reached.
        this.channel.closeFuture().addListener(this.closeListener);
    }

    /**
     * A listener that clears the buffer and sets the ready state to closed when
     * the channel is closed.
     */
    private class CloseListener implements GenericFutureListener<ChannelFuture> {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            // Trace of a read timeout: onReadTimeout sets CLOSED first, then the channel closes
            // and this check skips the clear, so queued frames stay readable. After close(), the
            // listener runs twice, and the second run sees CLOSED and does nothing extra.
            if (readyState == ReadyState.CONNECTING || readyState == ReadyState.OPEN) {
                buffer.clear();
            }
            readyState = ReadyState.CLOSED;
        }
    }

    /**
     * A channel initializer that sets up the underlying channel handlers.
     */
    private class WebSocketChannelInitializer extends ChannelInitializer<SocketChannel> {

        private final NettyApp netty;
        private final URI url;

        WebSocketChannelInitializer(NettyApp netty, URI url) {
            this.netty = netty;
            this.url = url;
        }

        @Override
        public void initChannel(SocketChannel ch) throws Exception {
            SSLContext defaultSSLContext = SSLContext.getDefault();
            SSLEngine sslEngine = defaultSSLContext.createSSLEngine(this.url.getHost(), this.url.getPort());
            sslEngine.setUseClientMode(true);
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            // Setting the endpoint identification algorithm to HTTPS makes the engine check the
            // server certificate's host name against the URL host during the handshake.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslEngine.setSSLParameters(sslParameters);
            // Inbound bytes pass through the handlers in this order: timeout, TLS decryption, HTTP
            // decoding, aggregation, WebSocket handshake and framing, and finally
            // FrameBufferHandler. The timeout fires after 15 seconds with no read.
            ch.pipeline().addLast(new ReadTimeoutHandler(15, TimeUnit.SECONDS));
            ch.pipeline().addLast(new SslHandler(sslEngine));
            ch.pipeline().addLast(new HttpClientCodec());
            ch.pipeline().addLast(new HttpObjectAggregator(5 * 1024 * 1024));
            // Requests the "proconnect" subprotocol with extensions off and no extra headers, and
            // caps the frame payload at 5 * 1024 * 1024 = 5,242,880 bytes, the same as the
            // aggregator limit above.
            ch.pipeline().addLast(
                    new WebSocketClientProtocolHandler(
                            this.url,
                            WebSocketVersion.V13,
                            "proconnect",
                            false, null, 5 * 1024 * 1024));
            ch.pipeline().addLast(new FrameBufferHandler(netty));
        }
    }
}
