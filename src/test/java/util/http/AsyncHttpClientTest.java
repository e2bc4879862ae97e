package util.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void await(AsyncHttpClient client, int id) throws InterruptedException {
        for (int i = 0; i < 200 && client.getStatus(id) == AsyncHttpRequest.STATE_HANDLING; i++) Thread.sleep(25);
    }

    @Test
    public void getAndPostGiveTheServersAnswer() throws Exception {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        int get = client.httpGet(base + "/scores");
        int post = client.httpPost(base + "/name", "name=Ann");
        assertNotEquals(get, post);
        await(client, get);
        await(client, post);
        assertTrue(client.isReady(get));
        assertEquals(200, client.getResponseCode(get));
        assertEquals("GET /scores", client.getResponseBody(get));
        assertEquals("text/plain", client.getContentType(get));
        assertEquals("POST /name name=Ann", client.getResponseBody(post));
        client.finishRequest(get);
        assertTrue(client.isFailed(get));
        assertEquals(-1, client.getResponseCode(get));
    }

    @Test
    public void anErrorStatusIsStillAResponse() throws Exception {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        int id = client.httpGet(base + "/missing");
        await(client, id);
        assertTrue(client.isReady(id));
        assertEquals(404, client.getResponseCode(id));
    }

    @Test
    public void nothingListeningEndsInFailure() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        int id = client.httpGet("http://127.0.0.1:" + port + "/");
        await(client, id);
        assertTrue(client.isFailed(id));
        assertEquals(-1, client.getResponseCode(id));
    }
}
