/*
 * Holds one business header and moves it to and from a Netty ByteBuf. decode reads a flags byte,
 * then version, module and command as unsigned shorts. It then reads the request ID, the reserved
 * long and the extend byte, in that order, when their flag bits are set, adding each size to
 * bizHeaderLength. encode writes the same layout from the fields and recomputes bizHeaderLength
 * the same way. LemonHeader calls both and subtracts bizHeaderLength from the gateway length to
 * get the body length, so the value only means something after a decode or an encode.
 */
package tech.ixdevel.server.base.net.codec;

import io.netty.buffer.ByteBuf;

public class LemonBizHeader {
    /**
     * Each mask selects one bit of the flags byte, from the top bit down; bits 0x02 and 0x01 are
     * neither read nor written here.
     */
    private static final int BIZ_MASK_RETRY              = 0x80;
    private static final int BIZ_MASK_ZIP                = 0x40;
    private static final int BIZ_MASK_CRYPT              = 0x20;
    private static final int BIZ_MASK_USE_REQUEST_ID     = 0x10;
    private static final int BIZ_MASK_USE_RESERVED       = 0x08;
    private static final int BIZ_MASK_USE_EXTEND         = 0x04;

    /**
     * Sizes of the two optional long fields, added to bizHeaderLength only when their flag is set.
     */
    private static final int REQUEST_ID_BYTES            = 8;
    private static final int RESERVED_ID_BYTES           = 8;

    // 版本号
    private int version;

    // 模块号
    private int moduleId;

    // 命令号
    private int commandId;

    // 请求ID(由客户端生成，用于将请求和响应对应)
    private long requestId;

    // 保留字段
    private long reserved;

    // 扩展字节数
    private int  extendBytes;

    // 包头部长度(字节)
    private long bizHeaderLength;

    // 是否重试请求
    private boolean isRetry;

    // 是否ZIP压缩
    private boolean isZip;

    // 是否加密
    private boolean isCrypt;

    // 是否使用requestId字段
    private boolean useRequestId;

    // 是否使用reserved字段
    private boolean useReserved;

    // 是否使用扩展字段
    private boolean useExtend;

    int getVersion() {
        return this.version;
    }
    void setVersion(int version) {
        this.version = version;
    }

    int getModuleId() {
        return this.moduleId;
    }
    void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    int getCommandId() {
        return this.commandId;
    }
    void setCommandId(int commandId){
        this.commandId = commandId;
    }

    long getRequestId(){
        return this.requestId;
    }
    /**
     * Setting a request ID also sets its flag, so the next encode writes the 8-byte field; no
     * setter here clears that flag again.
     */
    void setRequestId(long requestId){
        this.requestId = requestId;
        // 使用了requestId
        this.useRequestId = true;
    }

    long getReserved() {
        return this.reserved;
    }
    void setReserved(long reserved) {
        this.reserved = reserved;
        // 这里要设置，也要使用
        this.useReserved = true;
    }

    int getExtendBytes(){
        return this.extendBytes;
    }
    /**
     * extendBytes becomes the byte count calcBytes gives for extendLength, and useExtend turns on
     * only when that count exceeds 1. For example, 300 gives 2 and sets the flag, 200 gives 1 and
     * leaves it off, and zero or negative clears both.
     */
    void calcExtendBytes(int extendLength){
        if (extendLength <= 0) {
            this.extendBytes = 0;
            this.useExtend = false;
        } else {
            this.extendBytes = LemonHeader.calcBytes(extendLength);
            // 这是因为depth=0对应byte长度为1
            this.useExtend = (this.extendBytes - 1 > 0);
        }
    }

    long getBizHeaderLength(){
        return this.bizHeaderLength;
    }

    boolean isRetry() { return this.isRetry; }
    void setRetry(boolean isRetry) { this.isRetry = isRetry; }

    boolean isZip() { return this.isZip; }
    void setZip(boolean isZip) { this.isZip = isZip; }

    boolean isCrypt() { return this.isCrypt; }
    void setCrypt(boolean isCrypt) { this.isCrypt = isCrypt; }

    boolean useRequestId() { return this.useRequestId; }
    boolean useReserved() { return this.useReserved; }
    boolean useExtend() { return this.useExtend; }
    /**
     * Copies every field and flag, bizHeaderLength included; a null source leaves this header
     * untouched.
     */
    void copyFrom(LemonBizHeader other){
        if (other == null) {
            return;
        }
        this.version           = other.getVersion();
        this.moduleId          = other.getModuleId();
        this.commandId         = other.getCommandId();
        this.requestId         = other.getRequestId();
        this.reserved          = other.getReserved();
        this.extendBytes       = other.getExtendBytes();
        this.bizHeaderLength   = other.getBizHeaderLength();

        this.isRetry         = other.isRetry();
        this.isZip           = other.isZip();
        this.isCrypt         = other.isCrypt();
        this.useRequestId    = other.useRequestId();
        this.useReserved     = other.useReserved();
        this.useExtend       = other.useExtend();
    }

