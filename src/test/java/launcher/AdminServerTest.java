package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import launcher.admin.AdminServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin page's API through AdminServer.main, with Modrinth from the stand-in. */
class AdminServerTest {
    @TempDir
    static Path root;
    static String url;
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        System.setProperty("launcher.mirror", Stub.URL);
        AdminServer.main(new String[] {"--root", root.toString(), "--port", String.valueOf(port), "--no-browser"});
    }

    @Test
    void uploadToggleAndPublish() throws Exception {
        assertEquals("{\"added\":\"my mod.jar\"}", call("POST", "/api/mods/upload?name=my%20mod.jar", "mod bytes", 200));
        assertTrue(call("GET", "/", null, 200).contains("<script>"));
        assertTrue(call("GET", "/api/mods", null, 200).contains("\"file\":\"my mod.jar\",\"enabled\":true"));
        call("POST", "/api/mods/toggle", "{\"file\":\"my mod.jar\"}", 200);
        assertTrue(call("GET", "/api/mods", null, 200).contains("\"file\":\"my mod.jar.disabled\",\"enabled\":false"));
        call("POST", "/api/mods/toggle", "{\"file\":\"my mod.jar.disabled\"}", 200);
        call("POST", "/api/settings", "{\"minMb\":4608,\"recommendedMb\":6144,\"maxMb\":8192}", 200);
        call("POST", "/api/server", "{\"server\":\"play.example.org\"}", 200);

        Map<String, Object> published = Json.obj(Json.parse(call("POST", "/api/publish", null, 200)));
        assertEquals(1L, published.get("hosted"));
        Map<String, Object> manifest = Json.obj(Json.parse(Files.readString(root.resolve("dist/pack/manifest.json"))));
        assertTrue(Json.arr(manifest.get("files")).stream().anyMatch(file -> Json.obj(file).get("path").equals("mods/my mod.jar")
                && Json.obj(file).get("url").equals("files/mods/my%20mod.jar")));
        assertEquals("play.example.org", manifest.get("server"));
        assertEquals(4608L, Json.obj(manifest.get("memory")).get("minMb"));
        Map<String, Object> status = Json.obj(Json.parse(call("GET", "/api/status", null, 200)));
        assertEquals(List.of(0L, 0L, false, false), List.of(status.get("added"), status.get("changed"),
                status.get("memoryChanged"), status.get("serverChanged")));
    }

    @Test
    void modrinthInstallPullsDependenciesAndUpdatesFollow() throws Exception {
        assertTrue(call("GET", "/api/modrinth/search?q=map", null, 200).contains("\"id\":\"MiniMap02\""));
        assertEquals("{\"added\":[\"mini-map-2.0.0.jar\",\"core-lib-3.0.0.jar\"]}",
                call("POST", "/api/modrinth/install", "{\"projectId\":\"MiniMap02\",\"fabric\":false}", 200));
        call("POST", "/api/modrinth/install", "{\"projectId\":\"MiniMap02\",\"fabric\":false}", 400);
        call("POST", "/api/modrinth/install", "{\"projectId\":\"Zoom00004\",\"fabric\":false}", 400);
        assertEquals("{\"added\":[\"zoom-1.0.0.jar\"]}",
                call("POST", "/api/modrinth/install", "{\"projectId\":\"Zoom00004\",\"fabric\":true}", 200));

        // The newest release is installed; the newer beta shows as its update.
        assertEquals("{\"added\":[\"backpacks-1.2.0.jar\"]}",
                call("POST", "/api/modrinth/install", "{\"projectId\":\"Packs0003\",\"fabric\":false}", 200));
        assertEquals("[{\"file\":\"backpacks-1.2.0.jar\",\"title\":\"Backpacks\",\"from\":\"1.2.0\",\"to\":\"1.3.0-beta\"}]",
                call("GET", "/api/updates", null, 200));
        assertEquals("{\"updated\":[\"backpacks-1.3.0-beta.jar\"]}",
                call("POST", "/api/updates/apply", "{\"files\":[\"backpacks-1.2.0.jar\"]}", 200));
        assertTrue(Files.exists(root.resolve("pack-src/mods/backpacks-1.3.0-beta.jar")));
        assertEquals("[]", call("GET", "/api/updates", null, 200));
    }

    @Test
    void refusesForeignRequestsAndBadInput() throws Exception {
        HttpResponse<String> noHeader = CLIENT.send(HttpRequest.newBuilder(URI.create(url + "/api/status")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, noHeader.statusCode());
        try (Socket socket = new Socket("127.0.0.1", URI.create(url).getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /api/status HTTP/1.1\r\nHost: evil.example\r\nX-Admin: 1\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 403"));
        }
        call("POST", "/api/mods/toggle", "not json", 400);
        call("POST", "/api/mods/toggle", "[1]", 400);
        call("POST", "/api/mods/remove", "{\"file\":\"../pack-settings.json\"}", 400);
        call("POST", "/api/mods/upload?name=notes.txt", "text", 400);
        call("POST", "/api/settings", "{\"minMb\":4500,\"recommendedMb\":6144,\"maxMb\":8192}", 400);
        call("GET", "/api/nothing", null, 404);
    }

    private static String call(String method, String path, String body, int status) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).header("X-Admin", "1")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }
}
