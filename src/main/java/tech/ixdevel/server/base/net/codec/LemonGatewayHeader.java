/*
 * Encodes and decodes the outer gateway header: one flags byte with a heartbeat bit, a 3-bit
 * business type and a 2-bit count of length bytes, followed by 1 to 4 big-endian bytes of package
 * length. decode fills the package type, heartbeat flag, business type and length from the buffer,
 * and encode picks the smallest length width through LemonHeader.calcBytes. LemonHeader sets the
 * length to the size of everything after this header before calling encode.
 */
package tech.ixdevel.server.base.net.codec;

import io.netty.buffer.ByteBuf;

public class LemonGatewayHeader {
    /**
     * 0x80 marks a heartbeat, 0x70 carries the business type in bits 4 to 6, and 0x03 holds the
     * length-byte count minus one; bits 0x0C are ignored.
     */
    private static int kBitMaskPackageType     = 0x80;
    private static int kBitMaskBizType         = 0x70;
    private static int kBitMaskPackageBytes    = 0x03;

    // 包类型
    private EPackage packageType;

    // 业务类型
    private EBiz bizType;

    // 是否心跳包
    private boolean isHeartbeat;

    // 包长度
    private long packageLength;

    EPackage getPackageType(){
        return this.packageType;
    }

    EBiz getBizType(){
        return this.bizType;
    }

    boolean isHeartbeat(){
        return this.isHeartbeat;
    }

    long getPackageLength(){
        return this.packageLength;
    }
    void setPackageLength(int packageLength){
        this.packageLength = packageLength;
    }
    /**
     * isHeartbeat follows the package type here, and decode sets it the same way.
     */
    void setPackageType(EPackage packageType){
        this.packageType = packageType;
        this.isHeartbeat = (this.packageType == EPackage.HEARTBEAT_PACK);
    }
    void setBizType(EBiz bizType){
        this.bizType = bizType;
    }
    /**
     * Copies all four fields as they stand; a null source leaves this header unchanged.
     */
    void copyFrom(LemonGatewayHeader other){
        if (other == null) {
            return;
        }
        this.packageType        = other.getPackageType();
        this.bizType            = other.getBizType();
        this.isHeartbeat        = other.isHeartbeat();
        this.packageLength      = other.getPackageLength();
    }

    /**
     * The first check covers the flags byte plus the shortest length. Once the flags byte gives
     * the real width, a second check covers it. Neither path rewinds; LemonHeader.decode does that
     * through its mark.
     */
    public EDecodeCode decode(ByteBuf buffer){
        if (buffer == null){
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // 长度验证
        if (buffer.readableBytes() < LemonHeader.MIN_PACKAGE_BYTES){
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        // 读取第1个字节,包头标志位和业务类型
        short firstByte = buffer.readUnsignedByte();
        // 包类型解码
        this.packageType = ((firstByte & kBitMaskPackageType) == 0) ? EPackage.BIZ_PACK : EPackage.HEARTBEAT_PACK;
        // 检测是否心跳包
        this.isHeartbeat = (this.packageType == EPackage.HEARTBEAT_PACK);
        // 业务类型解码
        byte biz = (byte) ((firstByte & kBitMaskBizType) >> 4);
        // Values 4 to 7 of the 3-bit field become BIZ_ILLEGAL through EBiz.valueOf.
        this.bizType = EBiz.valueOf(biz);
        // 数据包长度
        int packageBytes = (firstByte & kBitMaskPackageBytes);
        // 长度字段数据不够
        if (buffer.readableBytes() < packageBytes + 1){
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        this.packageLength = 0;
        // 解码整包长度
        switch (packageBytes){
            // Example: first byte 0x12 is a business package of type BIZ_DATA with packageBytes 2,
            // so three bytes follow; 0x01 0x00 0x20 decode as (1 << 16) | 0x0020 = 65568.
            case 0:{
                this.packageLength = buffer.readUnsignedByte();
                break;
            }
            case 1:{
                this.packageLength = buffer.readUnsignedShort();
                break;
            }
            case 2:{
                this.packageLength = buffer.readUnsignedByte();
                this.packageLength = this.packageLength << 16;
                this.packageLength |= buffer.readUnsignedShort();
                break;
            }
            case 3:{
                this.packageLength = buffer.readUnsignedInt();
                break;
            }
            default:break;
        }

        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    public boolean encode(ByteBuf buffer){
        // 编码第1个字节
        short firstByte = 0;
        // 包类型编码
        if (this.isHeartbeat){
            if (this.packageType == EPackage.HEARTBEAT_PACK){
                firstByte |= kBitMaskPackageType;
            }
        }
        // 业务类型编码
        byte biz = (byte) this.bizType.value();
        firstByte |= ((biz << 4) & kBitMaskBizType);
        // 数据包长度
        byte packageBytes = (byte) (LemonHeader.calcBytes(this.packageLength) - 1);
        firstByte |= (packageBytes & kBitMaskPackageBytes);
        buffer.writeByte(firstByte);
        // 写入包长度
        switch (packageBytes){
            case 0:{
                buffer.writeByte((int) this.packageLength);
                break;
            }
            case 1:{
                buffer.writeShort((int) this.packageLength);
                break;
            }
            case 2:{
                // High byte of the 24-bit length first, then its low 16 bits, in the order decode
                // case 2 reassembles them.
                buffer.writeByte((int) (this.packageLength >> 16));
                buffer.writeShort((int) (this.packageLength & 0xFFFF));
                break;
            }
            case 3:{
                buffer.writeInt((int) this.packageLength);
                break;
            }
            default:break;
        }

        return true;
    }
}