    /**
     * Reads from the current reader index and does not rewind by itself: on NOT_ENOUGH_LEN the
     * bytes already read stay consumed, and LemonHeader.decode resets to its own mark.
     */
    public EDecodeCode decode(ByteBuf buffer){
        if (buffer == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // 先压入最基本长度
        this.bizHeaderLength = LemonHeader.MIN_BIZ_HEADER_BYTES;
        // 判断是否数据量不够
        if (buffer.readableBytes() < this.bizHeaderLength){
            // Returning here leaves every field from a previous decode in place; only
            // bizHeaderLength has been reset.
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        // 读取第1个字节,包头标志位
        short firstByte = buffer.readUnsignedByte();
        // 是否重试请求
        this.isRetry = ((firstByte & BIZ_MASK_RETRY) != 0);
        // 是否压缩
        this.isZip   = ((firstByte & BIZ_MASK_ZIP) != 0 );
        // 是否加密
        this.isCrypt = ((firstByte & BIZ_MASK_CRYPT) != 0);
        // 是否使用requestId字段
        this.useRequestId = ((firstByte & BIZ_MASK_USE_REQUEST_ID) != 0);
        // 是否使用reserved字段
        this.useReserved  = ((firstByte & BIZ_MASK_USE_RESERVED ) != 0);
        // 是否使用扩展字段
        this.useExtend    = ((firstByte & BIZ_MASK_USE_EXTEND ) != 0);

        // 2个字节的版本号
        this.version = buffer.readUnsignedShort();
        //模块号
        this.moduleId = buffer.readUnsignedShort();
        // 命令号
        this.commandId = buffer.readUnsignedShort();
        // 判断是否使用requestId字段
        if (this.useRequestId){
            // The size is added before the readable check, so bizHeaderLength already counts this
            // field even when the method stops because the field is missing.
            this.bizHeaderLength += REQUEST_ID_BYTES;
            if (buffer.readableBytes() < REQUEST_ID_BYTES){
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            this.requestId = buffer.readLong();
        }
        // 判断是否使用reserved字段
        if (this.useReserved){
            this.bizHeaderLength += RESERVED_ID_BYTES;
            if (buffer.readableBytes() < RESERVED_ID_BYTES){
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            this.reserved = buffer.readLong();
        }
        // 判断是否使用扩展字段
        if (this.useExtend){
            this.bizHeaderLength += 1;
            if (buffer.readableBytes() < 1){
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            // Read unsigned, so the stored value is 0 to 255.
            this.extendBytes = buffer.readUnsignedByte();
        }

        // Example: flags 0x14 set the request-ID and extend bits, so bizHeaderLength ends at 8 + 8
        // + 1 = 17.
        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * Appends at the writer index and returns true for any non-null buffer. Which optional fields
     * follow depends only on the use flags, so an extend byte is written only if calcExtendBytes,
     * copyFrom or decode turned useExtend on.
     */
    public boolean encode(ByteBuf buffer){
        if (buffer == null) {
            return false;
        }
        // 先压入最基本的长度
        this.bizHeaderLength = LemonHeader.MIN_BIZ_HEADER_BYTES;
        // 编码第1个字节,包头标志位
        short firstByte = 0;
        // Example: isZip with a request ID set gives 0x40 | 0x10 = 0x50.
        firstByte |= this.isRetry ? BIZ_MASK_RETRY : 0x00;
        firstByte |= this.isZip ? BIZ_MASK_ZIP : 0x00;
        firstByte |= this.isCrypt ? BIZ_MASK_CRYPT : 0x00;
        firstByte |= this.useRequestId ? BIZ_MASK_USE_REQUEST_ID : 0x00;
        firstByte |= this.useReserved  ? BIZ_MASK_USE_RESERVED : 0x00;
        firstByte |= this.useExtend    ? BIZ_MASK_USE_EXTEND : 0x00;
        // writeByte keeps the low 8 bits, which hold all six flags.
        buffer.writeByte(firstByte);
        // 2个字节的版本号
        buffer.writeShort(this.version);
        //模块号
        buffer.writeShort(this.moduleId);
        // 命令号
        buffer.writeShort(this.commandId);
        // 判断是否使用requestId字段
        if (this.useRequestId){
            // Same order as decode (request ID, reserved, extend byte); the two must match for a
            // written header to decode.
            this.bizHeaderLength += REQUEST_ID_BYTES;
            buffer.writeLong(this.requestId);
        }
        // 判断是否使用reserved字段
        if (this.useReserved){
            this.bizHeaderLength += RESERVED_ID_BYTES;
            buffer.writeLong(this.reserved);
        }
        // 判断是否使用扩展字段
        if (this.useExtend){
            this.bizHeaderLength += 1;
            buffer.writeByte(this.extendBytes);
        }

        return true;
    }
}
