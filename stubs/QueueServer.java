/*
 * Stand-in for the two servers the library talks to and that can't be had here: the auth host,
 * which gives a server key for a dev_key and app_key, and the Amazon SQS queues, which take
 * messages by Action=SendMessage. Requests reach it as /<original host>/<original path and query>
 * when the library's ua.endpoint property points at it.
 *
 * Run: java stubs/QueueServer.java PORT DEV_KEY APP_KEY SERVER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class QueueServer implements HttpHandler {
    private final HttpServer server;
    private final String devKey;
    private final String appKey;
    private final String serverKey;
    private final Map<String, List<String>> queues = new HashMap<>();
    private final AtomicInteger authRequests = new AtomicInteger();

    private QueueServer(int port, String devKey, String appKey, String serverKey) throws IOException {
        this.devKey = devKey;
        this.appKey = appKey;
        this.serverKey = serverKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on the port, or on a free one for port 0. */
    public static QueueServer start(int port, String devKey, String appKey, String serverKey) throws IOException {
        return new QueueServer(port, devKey, appKey, serverKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The message bodies a queue path such as /AWS_ACCOUNT_ID/active_user received, in order. */
    public synchronized List<String> received(String queuePath) {
        List<String> bodies = queues.get(queuePath);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    public int authRequests() {
        return authRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Only POST is handled; the SQS query API also accepts GET, which gets 405 here.
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            // Action is read only from the URL query, whereas SQS also reads it from the form
            // body.
            if ("SendMessage".equals(parseForm(query == null ? "" : query).get("Action"))) {
                String path = exchange.getRequestURI().getPath();
                sendMessage(exchange, path.substring(path.indexOf('/', 1)), form.get("MessageBody"));
            } else {
                authRequests.incrementAndGet();
                if (devKey.equals(form.get("dev_key")) && appKey.equals(form.get("app_key"))) {
                    reply(exchange, 200, "{\"server\":\"" + serverKey + "\"}");
                } else {
                    reply(exchange, 403, "");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void sendMessage(HttpExchange exchange, String queuePath, String body) throws IOException {
        if (body == null) {
            reply(exchange, 400, "<ErrorResponse><Error><Code>MissingParameter</Code></Error></ErrorResponse>");
            return;
        }
        synchronized (this) {
            // A path not seen before becomes a new queue, whereas SQS answers with an error for a
            // queue that doesn't exist.
            if (!queues.containsKey(queuePath)) {
                queues.put(queuePath, new ArrayList<String>());
            }
            // No size limit here, whereas SQS rejects a message body over 256 KiB.
            queues.get(queuePath).add(body);
        }
        System.out.println(queuePath + " " + body);
        reply(exchange, 200, "<SendMessageResponse><SendMessageResult><MD5OfMessageBody>" + md5(body)
                + "</MD5OfMessageBody><MessageId>" + UUID.randomUUID()
                + "</MessageId></SendMessageResult></SendMessageResponse>");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        QueueServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("QueueServer listening on http://127.0.0.1:" + server.port());
    }
}
