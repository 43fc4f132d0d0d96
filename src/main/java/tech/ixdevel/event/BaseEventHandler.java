/*
 * Base for handlers that take a decoded package and may return a reply package; a timeout only
 * prints a message.
 */
package tech.ixdevel.event;

import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

public abstract class BaseEventHandler {

    public abstract LemonBasePackage handleMessage(LemonBasePackage message) throws Exception;

    public void onTimeout() {
        System.out.println("response timeout");

    }

}
