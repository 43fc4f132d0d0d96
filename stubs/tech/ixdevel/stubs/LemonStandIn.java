/*
 * Stand-in for the two servers the library talks to, for trying the example and for the tests; it
 * is neither real server. Balancer: HTTP GET /lb lists this gateway for an appId it serves. Gateway:
 * TCP on 127.0.0.1, speaking the package format through the project's own codec. HTTP GET /push
 * sends a text to the connections bound to a user.
 *
 * Usage: LemonStandIn httpPort gatewayPort appId...
 */
package tech.ixdevel.stubs;

import com.alibaba.fastjson.JSON;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import tech.ixdevel.protocol.LemonBase;
import tech.ixdevel.protocol.LemonErrorCode.LemonServerErrorCode;
import tech.ixdevel.protocol.LemonGateway;
import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EDecodeCode;
import tech.ixdevel.server.base.net.codec.EPackage;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;
import tech.ixdevel.server.base.net.pdu.LemonHeartbeatPackage;

/**
 * One daemon thread accepts gateway sockets and starts a thread per Connection, which adds raw
 * reads to a buffer and decodes as many whole packages as it holds before discarding the consumed
 * bytes. Heartbeats get a heartbeat back. Data packages with a requestId are written back
 * unchanged. System packages of module 2 are answered for commands 1, 5, 7 and 9 only, with the
 * request's header copied and the command id raised by one. Registry succeeds only for the appIds
 * given at start, and bind stores the userId that push later matches. The connections list is
 * shared by the accept, connection and HTTP threads, and a connection leaves it when its read loop
 * ends.
 */
public class LemonStandIn {

    private static final String HOST = "127.0.0.1";

    private int httpPort;

    private int gatewayPort;

    private Collection<String> appIds;

    private HttpServer httpServer;

    private ServerSocket gatewayServer;

    private HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private List<Connection> connections = new CopyOnWriteArrayList<>();

    /**
     * Data packages that came back without a requestId: the replies of the client's notify handlers.
     */
    public BlockingQueue<LemonBasePackage> replies = new LinkedBlockingQueue<>();

    public LemonStandIn(int httpPort, int gatewayPort, Collection<String> appIds) {
        this.httpPort = httpPort;
        this.gatewayPort = gatewayPort;
        this.appIds = appIds;
    }

