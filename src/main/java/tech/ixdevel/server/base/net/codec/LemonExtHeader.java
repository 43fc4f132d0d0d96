/*
 * Carries a receive and a send timestamp as two big-endian longs that follow the business header
 * when its extend flag is set. decode and encode handle them as one fixed block in that order, and
 * LemonHeader counts EXT_HEADER_LENGTH toward the package length.
 */
package tech.ixdevel.server.base.net.codec;

import io.netty.buffer.ByteBuf;

public class LemonExtHeader {
    /**
     * Two 8-byte longs; LemonHeader subtracts this from the body length, so it must equal what
     * decode reads.
     */
    public static final int EXT_HEADER_LENGTH = 16;

    // RecvTime
    private long recvTimestamp;
    // SendTime
    private long sendTimestamp;

    long getRecvTimestamp(){
        return this.recvTimestamp;
    }
    void setRecvTimestamp(long recvTimestamp){
        this.recvTimestamp = recvTimestamp;
    }

    long getSendTimestamp(){
        return this.sendTimestamp;
    }
    void setSendTimestamp(long sendTimestamp){
        this.sendTimestamp = sendTimestamp;
    }

    void copyFrom(LemonExtHeader other){
        if (other == null) {
            return;
        }
        this.recvTimestamp = other.getRecvTimestamp();
        this.sendTimestamp = other.getSendTimestamp();
    }

    public EDecodeCode decode(ByteBuf byteBuf){
        if (byteBuf == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // The length is checked before any read, so a short buffer consumes nothing here.
        if (byteBuf.readableBytes() < EXT_HEADER_LENGTH){
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        this.recvTimestamp = byteBuf.readLong();
        this.sendTimestamp = byteBuf.readLong();
        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    public boolean encode(ByteBuf byteBuf){
        if (byteBuf == null) {
            return false;
        }
        byteBuf.writeLong(this.recvTimestamp);
        byteBuf.writeLong(this.sendTimestamp);
        return true;
    }
}
