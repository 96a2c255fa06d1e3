// Stand-in for the push SDK's backend (the server behind domesticurl/overseasurl in cmpush_config):
// answers POST /rpc/device/register, /rpc/user/bind and /rpc/feedback/android and keeps each
// request so the example and tests can read what the SDK sent.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer {
    public static final int PORT = 18765;

    public static class Request {
        public final String path;
        public final String body;

        Request(String path, String body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private volatile int responseCode = 200;

    /** Starts serving on the port at once. */
    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(new Request(exchange.getRequestURI().getPath(), body));
                exchange.sendResponseHeaders(responseCode, -1);
                exchange.close();
            }
        };
        server.createContext("/rpc/device/register", handler);
        server.createContext("/rpc/user/bind", handler);
        server.createContext("/rpc/feedback/android", handler);
        server.start();
    }

    /** The code every later request gets: 200, or another to play a server that refuses. */
    public void setResponseCode(int code) {
        responseCode = code;
    }

    /** The oldest request not read yet, waiting up to timeoutMillis for one; null if none came. */
    public Request poll(long timeoutMillis) throws InterruptedException {
        return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
