package tech.ixdevel.event;

/**
 * A request handler with the wall-clock millis at which it was wrapped, which check ages.
 */
public class EventWrapper {

    private BaseEventHandler handler;

    private long timestamp;

    public EventWrapper(BaseEventHandler handler) {
        this.handler = handler;
        this.timestamp = System.currentTimeMillis();
    }

    public BaseEventHandler getHandler() {
        return handler;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
