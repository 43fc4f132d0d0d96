/*
 * Drives the LemonService singleton end to end against LemonStandIn, which serves the load
 * balancer over HTTP on one port and the gateway on another. Connection callbacks and send
 * outcomes are recorded as strings in events, and replies given to the shared collector land in
 * answers. await and answer poll those queues with ten-second limits. Order matters: test 2
 * connects and registers, tests 3 to 7 use that connection, test 8 drops and restores the gateway,
 * test 9 stops, and tests 10 and 11 check cases that must never register.
 */
package tech.ixdevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.protocol.LemonCommandTypes;
import tech.ixdevel.protocol.LemonErrorCode;
import tech.ixdevel.protocol.LemonGateway;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;
import tech.ixdevel.stubs.LemonStandIn;

/**
 * Drives the LemonService singleton as a caller does, against the stand-in servers; the tests run
 * in order because they share its one connection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LemonServiceTest {

    private static final String APP_ID = "service-test";

    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private static final BlockingQueue<LemonBasePackage> answers = new LinkedBlockingQueue<>();

    private static final BaseConnectionListener listener = new BaseConnectionListener() {
        @Override
        public void onRegistry() {
            events.add("registry");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }
    };

    /**
     * Returns null, so no reply is written back for anything it collects.
     */
    private static final BaseEventHandler collector = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage message) {
            answers.add(message);
            return null;
        }
    };

    private static LemonStandIn standIn;

    private static String url;

    private static int gatewayPort;

    /**
     * Every test instance gets the same singleton, which is why state carries from one test to the
     * next.
     */
    private final LemonService service = LemonService.getInstance();

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startBalancer() throws Exception {
        // Only the HTTP side starts here. The gateway stays down until test 2, after start, to
        // show that the service waits for it.
        int httpPort = freePort();
        gatewayPort = freePort();
        url = "http://127.0.0.1:" + httpPort + "/lb";
        standIn = new LemonStandIn(httpPort, gatewayPort, Arrays.asList(APP_ID));
        standIn.startHttp();
    }

    @AfterAll
    static void stopAll() throws Exception {
        LemonService.getInstance().stop();
        standIn.stopGateway();
        standIn.stopHttp();
    }

    /**
     * Skips other events until the wanted one arrives, with one deadline shared by all polls. For
     * example, with sent then registry queued, await("registry") drops sent and returns. A null
     * from poll after the deadline fails the test.
     */
    private static void await(String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        String next;
        do {
            next = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(next, "no " + event);
        } while (!event.equals(next));
    }

    private static LemonBasePackage answer() throws InterruptedException {
        LemonBasePackage answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer, "no answer");
        return answer;
    }

    /**
     * Records sent or failed in events, so tests can await or check the send outcome.
     */
    private static BaseMessageSendListener sendListener(BaseEventHandler handler) {
        return new BaseMessageSendListener(handler) {
            @Override
            public void onFail(ELemonErrorCode errorCode) {
                events.add("failed");
            }

            @Override
            public void onSendComplete() {
                events.add("sent");
            }
        };
    }

    private static LemonBasePackage dataPackage(String text) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setModuleId(5);
        pack.setCommandId(6);
        pack.setBody(text.getBytes(StandardCharsets.UTF_8));
        return pack;
    }

    @Test
    @Order(1)
    void initAndOnNotifyRejectBadArguments() {
        // An empty URL and a null appId fail with distinct messages. onNotify refuses module id 0
        // and null handlers of either kind.
        assertEquals("wrong url", assertThrows(BaseLemonException.class, () -> service.init("", APP_ID, listener)).getMessage());
        assertEquals("wrong appId", assertThrows(BaseLemonException.class, () -> service.init(url, null, listener)).getMessage());
        assertThrows(BaseLemonException.class, () -> service.onNotify(0, 1, collector));
        assertThrows(BaseLemonException.class, () -> service.onNotify(1, 1, null));
        assertThrows(BaseLemonException.class, () -> service.onNotify((TextNotifyEventHandler) null));
    }

    @Test
    @Order(2)
    void startBeforeTheGatewayListensRegistersOnceItDoes() throws Exception {
        service.init(url, APP_ID, listener);
        service.start();
        Thread.sleep(1000);
        // One second with the gateway down leaves events empty, so failed connect attempts raise
        // neither registry nor closed.
        assertTrue(events.isEmpty());

        standIn.startGateway();

        await("registry");
    }

    @Test
    @Order(3)
    void pingGetsItsAnswer() throws Exception {
        service.ping(sendListener(collector));

        LemonBasePackage answer = answer();
        assertEquals(10, answer.getCommandId());
        assertEquals("test ping", LemonGateway.LemonPduPingResp.parseFrom(answer.getBody()).getData());
    }

    @Test
    @Order(4)
    void sendGetsItsReplyOnce() throws Exception {
        service.send(dataPackage("echo me"), sendListener(collector));
        await("sent");

        assertArrayEquals("echo me".getBytes(StandardCharsets.UTF_8), answer().getBody());
        // The 300 ms poll returning null shows that the reply reached the collector only once.
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(5)
    void httpMessageIsPerformedByTheGateway() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("appId", APP_ID);
        // Asking the gateway to fetch the balancer URL returns the balancer's answer, which must
        // name the gateway's port.
        service.sendHttpMessage(url, "", LemonCommandTypes.HttpMethod.GET, headers, sendListener(collector));

        LemonGateway.LemonPduTransitHttpMsgResp response = LemonGateway.LemonPduTransitHttpMsgResp.parseFrom(answer().getBody());
        assertEquals(200, response.getStatus());
        assertTrue(response.getBody().contains("\"port\":" + gatewayPort), response.getBody());
    }

    @Test
    @Order(6)
    void boundUserGetsTextPush() throws Exception {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        service.onNotify(new TextNotifyEventHandler() {
            @Override
            public void handleMsg(String data) {
                texts.add(data);
            }
        });
        service.bindUserId("user-7", collector);
        assertEquals(LemonErrorCode.LemonServerErrorCode.LEMON_SERVER_SUCCESS,
                LemonGateway.LemonPduBindUserResp.parseFrom(answer().getBody()).getResult());

        assertEquals(1, standIn.push("user-7", 2, 11, "hello"));

        assertEquals("hello", texts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(7)
    void moduleCommandPushReachesHandlerAndItsReplyTheGateway() throws Exception {
        service.onNotify(3, 4, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(message);
                reply.setBody(("got " + new String(message.getBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return reply;
            }
        });

        assertEquals(1, standIn.push("user-7", 3, 4, "news"));

        LemonBasePackage reply = standIn.replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals(3, reply.getModuleId());
        assertArrayEquals("got news".getBytes(StandardCharsets.UTF_8), reply.getBody());
    }

    @Test
    @Order(8)
    void reconnectsAfterTheGatewayDrops() throws Exception {
        // Stopping the gateway yields closed, and restarting it yields registry again without
        // another start call.
        standIn.stopGateway();
        await("closed");

        standIn.startGateway();

        await("registry");
    }

    @Test
    @Order(9)
    void stopCallsOnStoppedAndLaterSendsCallNoListener() throws Exception {
        service.stop();
        await("stopped");
        // Events are cleared after stopped, so only outcomes of the late send can count.
        events.clear();

        service.send(dataPackage("too late"), sendListener(collector));

        assertFalse(events.contains("sent") || events.contains("failed"));
    }

    @Test
    @Order(10)
    void appIdTheBalancerRefusesNeverRegisters() throws Exception {
        events.clear();
        // The balancer refuses unknown-app, so 1.5 seconds pass with no registry.
        service.init(url, "unknown-app", listener);
        service.start();

        Thread.sleep(1500);

        assertFalse(events.contains("registry"));
    }

    @Test
    @Order(11)
    void stopWhileAConnectIsPendingArmsNoReconnect() throws Exception {
        // With the gateway down, the connect is still pending when stop runs. Restarting the
        // gateway and waiting 4 seconds must not bring a registry.
        standIn.stopGateway();
        service.init(url, APP_ID, listener);
        service.start();
        service.stop();
        Thread.sleep(1000);
        standIn.startGateway();

        Thread.sleep(4000);

        assertFalse(events.contains("registry"));
    }
}
