/*
 * Builds a bodyless heartbeat packet marked with system business type through the inherited
 * setters.
 */
package tech.ixdevel.server.base.net.pdu;

import tech.ixdevel.server.base.net.codec.EBiz;
import tech.ixdevel.server.base.net.codec.EPackage;

public class LemonHeartbeatPackage extends LemonBasePackage {
    public LemonHeartbeatPackage()
    {
        setBizType(EBiz.BIZ_SYS);
        setPackageType(EPackage.HEARTBEAT_PACK);
    }
}
