/*
 * Stand-in for the app's back ends (the API proxy and the store's server), which cannot be
 * had here. It answers on this machine from the data files under stubs/backend/data: a GET of
 * /a/b is answered with data/a/b.json (or data/a/b itself: a page, a feed or an image), with every
 * "${BASE}" in a text replaced by this server's own URL. Requests that need working out go to the handlers that
 * it holds, each for one back end, in the order added; the first answer wins.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInBackend {
    /** Answers the requests of one back end. */
    public interface Handler {
        /** The answer to the request, or null when it is not this handler's. */
        Answer handle(String method, String path, String query, String body) throws IOException;
    }

    public static class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    final File mDataDir;
    private final List<Handler> mHandlers = new ArrayList<>();
    /** The paths it was asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The push (un)registrations it was sent, as path and body, in order. */
    public final List<String> pushRequests = Collections.synchronizedList(new ArrayList<String>());
    /** The Shopify shop. */
    public final ShopServer shop;
    /** A path end whose next request it answers with a server error (for the tests of failures). */
    public volatile String failNext;

    public StandInBackend(File dataDir) throws IOException {
        mDataDir = dataDir;
        mHandlers.add((method, path, query, body) -> {
            if (path.startsWith("/1/push/") && method.equals("POST")) {
                pushRequests.add(path + " " + body);
                return new Answer(200, "{\"status\":\"ok\"}");
            }
            return null;
        });
        mHandlers.add(shop = new ShopServer(this));
        mHandlers.add(new StoreServer(this));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The data file at that path under the data folder, with ${BASE} filled in; null if none. */
    public String readData(String relativePath) throws IOException {
        File file = new File(mDataDir, relativePath);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${BASE}", getBaseUrl());
    }

    /** Starts a stand-in on a free port with the project's data files. */
    public static StandInBackend start() throws IOException {
        return new StandInBackend(new File(System.getProperty("standin.data", "stubs/backend/data")));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = read(exchange.getRequestBody());
            if (failNext != null && path.endsWith(failNext)) {
                failNext = null;
                send(exchange, 500, "{\"status\":\"error\",\"message\":\"Server error\"}");
                return;
            }
            for (Handler handler : mHandlers) {
                Answer answer = handler.handle(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), body);
                if (answer != null) {
                    send(exchange, answer.status, answer.body);
                    return;
                }
            }
            String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            File file = new File(mDataDir, name + ".json");
            if (!file.isFile()) {
                file = new File(mDataDir, name);
            }
            if (!file.isFile() || !file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
                send(exchange, 404, "{\"status\":\"error\",\"message\":\"Not found\"}");
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            String type = file.getName().endsWith(".png") ? "image/png" : content.length > 0 && content[0] == '<'
                    ? (content[1] == '?' ? "application/atom+xml" : "text/html") : "application/json";
            if (!type.equals("image/png")) {
                content = new String(content, StandardCharsets.UTF_8).replace("${BASE}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            send(exchange, 200, content);
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
