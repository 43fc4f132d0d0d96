/*
 * Singleton TCP client that connects to an endpoint obtained from LbUtil, registers the app id and
 * sends packages whose replies are routed to handlers by request id. init stores url, appId and
 * listener; start builds a two-thread pool and a TcpClient, launches the timer once and connects
 * on a pool thread. contextListener reacts to the connection: onActive marks the service running,
 * turns heartbeat and event checks on, turns reconnect off and sends the registry request, while
 * onException drops the client and arms reconnect unless stop was called. The three timer tasks
 * tick at fixed rates and only act while their flag is set.
 */
package tech.ixdevel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.lb.LbUtil;
import tech.ixdevel.net.BaseContextListener;
import tech.ixdevel.net.TcpClient;
import tech.ixdevel.protocol.LemonBase;
import tech.ixdevel.protocol.LemonCommandTypes;
import tech.ixdevel.protocol.LemonErrorCode;
import tech.ixdevel.protocol.LemonGateway;
import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EPackage;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;
import tech.ixdevel.server.base.net.pdu.LemonHeartbeatPackage;

public class LemonService {
    /**
     * Shared by every send; incrementAndGet makes the first id 1, so 0 remains the value used when
     * no handler is attached.
     */
    private static final AtomicLong requestId = new AtomicLong(0);

    /**
     * Intervals in seconds: reconnect runs every 3 s after a 3 s initial delay; heartbeat and
     * event check run every 30 s starting immediately, and 30 is also passed to check().
     */
    private static final int DEFAULT_RECONNECT_INTERVAL = 3;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 30;
    private static final int DEFAULT_EVENT_CHECK_INTERVAL = 30;

    private String url;
    private String appId;
    private BaseConnectionListener listener;
    private TcpClient client;

    /**
     * Holder class is initialised on the first getInstance call, and JVM class initialisation
     * guarantees a single construction.
     */
    private static final class Holder {
        public static final LemonService INSTANCE = new LemonService();
    }

    public static LemonService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Set true only in onActive and cleared by stop and onException; send drops everything while
     * false, and start returns early while true.
     */
    private boolean isRunning = false;
    private boolean isStopped = false;
    private ThreadPoolExecutor serviceThreadPool;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Switches read by the timer threads on each tick; flipping one enables or silences its task
     * without cancelling the schedule.
     */
    private boolean startKeepAlive = false;
    private boolean startReconn = false;
    private boolean startEventCheck = false;

    /**
     * The null check makes this run once per instance; stop never shuts the executor down, so a
     * later start reuses the same three tasks, one pool thread each.
     */
    private void launchTimer() {
        if (scheduledExecutorService == null) {

            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("ixdevel-timer-%d").build();
            scheduledExecutorService = Executors.newScheduledThreadPool(3, namedThreadFactory);

            addKeepAliveTask();
            addReconnTask();
            addEventCheckTask();
        }
    }

