package tech.ixdevel.net.resp;

/**
 * The load balancer's answer: code 0 and the gateway list in data, or another code and a message.
 */
public class BaseHttpResponse {

    private int code;

    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
