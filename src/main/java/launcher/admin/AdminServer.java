/*
 * Serves a browser-based admin tool over HTTP for the pack source. main reads options, binds the
 * first free port from the requested one and routes every request through handle, which calls
 * route and turns exceptions into JSON errors. route checks access, serves the bundled page and
 * font, and requires an X-Admin header before dispatching /api/ calls to ModLibrary or to publish.
 * Results are written as JSON through Json.write. Requests run on four worker threads, and publish
 * locks the shared library object so that only one pack build runs at a time.
 */
package launcher.admin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import launcher.Json;
import launcher.PackBuilder;
import launcher.SelfUpdate;

/**
 * Local admin web UI over the pack source: mod library, Modrinth search and install, memory and
 * server settings, plus publishing the pack to dist/pack.
 */
public final class AdminServer {
    /**
     * Sent only with HTML responses, in resource.
     */
    private static final String CSP = "default-src 'self'; img-src 'self' https: data:; style-src 'self' 'unsafe-inline'; "
            + "script-src 'self' 'unsafe-inline'; font-src 'self'; connect-src 'self'; "
            + "frame-ancestors 'none'";
    private final Path src;
    private final Path out;
    private final Path settings;
    private final ModLibrary library;
    /**
     * A null password means local mode, where access is checked by the Host header; otherwise HTTP
     * Basic auth with the user name admin is required.
     */
    private final String password;

    private AdminServer(Path root, String password) {
        src = root.resolve("pack-src");
        out = root.resolve("dist").resolve("pack");
        settings = root.resolve("pack-settings.json");
        library = new ModLibrary(src, root.resolve(".admin-trash"), settings);
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // A leading "--" is stripped, "no-browser" is the only option that takes no value,
            // every other key consumes the next argument, and a trailing key with no value is
            // dropped; "--port 9000 --no-browser" gives {port=9000, no-browser=true}.
            String key = args[i].replaceFirst("^--", "");
            if (key.equals("no-browser")) {
                opt.put(key, "true");
            } else if (i + 1 < args.length) {
                opt.put(key, args[++i]);
            }
        }
        Path root = Path.of(opt.getOrDefault("root", ".")).toAbsolutePath().normalize();
        String host = opt.getOrDefault("host", "127.0.0.1");
        String password = opt.get("password");
        // --password takes precedence over --password-file; the file's content is trimmed.
        if (password == null && opt.containsKey("password-file")) {
            password = Files.readString(Path.of(opt.get("password-file"))).trim();
        }
        if (password != null && password.isEmpty()) {
            throw new IllegalArgumentException("Пустой пароль админки");
        }
        if (!host.equals("127.0.0.1") && password == null) {
            throw new IllegalArgumentException("Чтобы открыть админку не только на этом компьютере, "
                    + "задайте --password");
        }
        AdminServer admin = new AdminServer(root, password);
        int wantedPort = Integer.parseInt(opt.getOrDefault("port", "8787"));
        // Try the following ports when the wanted one is busy, giving up after ten more.
        HttpServer server = null;
        // Tries wantedPort up to wantedPort + 10, which is eleven ports in all; for 8787 the last
        // one tried is 8797, and its BindException is rethrown.
        for (int port = wantedPort; server == null; port++) {
            try {
                server = HttpServer.create(new InetSocketAddress(host, port), 0);
            } catch (BindException busy) {
                if (port >= wantedPort + 10) {
                    throw busy;
                }
            }
        }
        server.createContext("/", admin::handle);
        // Four worker threads, so handlers and ModLibrary calls can run concurrently.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();

