/*
 * Sends one request through an OkHttp client carrying HeaderInterceptor to a loopback JDK
 * HttpServer. It checks that the server saw a single JSON Content-Type value and still received
 * the request's own X-Kept header. The handler stores the headers in AtomicReferences because it
 * runs on the server's thread, while the assertions run on the test thread after the call returns.
 */
package app.interceptor;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptorTest {

    @Test
    public void requestGoesOnWithJsonContentTypeAndItsOwnHeaders() throws Exception {
        AtomicReference<List<String>> contentType = new AtomicReference<>();
        AtomicReference<String> custom = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            contentType.set(exchange.getRequestHeaders().get("Content-Type"));
            custom.set(exchange.getRequestHeaders().getFirst("X-Kept"));
            // A 204 with length -1 sends no body, so the response has nothing to read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(HeaderInterceptor.INSTANCE).build();
            Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/x").header("X-Kept", "1").build();
            try (Response response = client.newCall(request).execute()) {
                assertEquals(204, response.code());
            }
            // Comparing the whole list checks that there is exactly one Content-Type value,
            // written in exactly this form.
            assertEquals(List.of("application/json;charset=UTF-8"), contentType.get());
            assertEquals("1", custom.get());
        } finally {
            server.stop(0);
        }
    }
}
