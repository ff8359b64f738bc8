/*
 * Stand-in for the push server that the multirouter plugin posts its pushes to (property pushServerUrl),
 * which hands them on to the phone vendors' push channels; that server cannot be had here. It listens on
 * loopback and takes the JSON that the plugin posts: "flag" 0 asks for an access token (valid for
 * expiresIn seconds); any other post is a push, taken when it carries a token this gateway gave out.
 * The pushes it took are kept in order and read back with GET /received.
 */
package pushgateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushGateway {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JSONArray received = new JSONArray();

    private PushGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a gateway on the port (0: any free one). */
    public static PushGateway start(int port) throws IOException {
        return new PushGateway(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The pushes taken so far. */
    public synchronized JSONArray received() {
        return (JSONArray) received.clone();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/received")) {
            reply(exchange, received().toJSONString());
            return;
        }
        JSONObject request = JSON.parseObject(read(exchange));
        int flag = request == null ? -1 : request.getIntValue("flag");
        JSONObject data = new JSONObject();
        if (request != null && request.containsKey("flag") && flag == 0) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            data.put("access_token", token);
            data.put("expiresIn", 7200);
            answer.put("code", 0);
            answer.put("data", data);
        } else if (request != null && tokens.contains(request.getString("access_token"))) {
            synchronized (this) {
                received.add(request);
            }
            answer.put("code", 0);
            answer.put("msg", "success");
        } else {
            answer.put("code", 401);
            answer.put("msg", "no valid access_token");
        }
        reply(exchange, answer.toJSONString());
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PushGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 9300);
        System.out.println("Push gateway on http://127.0.0.1:" + gateway.getPort() + "/ (pushes taken: GET /received)");
    }
}
