package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the game's servers (not rebuilt): the login server's user ping, which answers the
 * server time, and the tracking server's track sync, which takes the "^"-separated tracking
 * records. It listens on HTTPS port 443 of this machine; runs map the servers' host names to
 * 127.0.0.1 and trust its certificate (pom.xml: standin.jvm.args), so the code's URLs stay.
 */
public final class GameServers {
    /** Gets a line for every request: host, path and the posted data. */
    public static Consumer<String> log = line -> { };
    /** While set, every request gets an HTTP 500. */
    public static volatile boolean failing;
    private static HttpsServer server;

    private GameServers() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in/stand-in.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/login/rest", exchange -> answer(exchange, "user", "ping"));
        server.createContext("/tracking/rest", exchange -> answer(exchange, "track", "sync"));
        server.start();
    }

    /** Each path serves one controller and action, given in the form field "data" as {"c","a","d"}. */
    private static void answer(HttpExchange exchange, String controller, String action) {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = "";
            for (String field : body.split("&")) {
                if (field.startsWith("data=")) {
                    data = URLDecoder.decode(field.substring(5), "UTF-8");
                }
            }
            log.accept(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getPath() + " data=" + data);
            JSONObject request = new JSONObject(data);
            reply.put("c", request.optString("c")).put("a", request.optString("a"));
            if (failing) {
                status = 500;
                reply.put("s", false).put("d", new JSONObject().put("error", "server error"));
            } else if (!controller.equals(request.optString("c")) || !action.equals(request.optString("a"))) {
                status = 404;
                reply.put("s", false).put("d", new JSONObject().put("error", "unknown controller or action"));
            } else if (controller.equals("user")) {
                reply.put("s", true).put("d", new JSONObject())
                        .put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            } else {
                JSONObject d = request.getJSONObject("d");
                int records = d.getString("tr").split("\\^").length;
                reply.put("s", true).put("d", new JSONObject().put("rid", d.getString("rid")).put("records", records));
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("s", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        try {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        }
    }
}
