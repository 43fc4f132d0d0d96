/*
 * Round-trips LemonBasePackage and LemonHeartbeatPackage through encode and decode on Netty
 * buffers and checks wire details. The cases cover the variable-width length field and the
 * optional request id. They check that reserved, extend and extended-header bytes survive byte for
 * byte, that short input leaves the reader index untouched, and that the heartbeat is two bytes.
 * The last cases check reuse of package and header objects across decodes.
 */
package tech.ixdevel.server.base.net.pdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EDecodeCode;
import tech.ixdevel.server.base.net.codec.EPackage;
import tech.ixdevel.server.base.net.codec.LemonHeader;

class LemonBasePackageTest {

    /**
     * Module 513 is above 255, and command 65535 is the top of the unsigned 16-bit range. Reading
     * 65535 back, rather than -1, shows the command id is not sign-extended.
     */
    private static LemonBasePackage dataPackage(EBiz biz, byte[] body) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(biz);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(513);
        pack.setCommandId(65535);
        pack.setBody(body);
        return pack;
    }

    private static ByteBuf encode(LemonBasePackage pack) {
        ByteBuf buffer = Unpooled.buffer();
        assertTrue(pack.encode(buffer));
        return buffer;
    }

    /**
     * Also asserts that decode consumed every byte, so trailing bytes left by a wrong length would
     * fail.
     */
    private static LemonBasePackage decode(ByteBuf buffer) {
        LemonBasePackage pack = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, pack.decode(buffer));
        assertEquals(0, buffer.readableBytes());
        return pack;
    }

    @Test
    void roundTripKeepsEveryBizTypeWithAndWithoutRequestId() {
        // Six cases: three biz types, each with and without a request id.
        for (EBiz biz : new EBiz[] {EBiz.BIZ_DATA, EBiz.BIZ_SYS, EBiz.BIZ_MONITOR}) {
            for (boolean useRequest : new boolean[] {false, true}) {
                LemonBasePackage pack = dataPackage(biz, new byte[] {1, 2, 3});
                if (useRequest) {
                    // Each byte of this request id differs, so a byte-order error in encoding
                    // shows up.
                    pack.getHeader().setRequestId(0x0102030405060708L);
                }

                LemonBasePackage decoded = decode(encode(pack));

                assertEquals(biz, decoded.getBizType());
                assertFalse(decoded.isHeartbeat());
                assertEquals(513, decoded.getModuleId());
                assertEquals(65535, decoded.getCommandId());
                assertEquals(useRequest, decoded.getHeader().useRequest());
                // Without a request id, the decoded id is 0 and useRequest is false.
                assertEquals(useRequest ? 0x0102030405060708L : 0, decoded.getHeader().getRequestId());
                assertArrayEquals(new byte[] {1, 2, 3}, decoded.getBody());
            }
        }
    }

    @Test
    void reservedExtendAndExtHeaderRoundTripByteForByte() {
        ByteBuf wire = Unpooled.buffer();
        // package length: biz header 8 + requestId 8 + reserved 8 + extend 1, ext header 16, body 3
        wire.writeByte(0x10).writeByte(44);
        wire.writeByte(0x1C).writeShort(1).writeShort(3).writeShort(4);
        wire.writeLong(42).writeLong(7).writeByte(2);
        wire.writeLong(100).writeLong(200);
        wire.writeBytes(new byte[] {'a', 'b', 'c'});
        // The bytes are copied before decode advances the reader index. Re-encoding the decoded
        // package must then reproduce them exactly, including the reserved, extend and
        // extended-header bytes that are not asserted field by field.
        byte[] bytes = ByteBufUtil.getBytes(wire);

        LemonBasePackage decoded = decode(wire);

        assertEquals(3, decoded.getModuleId());
        assertEquals(4, decoded.getCommandId());
        assertEquals(42, decoded.getHeader().getRequestId());
        assertArrayEquals(new byte[] {'a', 'b', 'c'}, decoded.getBody());
        assertArrayEquals(bytes, ByteBufUtil.getBytes(encode(decoded)));
    }

    @Test
    void lengthFieldGrowsAtEachBoundary() {
        // package length = 8 + body; 1, 2, 3 and 4 length bytes end at 0xFF, 0xFFFF and 0xFFFFFF
        int[] bodyLengths = {247, 248, 65527, 65528, 16777207, 16777208};
        int[] lengthBytes = {1, 2, 2, 3, 3, 4};
        for (int i = 0; i < bodyLengths.length; i++) {
            byte[] body = new byte[bodyLengths[i]];
            // The body is otherwise all zeros, so a nonzero last byte catches a dropped or zeroed
            // final byte.
            body[body.length - 1] = 9;
            ByteBuf wire = encode(dataPackage(EBiz.BIZ_DATA, body));

            assertEquals(lengthBytes[i] - 1, wire.getByte(0) & 0x03, "body " + bodyLengths[i]);
            // Total size is one byte, plus the length bytes, plus seven, plus the body. For a
            // 247-byte body that is 1 + 1 + 7 + 247 = 256, and for 248 it is 1 + 2 + 7 + 248 =
            // 258.
            assertEquals(1 + lengthBytes[i] + 7 + body.length, wire.readableBytes());
            assertArrayEquals(body, decode(wire).getBody());
        }
    }

    @Test
    void shortBufferConsumesNothing() {
        LemonBasePackage pack = dataPackage(EBiz.BIZ_SYS, new byte[] {1, 2, 3, 4});
        pack.getHeader().setRequestId(5);
        byte[] bytes = ByteBufUtil.getBytes(encode(pack));

        // Every proper prefix, from empty to one byte short, must report not enough length and
        // leave the reader index at 0. A caller can then retry with more bytes, as the split-read
        // handler test relies on.
        for (int length = 0; length < bytes.length; length++) {
            ByteBuf cut = Unpooled.wrappedBuffer(bytes, 0, length);
            assertEquals(EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN, new LemonBasePackage().decode(cut), "length " + length);
            assertEquals(0, cut.readerIndex(), "length " + length);
        }
    }

    @Test
    void heartbeatIsTwoBytesAndDecodesAsHeartbeat() {
        ByteBuf wire = encode(new LemonHeartbeatPackage());

        assertArrayEquals(new byte[] {(byte) 0xA0, 0}, ByteBufUtil.getBytes(wire));
        assertTrue(decode(wire).isHeartbeat());
    }

    @Test
    void packageDecodedAgainWithAnEmptyBodyKeepsNoOldBody() {
        LemonBasePackage empty = dataPackage(EBiz.BIZ_DATA, null);
        empty.getHeader().setRequestId(9);
        // This package has a request id but no body, so its encoding differs from the bodied
        // package's header as well as in length.
        byte[] emptyBytes = ByteBufUtil.getBytes(encode(empty));
        LemonBasePackage pack = decode(encode(dataPackage(EBiz.BIZ_DATA, new byte[] {1, 2, 3})));

        // Decoding into a package that already holds a body must replace it with null. Re-encoding
        // must give the empty package's exact bytes.
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, pack.decode(Unpooled.wrappedBuffer(emptyBytes)));

        assertNull(pack.getBody());
        assertArrayEquals(emptyBytes, ByteBufUtil.getBytes(encode(pack)));
    }

    @Test
    void headerThatWasAHeartbeatCarriesABusinessPackage() {
        LemonBasePackage pack = dataPackage(EBiz.BIZ_DATA, new byte[] {1});
        // Setting the biz and package type after setHeartbeat must still produce a business
        // package on encode.
        pack.getHeader().setHeartbeat();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        LemonHeader header = new LemonHeader();
        // The header first decodes a heartbeat, so the next decode must clear that state.
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, header.decode(encode(new LemonHeartbeatPackage())));

        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, header.decode(encode(pack)));

        // The reused header reads the business package's module and its 1-byte body length, and no
        // longer reports a heartbeat.
        assertFalse(header.isHeartbeat());
        assertEquals(513, header.getModuleId());
        assertEquals(1, header.getBodyLength());
    }
}
