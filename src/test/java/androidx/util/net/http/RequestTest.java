/*
 * Starts a local HTTP server whose handler echoes the request's Authorization header as the body.
 * It then sends a Request with credentials and compares the echo to a single-line Basic header.
 */
package androidx.util.net.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void credentialsGoAsOneBasicAuthorizationHeader() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text null, so the assertion fails
            // rather than the handler.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The password is long enough that the encoded value passes 76 characters, where
            // MIME-style Base64 would insert a line break.
            Response response = new Request(Request.GET, "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .setCredentials("mokoena", "a long secret that Base64 would wrap past 76 characters").send();
            assertEquals("Basic " + Base64.getEncoder().encodeToString("mokoena:a long secret that Base64 would wrap past 76 characters".getBytes(StandardCharsets.UTF_8)),
                    response.asString());
        } finally {
            server.stop(0);
        }
    }
}
