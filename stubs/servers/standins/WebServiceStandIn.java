/*
 * Stand-in for the viewer's web service (the JSON API and the station icons): a small HTTP server
 * on 127.0.0.1 that answers every VisorAPIService call from stubs/data/visor.json and serves the
 * icons of stubs/data/img. Started by the tests and the start command; see the README.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStandIn {
    /**
     * Matches a path ending in /red/ and digits; for "/visorgnss2/api/red/3", group 1 is "3", and
     * only stations whose redID is 3 are returned.
     */
    private static final Pattern RED = Pattern.compile(".*/red/(\\d+)$");

    private final File dataDir;
    private HttpServer server;
    /**
     * Zero until the first start, so the first bind takes a free port picked by the system;
     * afterwards it holds that port, so a restart after stop binds the same one.
     */
    private int port;
    /** While set, a request whose path holds this text waits until it is cleared (tests). */
    public volatile String hold;

    public WebServiceStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts (again, on the same port after stop) and returns the port. */
    public int start() throws IOException {
        // Binds only to the loopback address, with a backlog of 0, which leaves the queue length
        // to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    // Closing in finally ends every exchange, even when answer throws or returns
                    // early, so the client never waits on an open connection.
                    exchange.close();
                }
            }
        });
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Polls every 20 ms while the held text is in the path; an interrupt returns without any
        // response, and the handler's finally then closes the exchange.
        while (hold != null && path.contains(hold)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (path.startsWith("/files/img/")) {
            File icon = new File(new File(dataDir, "img"), path.substring("/files/img/".length()));
            send(exchange, icon.isFile() ? 200 : 404, "image/png", icon.isFile() ? Files.readAllBytes(icon.toPath()) : new byte[0]);
            return;
        }
        // visor.json is read and parsed again on each request, so edits to the file are served
        // without restarting the server.
        JsonObject db;
        try (Reader reader = new InputStreamReader(new java.io.FileInputStream(new File(dataDir, "visor.json")), "UTF-8")) {
            db = new JsonParser().parse(reader).getAsJsonObject();
        }
        JsonArray answer;
        Matcher red = RED.matcher(path);
        if (path.endsWith("/mapa")) {
            answer = db.getAsJsonArray("estaciones");
        } else if (path.endsWith("/casteres")) {
            answer = db.getAsJsonArray("casteres");
        } else if (path.endsWith("/redes")) {
            answer = db.getAsJsonArray("redes");
        } else if (red.matches()) {
            answer = new JsonArray();
            for (JsonElement station : db.getAsJsonArray("estaciones")) {
                // A path ending /red/7 keeps only stations with redID 7; if none match, the answer
                // is an empty array with status 200.
                if (station.getAsJsonObject().get("redID").getAsInt() == Integer.parseInt(red.group(1))) {
                    answer.add(station);
                }
            }
        } else {
            send(exchange, 404, "text/plain", "No encontrado".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, as for a missing icon; otherwise the
        // exact byte count is sent as the content length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
