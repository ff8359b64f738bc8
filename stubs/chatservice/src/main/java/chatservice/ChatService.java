/*
 * Stand-in for the outside chat service that answers the messages sent to a ChatGPT user (property
 * chatgpt.url), which cannot be had here. It listens on loopback, takes a chat completion request (JSON
 * with "messages", each a "role" and a "content") and answers the last user message with a choice whose
 * message repeats the question ("You asked: ...").
 */
package chatservice;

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

public class ChatService {

    private final HttpServer server;

    private ChatService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on the port (0: any free one). */
    public static ChatService start(int port) throws IOException {
        return new ChatService(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        JSONObject request = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        JSONArray messages = request == null ? null : request.getJSONArray("messages");
        String question = null;
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                question = messages.getJSONObject(i).getString("content");
            }
        }
        int status = question == null ? 400 : 200;
        JSONObject answer = new JSONObject();
        if (question == null) {
            answer.put("error", "no user message");
        } else {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("content", "You asked: " + question);
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("message", message);
            JSONArray choices = new JSONArray();
            choices.add(choice);
            answer.put("choices", choices);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ChatService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 9301);
        System.out.println("Chat service on http://127.0.0.1:" + service.getPort() + "/");
    }
}
