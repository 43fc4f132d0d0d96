package tech.ixdevel;

import tech.ixdevel.event.BaseEventHandler;

/**
 * Hears whether a package was sent; the handler, when not null, gets the reply.
 */
public abstract class BaseMessageSendListener {

    private BaseEventHandler handler;

    public BaseMessageSendListener(BaseEventHandler handler) {
        this.handler = handler;
    }

    public BaseEventHandler getHandler() {
        return handler;
    }

    public abstract void onFail(ELemonErrorCode errorCode);

    public abstract void onSendComplete();
}
