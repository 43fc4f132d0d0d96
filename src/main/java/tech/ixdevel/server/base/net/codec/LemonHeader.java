/*
 * Joins the gateway, business and extension headers and drives the decode and encode of a whole
 * frame header. decode marks the reader index and decodes the gateway header, stopping there for a
 * heartbeat. Otherwise it decodes the business header and, if its extend flag is set, the 16-byte
 * extension header, then derives bodyLength and checks that the body is already buffered. encode
 * writes the business and extension headers to a temporary buffer first, so that their sizes plus
 * bodyLength can go into the gateway header that must precede them. Sub-headers are created lazily
 * by setters, copyFrom and decode, and getters return defaults while they are absent.
 */
package tech.ixdevel.server.base.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * <li>
 *     网络包格式，合并业务包头和扩展包头
 *     <pre>
 *          +--------------------------+-----------------------+
 *          | LocalNetwork Header      |   BizHeader           |
 *          +--------------------------+-----------------------|
 *          | BizHeader   | ExtHeader  |   Body Data           |
 *          +-------------+------------|-----------------------|
 *     </pre>
 * </li>
 *
 * <li>
 * <h2>Gateway Header Layout</h2>
 * <pre>
 *      +---------+---------------+-------------+
 *      | 1 bit   |   3 bit       |   4 bit     |
 *      +---------+---------------+-------------|
 *      | Package |   Biz Type    | data off    |
 *      +---------+---------------+-------------+
 *      | data off|               |             |
 *      +---------+---------------+-------------+
 *      |                                       |
 *      +---------------------------------------+
 *  </pre>
 *  </li>
 *
 * <li>
 * <h2>Biz Header Layout</h2>
 * <pre>
 *      +---------+---------------+-------------+
 *      | 1 bit   |   1 bit       |   1 bit     |
 *      +---------+---------------+-------------|
 *      | 是否重试 |   是否压缩     | 是否加密    |
 *      +---------+---------------+-------------+
 *      | 是否用ID |   是否用保留字段| 是否用扩展字段|
 *      +---------+---------------+-------------+
 *      | 1 bit   |   1 bit       |             |
 *      +-------------------------|-------------+
 *      | 预留位1 |   预留位2      |             |
 *      +-------------------------+-------------+
 *      |                         |             |
 *      +--------------------------------------++
 *      |                                       |
 *      +--------------------------------------++
 *      | 请求ID                                 |
 *      +---------------------------------------+
 *      | 保留字段                               |
 *      +--------------------------------------++
 *      |                                       |
 *      +--------------------------------------++
 *      | 扩展段长度                             |
 *      +---------------------------------------+
 *  </pre>
 *  </li>
 *
 */
public class LemonHeader {
    // 多服务 + 网关的头部
    private LemonGatewayHeader      gwHeader;
    /**
     * Created by the first business setter, copyFrom or decode; a header built only through
     * setHeartbeat leaves it null.
     */
    private LemonBizHeader          bizHeader;
    private LemonExtHeader          extHeader;

    // 包体长度
    private long bodyLength = 0;

    // 网络包基本长度
    public final static int MIN_PACKAGE_BYTES = 2;
    /**
     * Base size counted for the business header before its optional fields; LemonBizHeader uses it
     * for both its readable check and its length total.
     */
    public final static int MIN_BIZ_HEADER_BYTES = 8;

    /**
     * Upper bounds of one, two and three unsigned bytes, used by calcBytes.
     */
    private static final long BYTE_1 = 0xFF;
    private static final long BYTE_2 = 0xFFFF;
    private static final long BYTE_3 = 0xFFFFFF;

    /**
     * 计算整型数据占几个字节
     */
    public final static byte calcBytes(long value){
        // 1字节 0x00 ~ 0xFF
        if (0 <= value && value <= BYTE_1)
            return 1;
        // 2字节 0x100 ~ 0xFFFF
        if (BYTE_1 < value && value <= BYTE_2)
            return 2;
        // 3字节 0x10000 ~ 0xFFFFFF
        if (BYTE_2 < value && value <= BYTE_3)
            return 3;
        // Everything above 0xFFFFFF falls through to 4, and so does any negative value, since the
        // first test requires value >= 0.
        return 4;
    }

    /**
     * 获取Body体长度
     */
    public long getBodyLength(){
        // Set by decode from the gateway length minus the header sizes, or by setBodyLength before
        // encode adds it to those sizes.
        return this.bodyLength;
    }

    public void setBodyLength(int bodyLength){
        this.bodyLength = bodyLength;
    }

