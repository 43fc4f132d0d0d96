/*
 * Feeds encoded packages into BaseLemonProtocolHandler on a Netty EmbeddedChannel, then checks
 * framing across reads, dispatch to handlers from the LemonEventManager singleton, heartbeats,
 * replies written back and buffer release. The handler is built with APP_ID, so handlers
 * registered under that appId are the ones it finds. Each test registers its own command or
 * request ids, because the singleton keeps registrations from earlier tests.
 */
package tech.ixdevel.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EPackage;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;
import tech.ixdevel.server.base.net.pdu.LemonHeartbeatPackage;

class BaseLemonProtocolHandlerTest {

    private static final String APP_ID = "handler-test";

    private final List<LemonBasePackage> received = new ArrayList<>();

    /**
     * Counts onHeartbeat calls from the listener given to the handler under test.
     */
    private int heartbeats = 0;

    /**
     * A new channel and handler for each test instance, so buffered bytes never cross tests.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new BaseLemonProtocolHandler(APP_ID, new BaseContextListener() {
        @Override
        public void onHeartbeat() {
            heartbeats++;
        }
    }));

    private final BaseEventHandler recorder = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage message) {
            received.add(message);
            return null;
        }
    };

    /**
     * Builds a BIZ_DATA business package and encodes it into a fresh buffer. A request id of 0 is
     * left unset, so the header carries no request id and dispatch goes by module and command.
     */
    private static ByteBuf encode(int moduleId, int commandId, long requestId, byte[] body) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(moduleId);
        pack.setCommandId(commandId);
        if (requestId != 0) {
            pack.getHeader().setRequestId(requestId);
        }
        pack.setBody(body);
        ByteBuf buffer = Unpooled.buffer();
        pack.encode(buffer);
        return buffer;
    }

    @Test
    void packageSplitAcrossReadsIsDecodedOnceWhole() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 1, recorder);
        ByteBuf wire = encode(3, 1, 0, new byte[] {4, 5, 6});

        // readRetainedSlice hands over the first 6 bytes with their own reference and advances
        // wire past them. The next write then holds only the remaining bytes.
        channel.writeInbound(wire.readRetainedSlice(6));
        // A partial package must not reach any handler.
        assertTrue(received.isEmpty());
        channel.writeInbound(wire);

        // The whole package is dispatched once, only after the second read completes it.
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {4, 5, 6}, received.get(0).getBody());
    }

    @Test
    void twoPackagesInOneReadReachTheirHandlersAndAReplyOnlyOnce() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 2, recorder);
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 77L, recorder);

        // Both packages in one buffer are dispatched: the first by module 3 command 2, the second
        // by request id 77.
        channel.writeInbound(Unpooled.wrappedBuffer(encode(3, 2, 0, new byte[] {1}), encode(9, 9, 77, new byte[] {2})));
        // Request handlers are one-shot, so this second package with request id 77 finds no
        // handler and received stays at 2.
        channel.writeInbound(encode(9, 9, 77, new byte[] {3}));

        assertEquals(2, received.size());
        assertEquals(2, received.get(0).getCommandId());
        assertEquals(77, received.get(1).getHeader().getRequestId());
    }

    @Test
    void heartbeatReachesOnHeartbeat() {
        ByteBuf wire = Unpooled.buffer();
        new LemonHeartbeatPackage().encode(wire);

        channel.writeInbound(wire);

        assertEquals(1, heartbeats);
        // A heartbeat reaches onHeartbeat and nothing is written to the channel.
        assertNull(channel.readOutbound());
    }

    @Test
    void packageThatAHandlerReturnsIsWrittenBack() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 3, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(message);
                reply.setCommandId(4);
                reply.setBody(new byte[] {8});
                return reply;
            }
        });

        // The handler's returned package is encoded and written outbound. Decoding it shows module
        // 3 copied from the request header and command 4 as set.
        channel.writeInbound(encode(3, 3, 0, new byte[] {7}));

        LemonBasePackage reply = new LemonBasePackage();
        reply.decode((ByteBuf) channel.readOutbound());
        assertEquals(3, reply.getModuleId());
        assertEquals(4, reply.getCommandId());
        assertArrayEquals(new byte[] {8}, reply.getBody());
    }

    @Test
    void readsAreReleasedAndTheHeldBufferIsCompactedAndReleasedOnClose() {
        final List<ByteBuf> allocated = new ArrayList<>();
        // The allocator records each buffer it hands out, so the test can check the handler's own
        // accumulation buffer.
        channel.config().setAllocator(new AbstractByteBufAllocator() {
            @Override
            protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
                ByteBuf buffer = Unpooled.buffer(initialCapacity, maxCapacity);
                allocated.add(buffer);
                return buffer;
            }

            @Override
            protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
                return newHeapBuffer(initialCapacity, maxCapacity);
            }

            @Override
            public boolean isDirectBufferPooled() {
                return false;
            }
        });
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 5, recorder);
        ByteBuf wire = encode(3, 5, 0, new byte[] {1});

        channel.writeInbound(wire);

        assertEquals(1, received.size());
        // The inbound buffer must be fully released once its package has been read.
        assertEquals(0, wire.refCnt());
        // After a whole package is consumed, the held buffer has been compacted back to reader
        // index 0.
        assertEquals(0, allocated.get(0).readerIndex());
        channel.close();
        // Closing the channel releases the held buffer.
        assertEquals(0, allocated.get(0).refCnt());
    }
}
