/*
 * Host and port of one gateway, held as a plain bean with getters and setters.
 */
package tech.ixdevel.lb;

public class GatewayService {

    private String host;

    private int port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
