/*
 * Represents one protocol packet as a lazily created LemonHeader plus an optional byte body, read
 * from and written to a Netty ByteBuf. Getters return fallback values while no header exists, and
 * every setter creates the header on first use. decode replaces the header, then reads as many
 * body bytes as the header declares. encode writes the header and then the body. setBody keeps the
 * header's body length equal to the array it stores.
 */
package tech.ixdevel.server.base.net.pdu;

import io.netty.buffer.ByteBuf;

import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EDecodeCode;
import tech.ixdevel.server.base.net.codec.EPackage;
import tech.ixdevel.server.base.net.codec.LemonHeader;

public class LemonBasePackage {

    public LemonHeader getHeader() {
        return header;
    }

    private LemonHeader header=null;
    private byte[] body=null;

    public LemonBasePackage() {}

    /**
     * 心跳包
     */
    public boolean isHeartbeat()
    {
        // With no header yet, the packet is not treated as a heartbeat.
        if(header==null)
        {
            return false;
        }
        else
        {
            return header.isHeartbeat();
        }
    }

    public EBiz getBizType() {
        if(header==null)
        {
            return EBiz.BIZ_ILLEGAL;
        }
        else
        {
            return header.getBizType();
        }
    }
    public void setBizType(EBiz biz) {
        if (header==null)
        {
            header = new LemonHeader();
        }
        header.setBizType(biz);
    }

    public EPackage getPackageType() {
        if(header==null)
        {
            // With no header, this reports HEARTBEAT_PACK, while isHeartbeat answers false for the
            // same state.
            return EPackage.HEARTBEAT_PACK;
        }
        else
        {
            return header.getPackageType();
        }
    }
    public void setPackageType(EPackage packageType) {
        if (header==null)
        {
            header = new LemonHeader();
        }
        header.setPackageType(packageType);
    }

    public int getModuleId() {
        if(header==null)
        {
            return 0;
        }
        else
        {
            return header.getModuleId();
        }
    }
    public void setModuleId(int moduleId) {
        if (header==null)
        {
            header = new LemonHeader();
        }
        header.setModuleId(moduleId);
    }

    public int getCommandId() {
        if(header==null)
        {
            return 0;
        }
        else
        {
            return header.getCommandId();
        }
    }
    public void setCommandId(int commandId) {
        if (header==null)
        {
            header = new LemonHeader();
        }
        header.setCommandId(commandId);
    }

    public int getBodyLength() {
        if(body!=null)
        {
            return body.length;
        }
        else
        {
            return 0;
        }
    }

    public byte[] getBody() {
        return body;
    }
    public void setBody(byte[] body) {
        // A null body records length 0 in the header, so an encoded header always matches the
        // bytes written after it.
        int bodyLength=0;
        if(body==null)
        {
            this.body=null;
        }
        else
        {
            this.body=body;
            bodyLength=this.body.length;
        }
        if (header==null)
        {
            header = new LemonHeader();
        }
        header.setBodyLength(bodyLength);
    }

    public void copyHeaderFrom(LemonBasePackage pack) {
        if(pack==null)
        {
            return;
        }
        if (header==null)
        {
            header = new LemonHeader();
        }
        // pack.header may itself be null and is passed to copyFrom as it is.
        header.copyFrom(pack.header);
    }

    public EDecodeCode decode(ByteBuf buffer)
    {
        if(buffer==null)
        {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }

        // A new header is built on every call, so a failed decode still discards the previous
        // header but leaves the old body in place.
        header=new LemonHeader();
        EDecodeCode code = header.decode(buffer);

        if(code==EDecodeCode.DECODE_RETCODE_SUCCESS)
        {
            long declaredLength=header.getBodyLength();
            // The check runs after the header is consumed, so only body bytes count: declaring 10
            // with 6 readable returns ILLEGAL without reading. It also keeps the int cast below in
            // range.
            if(declaredLength<0 || declaredLength>buffer.readableBytes())
            {
                return EDecodeCode.DECODE_RETCODE_ILLEGAL;
            }
            int bodyLength=(int) declaredLength;
            if(bodyLength==0)
            {
                // An empty body is stored as null, matching getBodyLength's 0.
                body=null;
                return code;
            }
            body = new byte[bodyLength];
            buffer.readBytes(body,0, bodyLength);
        }

        return code;
    }

    public boolean encode(ByteBuf buffer)
    {
        if(buffer==null)
        {
            return false;
        }

        if(header==null)
        {
            return false;
        }

        if(!header.encode(buffer))
        {
            return false;
        }

        // With no body, only the header is written.
        if(body!=null)
        {
            buffer.writeBytes(body);
        }
        return true;
    }
}