    /**
     * 获取是否是心跳包
     */
    public boolean isHeartbeat(){
        if (this.gwHeader == null)
            return false;
        return this.gwHeader.isHeartbeat();
    }

    /**
     * 设置为心跳包
     */
    public void setHeartbeat(){
        // Encodes as just two bytes, MIN_PACKAGE_BYTES: flags 0xA0 (heartbeat bit 0x80 plus
        // BIZ_SYS = 2 shifted into bits 4 to 6) and a single length byte of 0.
        if (this.gwHeader == null)
            this.gwHeader = new LemonGatewayHeader();
        this.gwHeader.setBizType(EBiz.BIZ_SYS);
        this.gwHeader.setPackageType(EPackage.HEARTBEAT_PACK);
        this.gwHeader.setPackageLength(0);
    }

    /**
     * 获取业务类型
     */
    public EBiz getBizType(){
        if (this.gwHeader == null)
            return EBiz.BIZ_ILLEGAL;
        return this.gwHeader.getBizType();
    }

    /**
     * 设置业务类型
     */
    public void setBizType(EBiz biz){
        if (this.gwHeader == null)
            this.gwHeader = new LemonGatewayHeader();
        this.gwHeader.setBizType(biz);
    }

    public EPackage getPackageType(){
        if (this.gwHeader == null)
            return EPackage.BIZ_PACK;
        return this.gwHeader.getPackageType();
    }

    public void setPackageType(EPackage packageType){
        if (this.gwHeader == null)
            this.gwHeader = new LemonGatewayHeader();
        this.gwHeader.setPackageType(packageType);
    }

    /**
     * 获取模块号
     */
    public int getModuleId(){
        if (this.bizHeader == null)
            return 0;
        return this.bizHeader.getModuleId();
    }

    public void setModuleId(int moduleId){
        if (this.bizHeader == null)
            this.bizHeader = new LemonBizHeader();
        this.bizHeader.setModuleId(moduleId);
    }

    /**
     * 获取命令ID
     */
    public int getCommandId() {
        if (this.bizHeader == null)
            return 0;
        return this.bizHeader.getCommandId();
    }

    public void setCommandId(int commandId){
        if (this.bizHeader == null)
            this.bizHeader = new LemonBizHeader();
        this.bizHeader.setCommandId(commandId);
    }

    /**
     * 判断是否带请求ID
     */
    public boolean useRequest(){
        if (this.bizHeader == null)
            return false;
        return this.bizHeader.useRequestId();
    }

    /**
     * 获取请求ID
     */
    public long getRequestId(){
        if (this.bizHeader == null)
            return 0;
        return this.bizHeader.getRequestId();
    }

    public void setRequestId(long requestId){
        if (this.bizHeader == null)
            this.bizHeader = new LemonBizHeader();
        // Also turns on the request-ID flag, so encode adds 8 bytes to the business header and to
        // the package length.
        this.bizHeader.setRequestId(requestId);
    }

    /**
     * Copies only the parts other has; parts absent there keep their current values here, and
     * bodyLength is not copied.
     */
    public void copyFrom(LemonHeader other){
        if (other == null)
            return;
        // 复制网关头部
        if (other.gwHeader != null){
            if (this.gwHeader == null)
                this.gwHeader = new LemonGatewayHeader();
            this.gwHeader.copyFrom(other.gwHeader);
        }
        // 复制业务头部
        if (other.bizHeader != null){
            if (this.bizHeader == null)
                this.bizHeader = new LemonBizHeader();
            this.bizHeader.copyFrom(other.bizHeader);
        }
        // 复制扩展头部
        if (other.extHeader != null){
            if (this.extHeader == null)
                this.extHeader = new LemonExtHeader();
            this.extHeader.copyFrom(other.extHeader);
        }
    }

