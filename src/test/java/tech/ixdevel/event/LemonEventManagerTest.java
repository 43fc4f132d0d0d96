/*
 * Tests the LemonEventManager singleton's two kinds of handler entry. Entries keyed by module and
 * command id stay until unregistered. Entries keyed by a long request id are returned once by
 * getHandler and then removed. check drops request entries that are too old and calls their
 * onTimeout. clearRequestHandler and clear drop request entries but keep module ones. The
 * singleton keeps entries across tests, so each test uses ids of its own.
 */
package tech.ixdevel.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

class LemonEventManagerTest {

    private static final String APP_ID = "manager-test";

    private final LemonEventManager manager = LemonEventManager.getInstance();

    /**
     * JUnit builds a new instance for each test, and handler is per instance, so the count starts
     * at 0 in each test.
     */
    private int timeouts = 0;

    private final BaseEventHandler handler = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage message) {
            return null;
        }

        @Override
        public void onTimeout() {
            timeouts++;
        }
    };

    @Test
    void moduleHandlerStaysAndRequestHandlerAnswersOnce() {
        assertTrue(manager.registHandler(EBiz.BIZ_DATA, APP_ID, 1, 2, handler));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, APP_ID, 1, 2));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, APP_ID, 1, 2));
        // Lookups are scoped by appId, so the same module and command under another appId finds
        // nothing.
        assertNull(manager.getHandler(EBiz.BIZ_DATA, "other-app", 1, 2));
        manager.unregistHandler(EBiz.BIZ_DATA, APP_ID, 1, 2);
        assertNull(manager.getHandler(EBiz.BIZ_DATA, APP_ID, 1, 2));

        assertTrue(manager.registHandler(EBiz.BIZ_SYS, APP_ID, 3L, handler));
        assertSame(handler, manager.getHandler(EBiz.BIZ_SYS, APP_ID, 3L));
        // The second lookup of request id 3 returns null because the first one removed it.
        assertNull(manager.getHandler(EBiz.BIZ_SYS, APP_ID, 3L));

        // Registration returns false for an empty appId or a null handler.
        assertFalse(manager.registHandler(EBiz.BIZ_DATA, "", 1, 2, handler));
        assertFalse(manager.registHandler(EBiz.BIZ_SYS, APP_ID, 5L, null));
    }

    @Test
    void checkDropsOnlyOldRequestHandlersAndCallsOnTimeout() throws InterruptedException {
        manager.registHandler(EBiz.BIZ_DATA, APP_ID, 6L, handler);
        // The 1.1 s sleep makes request 6 older than request 7 by more than a second, as measured
        // from the wrapper's wall-clock timestamps.
        Thread.sleep(1100);
        manager.registHandler(EBiz.BIZ_DATA, APP_ID, 7L, handler);

        // With argument 0, the old entry 6 is dropped and its onTimeout called once, while entry
        // 7, registered just before, is kept.
        manager.check(0);

        assertEquals(1, timeouts);
        assertNull(manager.getHandler(EBiz.BIZ_DATA, APP_ID, 6L));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, APP_ID, 7L));
    }

    @Test
    void clearingDropsRequestHandlersOnly() {
        manager.registHandler(EBiz.BIZ_DATA, APP_ID, 8, 9, handler);
        manager.registHandler(EBiz.BIZ_DATA, APP_ID, 10L, handler);
        manager.clearRequestHandler();
        manager.registHandler(EBiz.BIZ_MONITOR, APP_ID, 11L, handler);
        // clear also removes the BIZ_MONITOR request entry 11. The module entry 8, 9 survives both
        // calls, and clearing calls no onTimeout.
        manager.clear();

        assertNull(manager.getHandler(EBiz.BIZ_DATA, APP_ID, 10L));
        assertNull(manager.getHandler(EBiz.BIZ_MONITOR, APP_ID, 11L));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, APP_ID, 8, 9));
        assertEquals(0, timeouts);
    }
}
