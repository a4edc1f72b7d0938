// Stand-in for the servers the app and its libraries talk to that can't be had here: one small
// HTTP server on 127.0.0.1 with its state in memory. It serves the app's lightning server
// (LightningBackend: strikes, radar frame time, device registration, alert location and radius)
// and the quinoa SDK's backend (QuinoaBackend: config download, notification-event and error
// uploads, S3-style event-file uploads).
// The app reaches it through the system property "mylightningtracker.server" set to url().
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: routes a request by method and path to a handler, which answers with JSON.
 * Run it alone with {@code main([port])}, or start it in-process with {@link #start(int)}.
 */
public class StandInServer {

    /** One request as a handler sees it: path segments, query parameters, headers and the body. */
    public static class Request {
        public final String[] segments;
        public final Map<String, String> query;
        public final String body;
        public final byte[] bytes;
        private final Headers headers;

        Request(final String[] segments, final Map<String, String> query, final Headers headers, final byte[] bytes) {
            this.segments = segments;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        /** The first value of a header, or null. */
        public String header(final String name) {
            return headers.getFirst(name);
        }

        public JsonObject json() {
            if (body.trim().isEmpty()) {
                return new JsonObject();
            }
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A handler's answer: an HTTP status and a JSON body. */
    public static class Response {
        final int status;
        final String body;

        public Response(final int status, final Object json) {
            this.status = status;
            this.body = String.valueOf(json);
        }

        public static Response ok(final Object json) {
            return new Response(200, json);
        }

        public static Response error(final int status, final String message) {
            final JsonObject json = new JsonObject();
            json.addProperty("error", message);
            return new Response(status, json);
        }
    }

    public interface Handler {
        Response handle(Request request);
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(final String method, final String path, final Handler handler) {
            this.method = method;
            this.pattern = segments(path);
            this.handler = handler;
        }

        boolean matches(final String method, final String[] segments) {
            if (!this.method.equals(method) || pattern.length != segments.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private final LightningBackend lightning = new LightningBackend();
    private final QuinoaBackend quinoa = new QuinoaBackend();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** The routes of every backend this server stands in for; "*" matches one path segment. */
    private void routes() {
        // the lightning server
        route("POST", "/devices", lightning::registerDevice);
        route("POST", "/devices/*/location", lightning::setLocation);
        route("GET", "/strikes", lightning::getStrikes);
        route("POST", "/strikes", lightning::addStrikes);
        route("POST", "/radar", lightning::addRadarFrame);
        // the quinoa SDK's backend
        route("GET", "/quinoa/config", quinoa::getConfig);
        route("POST", "/quinoa/config", quinoa::putConfig);
        route("GET", "/quinoa/notification_events", quinoa::addNotificationEvent);
        route("POST", "/quinoa/errors", quinoa::addError);
        route("POST", "/s3/*", quinoa::uploadFile);
    }

    private void route(final String method, final String path, final Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** Starts a server on 127.0.0.1 at the given port, 0 for any free one. */
    public static StandInServer start(final int port) throws IOException {
        final StandInServer standIn = new StandInServer();
        standIn.routes();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::serve);
        standIn.executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        standIn.server.setExecutor(standIn.executor);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base address, e.g. http://127.0.0.1:8080 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LightningBackend lightning() {
        return lightning;
    }

    public QuinoaBackend quinoa() {
        return quinoa;
    }

    private void serve(final HttpExchange exchange) throws IOException {
        Response response;
        try {
            final String[] segments = segments(exchange.getRequestURI().getPath());
            final Request request = new Request(segments, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
            response = Response.error(404, "no route for " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            for (final Route route : routes) {
                if (route.matches(exchange.getRequestMethod(), segments)) {
                    response = route.handler.handle(request);
                    break;
                }
            }
        } catch (final JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException | NullPointerException ex) {
            response = Response.error(400, String.valueOf(ex.getMessage()));
        }

        final byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(response.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] segments(final String path) {
        final String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private static Map<String, String> query(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                final String name = equals < 0 ? pair : pair.substring(0, equals);
                final String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Runs the server alone until the process is stopped: {@code StandInServer [port]}. */
    public static void main(final String[] args) throws IOException {
        final StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + standIn.url());
    }
}