    /**
     * On NOT_ENOUGH_LEN the reader index is restored to where it stood on entry, so the same call
     * can be repeated once more bytes arrive. On SUCCESS for a business package, the index sits at
     * the first body byte.
     */
    public EDecodeCode decode(ByteBuf buffer){
        // 参数判断
        if (buffer == null)
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        // 判断是否长度不够
        if (buffer.readableBytes() < MIN_PACKAGE_BYTES){
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        // 首先标记
        buffer.markReaderIndex();
        // 解码包头部
        if (this.gwHeader == null)
            this.gwHeader = new LemonGatewayHeader();
        // The mark is taken before the gateway header, so each reset below rewinds to the frame
        // start, not just to the start of the sub-header that ran short.
        EDecodeCode code = this.gwHeader.decode(buffer);
        // 数据不够,复位标记位
        if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN){
            buffer.resetReaderIndex();
            return code;
        }
        // 解码包头部失败则直接返回
        if (code != EDecodeCode.DECODE_RETCODE_SUCCESS)
            return code;
        // 如果是心跳包则直接返回
        if (this.gwHeader.isHeartbeat())
            return EDecodeCode.DECODE_RETCODE_SUCCESS;
        // 解码业务头部
        if (this.bizHeader == null)
            this.bizHeader = new LemonBizHeader();
        // Reached only for business packages; heartbeats return above, with bodyLength left from
        // any earlier decode.
        code = this.bizHeader.decode(buffer);
        // 数据不够,复位标记位
        if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN){
            buffer.resetReaderIndex();
            return code;
        }
        // 解码业务头部失败则直接返回
        if (code != EDecodeCode.DECODE_RETCODE_SUCCESS)
            return code;
        // 获取包体长度
        this.bodyLength = this.gwHeader.getPackageLength() - this.bizHeader.getBizHeaderLength();
        // 解码扩展头部
        if (this.bizHeader.useExtend()){
            // The extend flag in the business header decides whether the 16-byte extension header
            // follows, and its size is then also taken off bodyLength.
            if (this.extHeader == null)
                this.extHeader = new LemonExtHeader();
            code = this.extHeader.decode(buffer);
            // 数据不够,复位标记位
            if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN){
                buffer.resetReaderIndex();
                return code;
            }
            // 解码扩展头部失败则直接返回
            if (code != EDecodeCode.DECODE_RETCODE_SUCCESS)
                return code;
            // 获取包体长度
            this.bodyLength = this.bodyLength - LemonExtHeader.EXT_HEADER_LENGTH;
        }
        // 包长度小于头部长度则为非法包
        if (this.bodyLength < 0){
            // Example: gateway length 116 with bizHeaderLength 16 and no extension gives
            // bodyLength 100; a gateway length of 10 with the same header gives -6 and lands here.
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // 判断是否剩余长度不够
        if (this.bodyLength > buffer.readableBytes()){
            // Success requires the whole body to be readable already: bodyLength 100 with 60 bytes
            // left rewinds and reports NOT_ENOUGH_LEN.
            buffer.resetReaderIndex();
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * Writes the gateway header followed by the business header and, when flagged, the extension
     * header; the body itself is not written here, only counted through bodyLength.
     */
    public boolean encode(ByteBuf byteBuf){
        if (byteBuf == null){
            return false;
        }
        // Gateway 头部判断
        if (this.gwHeader == null){
            return false;
        }
        // 如果是心跳包
        if (this.gwHeader.isHeartbeat()){
            // 直接填充包头部数据
            if (!this.gwHeader.encode(byteBuf)){
                // A heartbeat is the gateway header alone, with no business or extension part.
                return false;
            }
            return true;
        }
        // 开辟头部临时缓冲区
        ByteBuf tempBuffer = ByteBufAllocator.DEFAULT.buffer(MIN_BIZ_HEADER_BYTES);
        // 包长度
        int packageLen = 0;
        // Biz 头部判断
        if (this.bizHeader == null){
            // tempBuffer is released on every return after its allocation, on failure as well as
            // on success.
            tempBuffer.release();
            return false;
        }
        // 压入业务头部
        if (!this.bizHeader.encode(tempBuffer)){
            tempBuffer.release();
            return false;
        }
        // 计算长度
        packageLen+=this.bizHeader.getBizHeaderLength();
        // 判断是否有扩展头部
        if (this.bizHeader.useExtend()){
            // Ext 头部判断
            if (this.extHeader == null){
                tempBuffer.release();
                return false;
            }
            // 压入扩展头部
            if (!this.extHeader.encode(tempBuffer)){
                tempBuffer.release();
                return false;
            }
            // 计算长度
            packageLen+=LemonExtHeader.EXT_HEADER_LENGTH;
        }
        // 计算包总长度
        packageLen+=this.bodyLength;
        // 设置包长度
        this.gwHeader.setPackageLength(packageLen);
        // 填充网关头部数据
        if (!this.gwHeader.encode(byteBuf)){
            tempBuffer.release();
            return false;
        }
        // 写入业务头部数据
        byteBuf.writeBytes(tempBuffer);
        // Released only after writeBytes has copied its readable bytes into byteBuf. Example:
        // request ID set, no extension and bodyLength 100 give packageLen 16 + 100 = 116, which
        // calcBytes fits in one byte, so a 2-byte gateway header precedes the business bytes.
        tempBuffer.release();
        return true;
    }
}
