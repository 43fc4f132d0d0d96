package tech.ixdevel.net;

import io.netty.channel.ChannelHandlerContext;

/**
 * Hears what happens on one connection; subclasses override what they need and call super.
 */
public abstract class BaseContextListener {

    public void onActive(ChannelHandlerContext context) {
    }

    /**
     * cause is null when the connection was closed rather than broken.
     */
    public void onException(Throwable cause) {
    }

    public void onHeartbeat() {
    }
}