    private void addKeepAliveTask() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!startKeepAlive) {
                    return;
                }
                System.out.println("heartbeat");
                // Local copy because onException or stop can null the field between the check and
                // the send.
                TcpClient tcpClient = client;
                if (tcpClient != null) {
                    tcpClient.send(new LemonHeartbeatPackage());
                }
            }
        };

        scheduledExecutorService.scheduleAtFixedRate(task, 0, DEFAULT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
    }

    private void addReconnTask() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!startReconn) {
                    return;
                }
                // Caught because a scheduled task that throws has its later executions suppressed,
                // which would end reconnecting for good.
                try {
                    start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        scheduledExecutorService.scheduleAtFixedRate(task, DEFAULT_RECONNECT_INTERVAL, DEFAULT_RECONNECT_INTERVAL, TimeUnit.SECONDS);
    }

    private void addEventCheckTask() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!startEventCheck) {
                    return;
                }
                try {
                    LemonEventManager.getInstance().check(DEFAULT_EVENT_CHECK_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        scheduledExecutorService.scheduleAtFixedRate(task, 0, DEFAULT_EVENT_CHECK_INTERVAL, TimeUnit.SECONDS);
    }

    private void keepAlive() {
        startKeepAlive = true;
    }

    private void stopKeepAlive() {
        startKeepAlive = false;
    }

    private void startReconnect() {
        startReconn = true;
    }

    private void stopReconnect() {
        startReconn = false;
    }

    private void startEventCheck() {
        startEventCheck = true;
    }

    private void stopEventCheck() {
        startEventCheck = false;
    }

    /**
     * Must precede start, which hands url and appId to LbUtil; listener may be null since every
     * use checks it.
     */
    public void init(String url, String appId, BaseConnectionListener listener) throws BaseLemonException {
        if (url == null || url.isEmpty()) {
            throw new BaseLemonException("wrong url");
        }

        if (appId == null || appId.isEmpty()) {
            throw new BaseLemonException("wrong appId");
        }

        this.url = url;
        this.appId = appId;
        this.listener = listener;
    }

    public void start() throws Exception {
        if (isRunning) {
            return;
        }
        // Cleared so that failures after a restart arm reconnect again.
        isStopped = false;

        if (serviceThreadPool == null) {
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("service-pool-%d").build();

            // Fixed two threads with a 1024-slot queue; once both threads are busy and the queue
            // is full, execute throws RejectedExecutionException out of start.
            serviceThreadPool = new ThreadPoolExecutor(
                    2,
                    2,
                    0L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingDeque<>(1024),
                    namedThreadFactory,
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }

        if (client == null) {
            client = new TcpClient();
        }

        launchTimer();

        // The connect runs off the caller's thread, so start returns before the connection is up;
        // LbUtil is asked for an endpoint on every attempt.
        serviceThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect(LbUtil.getInstance().getService(url, appId), appId, contextListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 连接失败，尝试重连
                    if (!isStopped) {
                        // Arming reconnect makes the timer call start every 3 s until onActive
                        // switches it off.
                        startReconnect();
                    }
                }
            }
        });
    }

    /**
     * Executors are left alive, so start can be called again after stop.
     */
    public void stop() {
        isRunning = false;
        // isStopped keeps onException and a failed connect from arming reconnect after a
        // deliberate stop, until start() is called again.
        isStopped = true;
        if (client != null) {
            // Nulling the field makes send return early and lets the next start create a fresh
            // TcpClient.
            client.disconnect();
            client = null;
        }

        stopKeepAlive();
        stopReconnect();
        stopEventCheck();

        // Pending reply handlers are dropped, so replies to requests sent before stop reach no
        // handler.
        LemonEventManager.getInstance().clearRequestHandler();

        if (listener != null) {
            listener.onStopped();
        }
    }

    /**
     * Business data goes out as BIZ_DATA; the system calls below use BIZ_SYS.
     */
    public void send(LemonBasePackage message, BaseMessageSendListener listener) {
        send(EBiz.BIZ_DATA, EPackage.BIZ_PACK, message, listener);
    }

    public void sendHttpMessage(String url, String data, LemonCommandTypes.HttpMethod method,
                                HashMap<String, String> headers, BaseMessageSendListener listener) {
        LemonGateway.LemonPduTransitHttpMsgReq.Builder builder =
                LemonGateway.LemonPduTransitHttpMsgReq.newBuilder()
                .setUrl(url)
                .setData(data)
                .setMethod(method);

        // Added before the caller's headers, so a caller-supplied Content-Type becomes a second
        // entry rather than replacing this one.
        builder.addHeaders(LemonBase.LemonHttpHeader.newBuilder()
                .setKey("Content-Type")
                .setValue("application/json;charset=UTF-8"));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeaders(LemonBase.LemonHttpHeader.newBuilder()
                        .setKey(entry.getKey())
                        .setValue(entry.getValue()));
            }
        }

        LemonBasePackage pack = new LemonBasePackage();
        // Module 2, command 7 carries the HTTP transit request.
        pack.setModuleId(2);
        pack.setCommandId(7);
        pack.setBody(builder.build().toByteArray());

        send(EBiz.BIZ_SYS, EPackage.BIZ_PACK, pack, listener);
    }

    public void ping(BaseMessageSendListener listener) {
        LemonGateway.LemonPduPingReq request = LemonGateway.LemonPduPingReq.newBuilder()
            .setData("test ping")
            .build();

        LemonBasePackage pack = new LemonBasePackage();
        // Module 2, command 9 is the ping, with a fixed payload.
        pack.setModuleId(2);
        pack.setCommandId(9);
        pack.setBody(request.toByteArray());

        send(EBiz.BIZ_SYS, EPackage.BIZ_PACK, pack, listener);
    }

    /**
     * Returns silently when not running, when message is null or when there is no client, so the
     * listener gets neither onFail nor onSendComplete in those cases.
     */
    private void send(EBiz biz, EPackage packageType, LemonBasePackage message, BaseMessageSendListener listener) {
        if (!isRunning) {
            return;
        }

        if (message == null) {
            return;
        }

        TcpClient tcpClient = client;
        if (tcpClient == null) {
            return;
        }

        message.setBizType(biz);
        message.setPackageType(packageType);

        BaseEventHandler handler = null;
        long currentRequestId = 0;
        // A request id is assigned only when a handler exists, e.g. the first such call stamps id
        // 1 and registers the handler under the biz type, appId and 1; without a handler the
        // header id is left as is.
        if (listener != null && listener.getHandler() != null) {
            handler = listener.getHandler();
            // 生成请求ID
            currentRequestId = requestId.incrementAndGet();
            message.getHeader().setRequestId(currentRequestId);
        }
        if (handler != null) {
            // Registered before transmitting so that a fast reply already finds its handler.
            LemonEventManager.getInstance().registHandler(message.getBizType(), appId, currentRequestId, handler);
        }

        // Success only means TcpClient accepted the package; the reply arrives later through the
        // registered handler.
        if (!tcpClient.send(message)) {
            if (listener != null) {
                listener.onFail(ELemonErrorCode.E_LEMON_ERROR_SEND_MESSAGE_FAILED);
            }
        } else {
            if (listener != null) {
                listener.onSendComplete();
            }
        }
    }

    /**
     * Registers a BIZ_DATA handler keyed by module and command under the appId held at call time,
     * so it belongs after init.
     */
    public void onNotify(int moduleId, int commandId, BaseEventHandler handler) throws BaseLemonException {
        if (moduleId == 0 || commandId == 0) {
            throw new BaseLemonException("moduleId or commandId can not be zero!");
        }

        if (handler == null) {
            throw new BaseLemonException("event handler can not be null");
        }

        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, appId, moduleId, commandId, handler);
    }

    public void onNotify(TextNotifyEventHandler handler) throws BaseLemonException {
        if (handler == null) {
            throw new BaseLemonException("text notify event empty!");
        }
        // Text notifications use the fixed pair module 2, command 11.
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, appId, 2, 11, handler);
    }

    /**
     * Called from onActive after isRunning is set; module 2, command 1 carries the registry
     * request.
     */
    private void registryAppId() {
        LemonGateway.LemonPduRegistryReq request = LemonGateway.LemonPduRegistryReq.newBuilder()
                .setAppId(appId)
                .build();

        LemonBasePackage pack = new LemonBasePackage();
        pack.setModuleId(2);
        pack.setCommandId(1);
        pack.setBody(request.toByteArray());

        // The handler parses the reply body and calls onRegistry only when the server result is
        // success; it returns null in every case.
        send(EBiz.BIZ_SYS, EPackage.BIZ_PACK, pack, new OnRegistrySendListener(new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
                System.out.println("message: " + message);

                if (message == null) {
                    return null;
                }

                LemonGateway.LemonPduRegistryResp response = LemonGateway.LemonPduRegistryResp.parseFrom(message.getBody());
                System.out.println("registry resp: " + response);
                if (response.getResult() == LemonErrorCode.LemonServerErrorCode.LEMON_SERVER_SUCCESS
                        && LemonService.this.listener != null) {
                    LemonService.this.listener.onRegistry();
                }
                return null;
            }
        }));
    }

    /**
     * Module 2, command 5; if onBindUserEvent is null no request id is assigned and the reply is
     * not routed.
     */
    public void bindUserId(String userId, BaseEventHandler onBindUserEvent) {
        LemonGateway.LemonPduBindUserReq request = LemonGateway.LemonPduBindUserReq.newBuilder()
            .setUserId(userId)
            .build();
        LemonBasePackage pack = new LemonBasePackage();
        pack.setModuleId(2);
        pack.setCommandId(5);
        pack.setBody(request.toByteArray());

        send(EBiz.BIZ_SYS, EPackage.BIZ_PACK, pack, new OnBindUserSendListener(onBindUserEvent));
    }

    private BaseContextListener contextListener = new BaseContextListener() {
        @Override
        public void onActive(ChannelHandlerContext context) {
            super.onActive(context);
            // isRunning must be true before registryAppId, otherwise send would drop the registry
            // request.
            isRunning = true;
            isStopped = false;

            keepAlive();
            // Reconnect is switched off once connected so the timer stops calling start.
            stopReconnect();
            startEventCheck();

            registryAppId();
        }

        @Override
        public void onException(Throwable cause) {
            if (cause != null) {
                cause.printStackTrace();
            }

            // Clearing isRunning and client makes send drop messages and lets the next start build
            // a new TcpClient.
            isRunning = false;

            client = null;

            // 异常导致下线，尝试重连
            if (!isStopped) {
                startReconnect();
            }

            // Heartbeat and event checks stop even after a deliberate stop, while reconnect stays
            // armed only when isStopped is false.
            stopKeepAlive();
            stopEventCheck();

            if (listener != null) {
                listener.onClosed();
            }
        }

        @Override
        public void onHeartbeat() {
            super.onHeartbeat();
        }
    };

    /**
     * Only logs the outcome of sending the registry request; the server's reply is handled by the
     * handler passed in.
     */
    private class OnRegistrySendListener extends BaseMessageSendListener {

        public OnRegistrySendListener(BaseEventHandler handler) {
            super(handler);
        }

        @Override
        public void onFail(ELemonErrorCode errorCode) {
            System.out.println("send registry app failed. code: " + errorCode);
        }

        @Override
        public void onSendComplete() {
            System.out.println("send registry app completed");
        }
    }

    /**
     * Only logs send outcome; the bind reply goes to the caller's handler.
     */
    private class OnBindUserSendListener extends BaseMessageSendListener {

        public OnBindUserSendListener(BaseEventHandler handler) {
            super(handler);
        }

        @Override
        public void onFail(ELemonErrorCode errorCode) {
            System.out.println("send bind user failed. err: " + errorCode);
        }

        @Override
        public void onSendComplete() {
            System.out.println("send bind user completed");
        }
    }
}