    public static void main(String[] args) throws Exception {
        LemonStandIn standIn = new LemonStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Arrays.asList(args).subList(2, args.length));
        standIn.startHttp();
        standIn.startGateway();
        System.out.println("balancer: http://" + HOST + ":" + args[0] + "/lb, gateway: " + HOST + ":" + args[1]
                + ", appIds: " + standIn.appIds);
    }

    public void startHttp() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        httpServer.createContext("/lb", exchange -> {
            String appId = exchange.getRequestHeaders().getFirst("appId");
            Map<String, Object> answer = new HashMap<>();
            if (appIds.contains(appId)) {
                Map<String, Object> gateway = new HashMap<>();
                gateway.put("host", HOST);
                gateway.put("port", gatewayPort);
                answer.put("code", 0);
                answer.put("data", Arrays.asList(gateway));
            } else {
                answer.put("code", 1);
                answer.put("data", "appId not served: " + appId);
            }
            answer(exchange, JSON.toJSONString(answer));
        });
        httpServer.createContext("/push", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
            int sent = push(query.get("userId"), Integer.parseInt(query.get("moduleId")),
                    Integer.parseInt(query.get("commandId")), query.get("text"));
            answer(exchange, "sent to " + sent + " connection(s)\n");
        });
        httpServer.start();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public void stopHttp() {
        httpServer.stop(0);
    }

    public void startGateway() throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, gatewayPort));
        gatewayServer = server;

        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Connection connection = new Connection(server.accept());
                        connections.add(connection);
                        new Thread(connection).start();
                    }
                } catch (IOException e) {
                    System.out.println("gateway stopped accepting: " + e.getMessage());
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the listening socket and every connection, as a gateway going down does.
     */
    public void stopGateway() throws IOException {
        gatewayServer.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    /**
     * Sends a data package without a requestId to each connection bound to userId: for module 2
     * command 11 the body is a LemonPduMsgNotify, else the text's bytes. Returns how many got it.
     */
    public int push(String userId, int moduleId, int commandId, String text) throws IOException {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(moduleId);
        pack.setCommandId(commandId);
        if (moduleId == 2 && commandId == 11) {
            pack.setBody(LemonGateway.LemonPduMsgNotify.newBuilder().setData(text).build().toByteArray());
        } else {
            pack.setBody(text.getBytes(StandardCharsets.UTF_8));
        }

        int sent = 0;
        for (Connection connection : connections) {
            if (userId.equals(connection.userId)) {
                connection.write(pack);
                sent++;
            }
        }
        return sent;
    }

    private class Connection implements Runnable {

        private Socket socket;

        private volatile String userId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            ByteBuf buffer = Unpooled.buffer();
            byte[] chunk = new byte[4096];
            try {
                InputStream input = socket.getInputStream();
                int read;
                while ((read = input.read(chunk)) > 0) {
                    buffer.writeBytes(chunk, 0, read);
                    LemonBasePackage request = new LemonBasePackage();
                    while (request.decode(buffer) == EDecodeCode.DECODE_RETCODE_SUCCESS) {
                        handle(request);
                        request = new LemonBasePackage();
                    }
                    buffer.discardReadBytes();
                }
            } catch (Exception e) {
                System.out.println("gateway connection: " + e);
            } finally {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    System.out.println("gateway close: " + e);
                }
            }
        }

        synchronized void write(LemonBasePackage pack) throws IOException {
            ByteBuf buffer = Unpooled.buffer();
            pack.encode(buffer);
            socket.getOutputStream().write(ByteBufUtil.getBytes(buffer));
        }

        private void handle(LemonBasePackage request) throws Exception {
            if (request.isHeartbeat()) {
                System.out.println("gateway <- heartbeat");
                write(new LemonHeartbeatPackage());
                return;
            }

            System.out.println("gateway <- biz " + request.getBizType() + " module " + request.getModuleId()
                    + " command " + request.getCommandId() + " requestId " + request.getHeader().getRequestId());
            if (request.getBizType() == EBiz.BIZ_DATA) {
                if (request.getHeader().useRequest()) {
                    // The app's echo back end: same header, same body.
                    write(request);
                } else {
                    System.out.println("gateway <- notify reply: " + new String(request.getBody(), StandardCharsets.UTF_8));
                    replies.add(request);
                }
                return;
            }

            if (request.getBizType() != EBiz.BIZ_SYS || request.getModuleId() != 2) {
                return;
            }

            MessageLite body;
            switch (request.getCommandId()) {
                case 1: {
                    String appId = LemonGateway.LemonPduRegistryReq.parseFrom(request.getBody()).getAppId();
                    body = LemonGateway.LemonPduRegistryResp.newBuilder()
                            .setResult(appIds.contains(appId) ? LemonServerErrorCode.LEMON_SERVER_SUCCESS
                                    : LemonServerErrorCode.LEMON_SERVER_FAILED)
                            .build();
                    break;
                }
                case 5: {
                    userId = LemonGateway.LemonPduBindUserReq.parseFrom(request.getBody()).getUserId();
                    body = LemonGateway.LemonPduBindUserResp.newBuilder()
                            .setResult(LemonServerErrorCode.LEMON_SERVER_SUCCESS)
                            .build();
                    break;
                }
                case 7: {
                    body = transitHttp(LemonGateway.LemonPduTransitHttpMsgReq.parseFrom(request.getBody()));
                    break;
                }
                case 9: {
                    body = LemonGateway.LemonPduPingResp.newBuilder()
                            .setData(LemonGateway.LemonPduPingReq.parseFrom(request.getBody()).getData())
                            .build();
                    break;
                }
                default: {
                    return;
                }
            }

            LemonBasePackage response = new LemonBasePackage();
            response.copyHeaderFrom(request);
            response.setCommandId(request.getCommandId() + 1);
            response.setBody(body.toByteArray());
            write(response);
        }
    }

    private MessageLite transitHttp(LemonGateway.LemonPduTransitHttpMsgReq request) {
        LemonGateway.LemonPduTransitHttpMsgResp.Builder builder = LemonGateway.LemonPduTransitHttpMsgResp.newBuilder();
        try {
            HttpRequest.Builder httpRequest = HttpRequest.newBuilder(URI.create(request.getUrl()))
                    .method(request.getMethod().name(), request.getData().isEmpty()
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(request.getData()));
            for (LemonBase.LemonHttpHeader header : request.getHeadersList()) {
                httpRequest.header(header.getKey(), header.getValue());
            }
            HttpResponse<String> response = httpClient.send(httpRequest.build(), HttpResponse.BodyHandlers.ofString());
            builder.setStatus(response.statusCode()).setBody(response.body());
        } catch (Exception e) {
            // 502 Bad Gateway: the request could not be performed.
            builder.setStatus(502).setBody(e.toString());
        }
        return builder.build();
    }
}
