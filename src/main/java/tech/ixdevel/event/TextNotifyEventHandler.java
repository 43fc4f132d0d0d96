/*
 * Parses a notify package body as a LemonGateway.LemonPduMsgNotify and passes its data string to
 * the subclass. It never returns a reply, so nothing is written back.
 */
package tech.ixdevel.event;

import tech.ixdevel.protocol.LemonGateway;
import tech.ixdevel.server.base.net.pdu.LemonBasePackage;

public abstract class TextNotifyEventHandler extends BaseEventHandler {

    public abstract void handleMsg(String data);

    @Override
    public LemonBasePackage handleMessage(LemonBasePackage message) throws Exception {
        if (message == null) {
            System.out.println("wrong notify message");
            return null;
        }

        if (message.getBody() == null) {
            System.out.println("wrong message.getBody()");
            return null;
        }

        // A body that fails to parse throws out of handleMessage to the caller.
        LemonGateway.LemonPduMsgNotify notify = LemonGateway.LemonPduMsgNotify.parseFrom(message.getBody());

        this.handleMsg(notify.getData());

        return null;
    }
}
