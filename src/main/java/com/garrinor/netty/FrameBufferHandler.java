package com.garrinor.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.ReadTimeoutException;

import java.nio.charset.Charset;

/**
 * A handler that buffers all incoming {@link WebSocketFrame}s within the app.
 */
public class FrameBufferHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private final NettyApp app;

    FrameBufferHandler(NettyApp app) {
        this.app = app;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame msg) throws Exception {
        // Every frame type that reaches this handler is stored as a string, using the platform
        // default charset.
        String content = msg.content().toString(Charset.defaultCharset());
        this.app.buffer(content);
    }

    /**
     * Notifies the app when the websocket handshake completes.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Passing the event on first lets later handlers still see it.
        super.userEventTriggered(ctx, evt);

        // Only after this event does getReadyState report OPEN.
        if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
            this.app.onHandshakeComplete();
        }
    }

    /**
     * Notifies the app when a read times out. The ReadTimeoutHandler delivers that as an exception,
     * before it closes the channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (cause == ReadTimeoutException.INSTANCE) {
            this.app.onReadTimeout();
        }
        super.exceptionCaught(ctx, cause);
    }
}
