/*
 * Stand-in for the app's back ends (the API proxy, and later the store's server), which cannot be
 * had here. It answers on this machine from the data files under stubs/backend/data: a GET of
 * /a/b is answered with data/a/b.json (or data/a/b itself, for images), with every "${BASE}" in
 * it replaced by this server's own URL. It keeps what it is sent.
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
    private final HttpServer mServer;
    private final File mDataDir;
    /** The bodies of the push registrations it was sent, in order. */
    public final List<String> pushRegistrations = Collections.synchronizedList(new ArrayList<String>());

    public StandInBackend(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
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
            String body = read(exchange.getRequestBody());
            if (path.equals("/1/push/register") && exchange.getRequestMethod().equals("POST")) {
                pushRegistrations.add(body);
                send(exchange, 200, "{\"status\":\"ok\"}");
                return;
            }
            File file = new File(mDataDir, path + ".json");
            if (!file.isFile()) {
                file = new File(mDataDir, path);
            }
            if (!file.isFile() || !file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
                send(exchange, 404, "{\"status\":\"error\",\"message\":\"Not found\"}");
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                content = new String(content, StandardCharsets.UTF_8).replace("${BASE}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            }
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
