/*
 * Process-wide registry that routes incoming packages to handlers. It keeps two pools. Persistent
 * handlers are keyed by business type, app id, module and command, and stay until they are
 * unregistered. One-shot handlers are keyed by business type, app id and requestId. A one-shot
 * handler is dropped on its first lookup, by check once it is too old, or by clearRequestHandler
 * and clear. Every public method is synchronized on the single instance, so both maps are guarded
 * by that one monitor.
 */
package tech.ixdevel.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.ixdevel.server.base.net.codec.EBiz;

public class LemonEventManager {

    /**
     * Persistent handlers keyed by the module/command form of createKey; registering an existing
     * key again replaces the earlier handler.
     */
    private Map<String, BaseEventHandler> handlerPool = new HashMap<>(1);

    /**
     * One-shot handlers wrapped with a timestamp that check compares against
     * System.currentTimeMillis; every key here is built by the requestId form of createKey.
     */
    private Map<String, EventWrapper> eventHandlerPool = new HashMap<>(1);

    /**
     * The JVM builds INSTANCE when getInstance first touches Holder, giving lazy creation without
     * explicit locking.
     */
    private static final class Holder {
        public static final LemonEventManager INSTANCE = new LemonEventManager();
    }

    public static LemonEventManager getInstance() {
        return Holder.INSTANCE;
    }

    private LemonEventManager() {

    }

    /**
     * An empty key means the input is rejected. Example: BIZ_SYS, module 1, command 2 gives
     * "sys|65538", since 1 << 16 | 2 = 65538. BIZ_DATA puts a separator after appId, so appId
     * "app" gives "biz|app|65538". Keys stay distinct only while commandId fits in 0..65535. Module
     * and command both zero give the bare prefix.
     */
    private String createKey(EBiz biz, String appId, int moduleId, int commandId) {
        String key = "";

        if (biz == EBiz.BIZ_SYS) {
            key = "sys|";
        } else if (biz == EBiz.BIZ_DATA) {
            if (appId == null || appId.isEmpty()) {
                return key;
            }

            key = "biz|" + appId + "|";
        } else if (biz == EBiz.BIZ_MONITOR) {
            key = "monitor|";
        } else {
            return key;
        }

        if (moduleId == 0 && commandId == 0) {
            return key;
        }

        int packageId = moduleId << 16 | commandId;

        return key + packageId;
    }

    /**
     * The base key already ends in a separator, so BIZ_SYS with requestId 7 gives "sys||req|7",
     * and BIZ_DATA with appId "app" gives "biz|app||req|7".
     */
    private String createKey(EBiz biz, String appId, long requestId) {
        String key = createKey(biz, appId, 0, 0);

        key = key + "|req|" + requestId;

        return key;
    }

    /**
     * Returns false for a rejected key or a null handler; otherwise the handler is stored and
     * answers every later matching lookup until unregistHandler.
     */
    public synchronized boolean registHandler(EBiz bizType, String appId, int moduleId, int commandId, BaseEventHandler handler) {
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()) {
            return false;
        }

        if (handler == null) {
            return false;
        }

        handlerPool.put(key, handler);

        return true;
    }

    public synchronized boolean registHandler(EBiz bizType, String appId, long requestId, BaseEventHandler handler) {
        String key = createKey(bizType, appId, requestId);
        if (key.isEmpty()) {
            return false;
        }

        if (handler == null) {
            return false;
        }

        eventHandlerPool.put(key, new EventWrapper(handler));

        return true;
    }

    /**
     * Removing a key that was never registered leaves the pool unchanged.
     */
    public synchronized void unregistHandler(EBiz bizType, String appId, int moduleId, int commandId) {
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()) {
            return;
        }

        handlerPool.remove(key);
    }

    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, int moduleId, int commandId) {
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()) {
            return null;
        }

        return handlerPool.get(key);
    }

    /**
     * The entry is removed as it is read, so each registered request handler is returned at most
     * once; a second reply with the same requestId gets null.
     */
    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, long requestId) {
        String key = createKey(bizType, appId, requestId);
        if (key.isEmpty()) {
            return null;
        }

        EventWrapper wrapper = eventHandlerPool.get(key);

        eventHandlerPool.remove(key);

        if (wrapper == null) {
            return null;
        }

        return wrapper.getHandler();
    }

    /**
     * interval is in seconds and the elapsed milliseconds are integer-divided. For example, with
     * interval 5, an entry 5999 ms old gives 5, which is not greater than 5, so it is kept; at
     * 6000 ms it gives 6, so onTimeout runs and the entry is dropped.
     */
    public synchronized void check(int interval) {
        long current = System.currentTimeMillis();
        Iterator<Map.Entry<String, EventWrapper>> it = eventHandlerPool.entrySet().iterator();
        Map.Entry<String, EventWrapper> item = null;
        EventWrapper wrapper = null;
        while (it.hasNext()) {
            item = it.next();
            wrapper = item.getValue();
            if (!item.getKey().contains("|req|")) {
                // 对于非请求回应报文不做检查
                continue;
            }

            if ((current - wrapper.getTimestamp()) / 1000 > interval) {
                if (wrapper.getHandler() != null) {
                    wrapper.getHandler().onTimeout();
                }

                // Removing through the iterator lets entries be dropped during the loop without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    public synchronized void clearRequestHandler() {
        Iterator<Map.Entry<String, EventWrapper>> it = eventHandlerPool.entrySet().iterator();
        Map.Entry<String, EventWrapper> item = null;
        while (it.hasNext()) {
            item = it.next();
            if (item.getKey().contains("|req|")) {
                it.remove();
            }
        }
    }

    /**
     * Only the request pool is emptied; persistent handlers in handlerPool survive.
     */
    public synchronized void clear() {
        eventHandlerPool.clear();
    }

}
