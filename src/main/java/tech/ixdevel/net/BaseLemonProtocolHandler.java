/*
 * Netty inbound handler that builds LemonBasePackage frames from the byte stream and dispatches
 * them. Bytes build up in buffer across reads. Heartbeats go to the listener. Other packages go to
 * a handler found in LemonEventManager, and any reply it returns is encoded and written back.
 * Request/reply packages find a one-shot handler by requestId, and the rest find one by module and
 * command. Exceptions close the channel and are then reported to the listener.
 */
package tech.ixdevel.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EDecodeCode;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

@ChannelHandler.Sharable
public class BaseLemonProtocolHandler extends ChannelInboundHandlerAdapter {

    private BaseContextListener listener;

    /**
     * Part of every lookup key, so only handlers registered under this appId are found.
     */
    private String appId;

    /**
     * Holds received bytes across reads until a whole package can be decoded; a trailing partial
     * package stays here for the next read. Decoded bytes are discarded after each read, and the
     * buffer is released when the channel closes.
     */
    private ByteBuf buffer; // TODO 需不需要做扩容缩容处理？

    public BaseLemonProtocolHandler(String appId, BaseContextListener baseContextListener) {
        this.appId = appId;
        listener = baseContextListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        if(listener != null) {
            listener.onActive(ctx);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf recvBuffer = (ByteBuf) msg;

        if (this.buffer == null) {
            // Allocated on the first read and sized to it; later writeBytes calls grow it as
            // needed.
            this.buffer = ctx.alloc().buffer(recvBuffer.readableBytes());
        }

        this.buffer.writeBytes(recvBuffer);
        // The incoming buffer is released here because it is copied into buffer and not passed
        // down the pipeline.
        recvBuffer.release();

        // A partial frame makes decode report not enough length, which breaks the loop and leaves
        // the bytes for the next read.
        while (this.buffer.readableBytes() > 1) {
            LemonBasePackage request = new LemonBasePackage();
            EDecodeCode code = request.decode(buffer);
            if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                break;
            } else if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
                // Any other decode failure skips that package and retries on whatever bytes
                // remain.
                continue;
            }

            /**
             * 1、处理心跳
             */
            if (request.isHeartbeat()) { // 心跳包

                if (listener != null) {
                    listener.onHeartbeat();
                }

                continue;
            }

            /**
             * 2、处理普通请求
             */
            EBiz bizType = request.getBizType();
            if (bizType == EBiz.BIZ_ILLEGAL) {
                continue;
            }

            BaseEventHandler handler = null;

            if (request.getHeader().useRequest()) { // 仅异步请求才是以 requestId 为 key
                long requestId = request.getHeader().getRequestId();

                // The lookup removes the handler, so a duplicate reply with the same requestId is
                // dropped at the null check below.
                handler = LemonEventManager.getInstance().getHandler(bizType, this.appId, requestId);

            } else {
                int moduleId = request.getModuleId();
                int commandId = request.getCommandId();

                handler = LemonEventManager.getInstance().getHandler(bizType, this.appId, moduleId, commandId);
            }

            if (handler == null) {
                continue;
            }

            // An exception here leaves channelRead; Netty then calls exceptionCaught, which closes
            // the channel.
            LemonBasePackage response = handler.handleMessage(request);
            if (response != null) {

                ByteBuf sendBuf = ctx.alloc().buffer(64); // FIXME 64模板值需要调整

                // A reply that fails to encode is dropped and its buffer freed; decoding carries
                // on.
                if (!response.encode(sendBuf)) {
                    sendBuf.release();
                    continue;
                }

                ctx.writeAndFlush(sendBuf);
            }
        }

        // Drops the consumed bytes so the buffer keeps only the unread tail.
        this.buffer.discardReadBytes();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // buffer is still null if the channel closed before any data was read.
        if (this.buffer != null) {
            this.buffer.release();
            this.buffer = null;
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.close();

        if(listener != null) {
            listener.onException(cause);
        }
    }

}