        String url = "http://" + (host.equals("0.0.0.0") ? "127.0.0.1" : host)
                + ":" + server.getAddress().getPort() + "/";
        System.out.println("Админка сборки northpack: " + url);
        System.out.println("Остановить — закройте это окно или нажмите Ctrl+C.");
        if (!opt.containsKey("no-browser") && Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception ignored) {
                // The URL is already printed.
            }
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            route(exchange);
        } catch (Exception e) {
            // Report the failure to the UI; avoid writing every expected bad request to the console.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // IllegalArgumentException marks a bad request and is answered with 400 without a
            // stack trace; anything else gives 500.
            if (!(e instanceof IllegalArgumentException)) {
                e.printStackTrace();
            }
            try {
                json(exchange, e instanceof IllegalArgumentException ? 400 : 500, Map.of("error", message));
            } catch (IOException ignored) {
                // The client disconnected while the error was being reported.
            }
        } finally {
            // Runs on every path, including after an error response failed to send.
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        // When authorized returns false, it has already sent the 401 or 403 response.
        if (!authorized(exchange)) {
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // Only the page and the font are served without the X-Admin check below, but both still
        // pass authorized.
        if (method.equals("GET") && (path.equals("/") || path.equals("/index.html"))) {
            resource(exchange, "/admin/index.html", "text/html; charset=utf-8");
            return;
        }
        if (method.equals("GET") && path.equals("/fonts/LiberationSans-Regular.ttf")) {
            resource(exchange, "/fonts/LiberationSans-Regular.ttf", "font/ttf");
            return;
        }
        if (!path.startsWith("/api/")) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Browsers cannot attach a custom header to a cross-site request without CORS, so this blocks CSRF.
        if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Admin"))) {
            json(exchange, 403, Map.of("error", "forbidden"));
            return;
        }
        // Parsed for every API call; only upload and search read it.
        Map<String, String> query = query(exchange);
        // The switch key is the method and path joined by a space; an unknown combination yields
        // null and gets a 404, and so would a handler that returned null.
        Object result = switch (method + " " + path) {
            case "GET /api/status" -> library.status(out);
            case "GET /api/mods" -> library.list();
            case "POST /api/mods/upload" ->
                    Map.of("added", library.upload(query.get("name"), exchange.getRequestBody()));
            case "POST /api/mods/toggle" -> {
                library.toggle(Json.str(body(exchange).get("file")));
                yield Map.of("ok", true);
            }
            case "POST /api/mods/remove" -> {
                library.remove(Json.str(body(exchange).get("file")));
                yield Map.of("ok", true);
            }
            case "GET /api/modrinth/search" ->
                    library.search(query.getOrDefault("q", ""), "1".equals(query.get("fabric")));
            case "POST /api/modrinth/install" -> {
                Map<String, Object> request = body(exchange);
                yield Map.of("added", library.install(Json.str(request.get("projectId")),
                        Boolean.TRUE.equals(request.get("fabric"))));
            }
            case "GET /api/updates" -> library.updates();
            case "POST /api/settings" -> {
                Map<String, Object> memory = body(exchange);
                // Saving the memory profile returns the library's own result object rather than a
                // fixed acknowledgement.
                yield library.saveMemory((int) Json.num(memory.get("minMb")),
                        (int) Json.num(memory.get("recommendedMb")), (int) Json.num(memory.get("maxMb")));
            }
            case "POST /api/server" -> library.saveServer(Json.str(body(exchange).get("server")));
            case "POST /api/updates/apply" -> {
                // Each element of the "files" array is converted to a string before the list is
                // passed on.
                List<String> files = Json.arr(body(exchange).get("files")).stream()
                        .map(Json::str).toList();
                yield Map.of("updated", library.applyUpdates(files));
            }
            case "POST /api/publish" -> publish();
            default -> null;
        };
        if (result == null) {
            json(exchange, 404, Map.of("error", "Нет такого действия"));
        } else {
            json(exchange, 200, result);
        }
    }

    private Map<String, Object> publish() throws IOException {
        // Ship the launcher jar that is running right now along with the pack.
        Map<String, String> options = new HashMap<>();
        Path jar = SelfUpdate.runningJar();
        // When no running jar is found, the option is left out and the build goes ahead without
        // it.
        if (jar != null) {
            options.put("launcher-jar", jar.toString());
        }
        options.put("settings", settings.toString());
        List<String> log = new ArrayList<>();
        PackBuilder.Summary summary;
        // One publish job at a time.
        synchronized (library) {
            summary = PackBuilder.build(src, out, options, log::add);
        }
        // LinkedHashMap keeps the fields in insertion order for the response.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("files", summary.files());
        result.put("cdn", summary.cdn());
        result.put("hosted", summary.hosted());
        result.put("hostedBytes", summary.hostedBytes());
        result.put("launcherVersion", summary.launcherVersion());
        result.put("out", out.toString());
        // The build's progress lines are collected through log::add and returned to the UI.
        result.put("log", log);
        return result;
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (password == null) {
            // Local mode: only loopback Host headers are accepted, which rejects DNS rebinding.
            String host = exchange.getRequestHeaders().getFirst("Host");
            int port = exchange.getLocalAddress().getPort();
            // Only an exact match passes: a Host header without the port, with another port, or
            // with any other name gets a 403; for a server on 8787, "localhost:8787" is accepted.
            if (host != null && (host.equals("127.0.0.1:" + port) || host.equals("localhost:" + port))) {
                return true;
            }
            send(exchange, 403, "text/plain; charset=utf-8", "forbidden".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        // MessageDigest.isEqual compares the whole header without stopping at the first differing
        // byte.
        if (header != null && MessageDigest.isEqual(header.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8))) {
            return true;
        }
        // This header makes browsers show their built-in login prompt.
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"northpack admin\", charset=\"UTF-8\"");
        send(exchange, 401, "text/plain; charset=utf-8", "login required".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static void resource(HttpExchange exchange, String name, String type) throws IOException {
        // Names start with "/", so they resolve from the classpath root.
        try (InputStream in = AdminServer.class.getResourceAsStream(name)) {
            if (in == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Scripts, styles and fonts come from this origin only (inline allowed); framing is blocked.
            if (type.startsWith("text/html")) {
                exchange.getResponseHeaders().set("Content-Security-Policy", CSP);
            }
            send(exchange, 200, type, in.readAllBytes());
        }
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        // A length of -1 tells HttpServer that no body follows, which is needed for empty
        // responses.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        // Request bodies are read up to one mebibyte.
        byte[] bytes = exchange.getRequestBody().readNBytes(1048576);
        Object parsed = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        // Arrays, strings or numbers become an IllegalArgumentException, which handle reports as
        // 400.
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("Ожидался JSON-объект");
        }
        return Json.obj(parsed);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        // Pairs without "=" or with an empty name are skipped, a repeated name keeps its last
        // value, and "+" decodes to a space; "q=a%20b&fabric=1" gives {q="a b", fabric="1"}.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
