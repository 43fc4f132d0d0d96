/*
 * Command-line client for LemonService. main reads the balancer URL, appId, user id and HTTP URL
 * from its arguments and initializes the singleton with a connection listener. It then registers a
 * text push handler and a module 1 command 1 push handler, starts the service, and blocks until
 * standard input ends before stopping and exiting. Each time the listener hears onRegistry,
 * callGateway sends four requests over the registered connection: bind user, ping, a data package
 * and a gateway-performed HTTP GET. Each request has a handler that prints its answer, and
 * PrintSendListener prints whether the send went out, tagged with a name.
 */
package tech.ixdevel.example;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import tech.ixdevel.BaseConnectionListener;
import tech.ixdevel.BaseMessageSendListener;
import tech.ixdevel.ELemonErrorCode;
import tech.ixdevel.LemonService;
import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.protocol.LemonCommandTypes;
import tech.ixdevel.protocol.LemonGateway;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

/**
 * Does a caller's part: LemonExample balancerUrl appId [userId [httpUrl]]. Stops when standard
 * input ends.
 */
public class LemonExample {

    private static final int NOTIFY_MODULE_ID = 1;
    private static final int NOTIFY_COMMAND_ID = 1;

    public static void main(String[] args) throws Exception {
        final String appId = args.length > 1 ? args[1] : "";
        final String userId = args.length > 2 ? args[2] : "user-1";
        // Missing arguments fall back to defaults. With only a URL and an appId, userId is user-1
        // and httpUrl is the balancer URL itself, so the HTTP request asks the gateway to fetch
        // the balancer's own answer.
        final String httpUrl = args.length > 3 ? args[3] : (args.length > 0 ? args[0] : "");
        final LemonService service = LemonService.getInstance();

        try {
            // An empty URL makes init throw with the message wrong url, and a null appId throws
            // with wrong appId. Either way main returns here, before any handler is registered or
            // the service is started.
            service.init(args.length > 0 ? args[0] : "", appId, new BaseConnectionListener() {
                @Override
                public void onRegistry() {
                    System.out.println("onRegistry");
                    // Requests go out only from here, after the gateway has accepted the appId.
                    // Because onRegistry fires again after a reconnect, the bind and the other
                    // requests are repeated on each registration.
                    callGateway(service, appId, userId, httpUrl);
                }

                @Override
                public void onClosed() {
                    System.out.println("onClosed");
                }

                @Override
                public void onStopped() {
                    System.out.println("onStopped");
                }
            });
        } catch (BaseLemonException e) {
            System.out.println("init failed: " + e.getMessage());
            return;
        }

        service.onNotify(new TextNotifyEventHandler() {
            @Override
            public void handleMsg(String data) {
                System.out.println("text push: " + data);
            }
        });

        // A non-null package returned by this handler is written back to the gateway. Copying the
        // push's header keeps its module id on the reply.
        service.onNotify(NOTIFY_MODULE_ID, NOTIFY_COMMAND_ID, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                String text = new String(message.getBody(), StandardCharsets.UTF_8);
                System.out.println("push module " + message.getModuleId() + " command " + message.getCommandId() + ": " + text);

                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(message);
                reply.setBody(("got " + text).getBytes(StandardCharsets.UTF_8));
                return reply;
            }
        });

        service.start();

        // read blocks and returns -1 only at end of input, so any bytes typed before then are read
        // and thrown away.
        while (System.in.read() != -1) {
            // runs until standard input ends
        }
        // stop leads to onStopped. System.exit then ends the JVM even if non-daemon threads are
        // still running.
        service.stop();
        System.exit(0);
    }

    private static void callGateway(LemonService service, String appId, String userId, String httpUrl) {
        // An answer handler that returns null writes nothing back.
        service.bindUserId(userId, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                System.out.println("bind " + userId + ": " + LemonGateway.LemonPduBindUserResp.parseFrom(message.getBody()).getResult());
                return null;
            }
        });

        service.ping(new PrintSendListener("ping", new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                System.out.println("ping answer: " + LemonGateway.LemonPduPingResp.parseFrom(message.getBody()).getData());
                return null;
            }
        }));

        LemonBasePackage pack = new LemonBasePackage();
        pack.setModuleId(NOTIFY_MODULE_ID);
        pack.setCommandId(2);
        pack.setBody(("hello from " + userId).getBytes(StandardCharsets.UTF_8));
        service.send(pack, new PrintSendListener("send", new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                System.out.println("send answer: " + new String(message.getBody(), StandardCharsets.UTF_8));
                return null;
            }
        }));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("appId", appId);
        // The gateway performs the GET on httpUrl with the appId header and answers with a status
        // and a body, which the handler parses from the reply.
        service.sendHttpMessage(httpUrl, "", LemonCommandTypes.HttpMethod.GET, headers, new PrintSendListener("http", new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                LemonGateway.LemonPduTransitHttpMsgResp response = LemonGateway.LemonPduTransitHttpMsgResp.parseFrom(message.getBody());
                System.out.println("http answer: " + response.getStatus() + " " + response.getBody());
                return null;
            }
        }));
    }

    /**
     * Send listener that prints the name followed by sent on completion, or failed with the error
     * code. The wrapped handler, if not null, still gets the reply.
     */
    private static class PrintSendListener extends BaseMessageSendListener {

        private String name;

        PrintSendListener(String name, BaseEventHandler handler) {
            super(handler);
            this.name = name;
        }

        @Override
        public void onFail(ELemonErrorCode errorCode) {
            System.out.println(name + " failed: " + errorCode);
        }

        @Override
        public void onSendComplete() {
            System.out.println(name + " sent");
        }
    }
}
