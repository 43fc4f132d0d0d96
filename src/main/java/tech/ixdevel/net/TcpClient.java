/*
 * Client for one TCP connection to a gateway. connect builds a Netty bootstrap whose pipeline
 * holds a BaseLemonProtocolHandler. The handler's inner listener stores the active context in ctx,
 * and it forwards active, heartbeat and exception events to the caller's listener. send encodes a
 * package and writes it through ctx. disconnect, an exception or the end of connect all run
 * onClose, which clears ctx and closes the channel.
 */
package tech.ixdevel.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.lb.GatewayService;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

/**
 * Single-connection client: ctx is set once the channel is active and is what send and onClose act
 * on; onClose clears it.
 */
public class TcpClient {

    /**
     * Written from the Netty event loop on activation and read by send and onClose; each copies it
     * into a local before use.
     */
    private ChannelHandlerContext ctx = null;

    private GatewayService gatewayService = null;

    private BaseContextListener contextListener = null;

    /**
     * Stores the service even when it is null, then throws before any connection attempt.
     */
    public void connect(GatewayService gatewayService, final String appId, final BaseContextListener contextListener) throws Exception {
        this.gatewayService = gatewayService;

        if (gatewayService == null) {
            throw new BaseLemonException("gateway service is null");
        }

        connect(gatewayService.getHost(), gatewayService.getPort(), appId, contextListener);
    }

    /**
     * Blocks until the connection closes, so call it from its own thread. On return the event loop
     * group is shut down and onClose has run. A failed connect throws.
     */
    public void connect(String host, int port, final String appId, final BaseContextListener contextListener) throws BaseLemonException {
        if (host == null || host.isEmpty()) {
            throw new BaseLemonException("wrong host");
        }

        if (appId == null || appId.isEmpty()) {
            throw new BaseLemonException("wrong appId");
        }

        this.contextListener = contextListener;

        // A new event loop group for each connect call, shut down in the finally block.
        EventLoopGroup group = new NioEventLoopGroup();

        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Each channel gets its own handler instance bound to this appId.
                ch.pipeline().addLast(new BaseLemonProtocolHandler(appId, new BaseContextListener() {
                    @Override
                    public void onActive(ChannelHandlerContext context) {
                        super.onActive(context);

                        // ctx is set before the caller hears onActive, so send already works from
                        // inside that callback.
                        TcpClient.this.ctx = context;

                        if (contextListener != null) {
                            contextListener.onActive(TcpClient.this.ctx);
                        }
                    }

                    @Override
                    public void onException(Throwable cause) {
                        super.onException(cause);
                        // onClose runs first, and it sends onException(null) to the caller while
                        // ctx is still set. The caller then gets a second onException with the
                        // real cause, so it can see two calls for one failure.
                        TcpClient.this.onClose();

                        if (contextListener != null) {
                            contextListener.onException(cause);
                        }
                    }

                    @Override
                    public void onHeartbeat() {
                        super.onHeartbeat();

                        if (contextListener != null) {
                            contextListener.onHeartbeat();
                        }
                    }
                }));
            }

        });

        try {
            // connect returns at once; success or failure is reported through the future.
            ChannelFuture future = bootstrap.connect(host, port);
            future.addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        // A failed connect is printed here and thrown below, once its channel has
                        // closed.
                        future.cause().printStackTrace();
                    }
                }

            });

            // Waits until the channel closes. A failed connect also closes the channel, so this
            // wait ends in both cases.
            future.channel().closeFuture().sync();

            if (!future.isSuccess()) {
                throw new BaseLemonException("connect failed: " + future.cause());
            }

        } catch (InterruptedException e) {
            // An interrupt is printed and swallowed, so connect returns normally after the finally
            // block.
            e.printStackTrace();
        } finally {
            //关闭相关的线程组资源
            group.shutdownGracefully();

            onClose();
        }

    }

    /**
     * Closing the channel ends the closeFuture wait in connect, which then shuts down its event
     * loop group.
     */
    public void disconnect() {
        onClose();
    }

    /**
     * Returns false when there is no active connection or the message is null or fails to encode.
     * true means the write was queued, since writeAndFlush does not wait for delivery.
     */
    public boolean send(LemonBasePackage message) {
        ChannelHandlerContext context = this.ctx;
        if (context == null) {
            return false;
        }

        if (message == null) {
            return false;
        }

        ByteBuf buffer = context.alloc().buffer(); // FIXME 参数化niosocketchannel的超时发送时间

        if (!message.encode(buffer)) {
            buffer.release();
            return false;
        }

        context.writeAndFlush(buffer);

        System.out.println("send message: " + message);

        return true;
    }

    /**
     * Reports the close through onException with a null cause; does nothing before the channel has
     * become active or once it has been closed.
     */
    private void onClose() {
        ChannelHandlerContext context = this.ctx;
        if (context == null) {
            return;
        }

        // Clearing ctx before closing makes a second onClose return early, so the null-cause
        // report goes out once per connection.
        this.ctx = null;
        context.close();

        if (contextListener != null) {
            contextListener.onException(null);
        }
    }

}
