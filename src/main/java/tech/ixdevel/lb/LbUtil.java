/*
 * Asks an HTTP endpoint, with the appId sent as a header, for the list of gateways. It checks the
 * response code and data, converts the data into GatewayService objects and picks one at random.
 * The singleton keeps the last fetched list in services, and each successful call replaces that
 * list.
 */
package tech.ixdevel.lb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.net.HttpClientService;
import tech.ixdevel.net.resp.BaseHttpResponse;

public class LbUtil {

    private List<GatewayService> services = new ArrayList<>();

    private static class Holder {
        public final static LbUtil instance = new LbUtil();
    }

    public static LbUtil getInstance() {
        return Holder.instance;
    }

    private LbUtil() {

    }

    public GatewayService getService(String url, String appId) throws Exception {
        Map<String, String> headers = new HashMap<>(1);

        headers.put("appId", appId);

        String response = HttpClientService.getInstance().syncGet(url, headers);
        // A null or empty body returns null instead of throwing, so callers must handle a null
        // service.
        if (response != null && !response.isEmpty()) {
            BaseHttpResponse lbresp = JSON.parseObject(response, BaseHttpResponse.class);
            if (lbresp.getCode() != 0) {
                throw new BaseLemonException("http response code is not success. code: " + lbresp.getCode() + ", content: " + lbresp.getData());
            }

            if (lbresp.getData() == null) {
                throw new BaseLemonException("http response gateway info is null. code: " + lbresp.getCode() + ", content: " + lbresp.getData());
            }

            // Serializing data back to a JSON string and parsing it as an array turns whatever
            // type data was decoded into a typed list.
            services = JSONObject.parseArray(JSONObject.toJSONString(lbresp.getData()), GatewayService.class);

            return pickOne();
        }

        return null;
    }

    /**
     * 随机负载均衡
     */
    private GatewayService pickOne() {
        // With three services, nextInt(3) yields 0, 1 or 2 with equal chance; a single service is
        // returned without drawing.
        if (services == null || services.size() <= 0) {
            return null;
        }

        if (services.size() == 1) {
            return services.get(0);
        }

        int index = new Random().nextInt(services.size());
        return services.get(index);
    }

}
