/*
 * Lazily created singleton around one shared java.net.http client pinned to HTTP/1.1, used for
 * blocking GET requests. The Holder class builds the instance on the first getInstance call, and
 * class initialization makes that happen once even under concurrent calls.
 */
package tech.ixdevel.net;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

public class HttpClientService {

    private HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static class Holder {
        public final static HttpClientService instance = new HttpClientService();
    }

    public static HttpClientService getInstance() {
        return Holder.instance;
    }

    private HttpClientService() {

    }

    /**
     * Blocking GET that sends the given headers and returns the response body. A failed request
     * throws.
     */
    public String syncGet(String url, Map<String, String> headers) throws Exception {
        // URI.create throws IllegalArgumentException for a malformed URL before any request is
        // made.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).GET();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        // The body is returned whatever the status code. I/O errors and interruption surface as
        // exceptions from send.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
