package tech.ixdevel;

/**
 * Implemented by the caller and handed to LemonService.init.
 */
public abstract class BaseConnectionListener {

    /**
     * The gateway accepted the appId.
     */
    public abstract void onRegistry();

    /**
     * The connection went down; a reconnect follows unless stop() was called.
     */
    public abstract void onClosed();

    public abstract void onStopped();
}
