// Stand-ins for the hosts that the launcher and its tools talk to, for runs on this machine only.
// They are not the real services: an HTTP server on 127.0.0.1 answers http://127.0.0.1:PORT/HOST/PATH
// for the https://HOST/PATH addresses in the code (what -Dlauncher.mirror=http://127.0.0.1:PORT asks for):
//   - Mojang: the version manifest, version jsons, client jar, libraries, assets and the Java runtime;
//   - the NeoForge and Forge mavens, with stand-in installers (Stubs.Installer) and their libraries;
//   - Modrinth's API and CDN, over the small catalog in stubs/modrinth.json;
//   - the pack hosting: any other path is served from the folder given as --pack.
// A second port stands in for a Minecraft server (Server List Ping), and Stubs.Game stands in for
// the game: it prints what it was handed and exits 0. All answers are computed here from the request
// and this file's own data; every jar is made here.
//
//   java -cp build/launcher.jar stubs/Stubs.java [--port 8080] [--server-port 25565] [--online 3]
//        [--max 20] [--pack build/site] [--catalog stubs/modrinth.json]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import launcher.Config;
import launcher.Json;
import launcher.Platform;

public class Stubs {
    static final String RUNTIME_MANIFEST = "https://launchermeta.mojang.com/v1/products/java-runtime/"
            + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    static final String COMPONENT = "java-runtime-delta";
    static final Pattern NEOFORGE = Pattern.compile(
            "/maven\\.neoforged\\.net/releases/net/neoforged/neoforge/([^/]+)/neoforge-\\1-installer\\.jar(\\.sha1)?");
    static final Pattern FORGE = Pattern.compile(
            "/maven\\.minecraftforge\\.net/net/minecraftforge/forge/(([^/-]+)-([^/]+))/forge-\\1-installer\\.jar(\\.sha1)?");
    static final String MODRINTH = "/api.modrinth.com/v2/";

    /** "/HOST/PATH" of every file made here, with its content. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Object>> PROJECTS = new LinkedHashMap<>();
    static final List<Map<String, Object>> VERSIONS = new ArrayList<>();
    static Path pack;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        pack = Path.of(opt.getOrDefault("pack", "build/site")).toAbsolutePath().normalize();
        int online = Integer.parseInt(opt.getOrDefault("online", "3"));
        int max = Integer.parseInt(opt.getOrDefault("max", "20"));

        List<Object> versions = new ArrayList<>();
        for (String version : new java.util.LinkedHashSet<>(List.of(Config.get("minecraft"), "1.21.1", "1.20.1"))) {
            versions.add(minecraft(version));
        }
        put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json",
                Json.write(Map.of("latest", Map.of("release", Config.get("minecraft")), "versions", versions)));
        runtime();
        catalog(Path.of(opt.getOrDefault("catalog", "stubs/modrinth.json")));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(opt.getOrDefault("port", "8080"))), 0);
        http.createContext("/", Stubs::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        ServerSocket minecraft = new ServerSocket(Integer.parseInt(opt.getOrDefault("server-port", "25565")), 50,
                InetAddress.getLoopbackAddress());
        System.out.println("http 127.0.0.1:" + http.getAddress().getPort() + " (pack folder " + pack + ")");
        System.out.println("minecraft 127.0.0.1:" + minecraft.getLocalPort() + " (" + online + " of " + max + " online)");
        while (true) {
            Socket socket = minecraft.accept();
            new Thread(() -> serverListPing(socket, online, max)).start();
        }
    }

    // ---- Mojang ----

    /** Makes the files of one Minecraft version and returns its entry in the version manifest. */
    static Map<String, Object> minecraft(String version) throws IOException {
        Map<String, Object> objects = new LinkedHashMap<>();
        for (String name : List.of("minecraft/lang/ru_ru.json", "minecraft/sounds/ui/click.ogg", "icons/icon_16x16.png")) {
            byte[] data = (name + " " + version).getBytes(StandardCharsets.UTF_8);
            String hash = sha1(data);
            put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            objects.put(name, Map.of("hash", hash, "size", data.length));
        }
        Map<String, Object> assetIndex = put("https://piston-meta.mojang.com/v1/packages/{sha1}/" + version + ".json",
                Json.write(Map.of("objects", objects)));
        assetIndex.put("id", version);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", version);
        json.put("type", "release");
        json.put("mainClass", "Stubs$Game");
        // majorVersion is the feature version of the JVM running Stubs and mainClass is
        // Stubs$Game, whereas Mojang lists the Java version each release needs and
        // net.minecraft.client.main.Main for the client.
        json.put("javaVersion", Map.of("component", COMPONENT, "majorVersion", Runtime.version().feature()));
        json.put("downloads", Map.of("client", put("https://piston-data.mojang.com/v1/objects/{sha1}/client.jar",
                jar("Stubs$Game", Map.of("Stubs$Game.class", classBytes("Stubs$Game"))))));
        String libraries = "https://libraries.minecraft.net/";
        json.put("libraries", List.of(library(libraries, "com.mojang:brigadier:1.3.10", null),
                library(libraries, "org.lwjgl:lwjgl:3.3.3:natives-linux", "linux"),
                library(libraries, "org.lwjgl:lwjgl:3.3.3:natives-windows", "windows"),
                library(libraries, "org.lwjgl:lwjgl:3.3.3:natives-macos", "osx")));
        json.put("assetIndex", assetIndex);
        json.put("assets", version);
        json.put("arguments", Map.of(
                "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                        "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                        "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                        Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_quick_play_multiplayer", true))),
                                "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}"))),
                "jvm", List.of(Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", "osx"))),
                                "value", "-XstartOnFirstThread"),
                        "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                        "-cp", "${classpath}")));
        Map<String, Object> entry = put("https://piston-meta.mojang.com/v1/packages/{sha1}/" + version + ".json",
                Json.write(json));
        entry.put("id", version);
        entry.put("type", "release");
        return entry;
    }

    /** The Java runtime for this machine: a bin/java that runs the java this stand-in runs on. */
    static void runtime() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Map<String, Object> files = new LinkedHashMap<>();
        files.put("bin", Map.of("type", "directory"));
        // Each runtime file offers only a raw download, whereas Mojang's runtime manifests also
        // list lzma downloads for many files.
        files.put("bin/java", Map.of("type", "file", "executable", true, "downloads", Map.of("raw",
                put("https://piston-data.mojang.com/v1/objects/{sha1}/java", "#!/bin/sh\nexec '" + java + "' \"$@\"\n"))));
        files.put("release", Map.of("type", "file", "executable", false, "downloads", Map.of("raw",
                put("https://piston-data.mojang.com/v1/objects/{sha1}/release", "JAVA_VERSION=\"" + Runtime.version() + "\"\n"))));
        files.put("legal/release", Map.of("type", "link", "target", "../release"));
        Map<String, Object> manifest = put("https://piston-meta.mojang.com/v1/packages/{sha1}/manifest.json",
                Json.write(Map.of("files", files)));
        put(RUNTIME_MANIFEST, Json.write(Map.of(Platform.runtimeKey(), Map.of(COMPONENT, List.of(
                Map.of("manifest", manifest, "version", Map.of("name", Runtime.version().toString())))))));
    }

    /** A library entry in Mojang's shape; its jar is made and served from {@code base}. */
    static Map<String, Object> library(String base, String name, String os) throws IOException {
        String[] p = name.split(":");
        String path = p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        Map<String, Object> artifact = put(base + path, jar(null, Map.of(p[1] + ".txt", name.getBytes(StandardCharsets.UTF_8))));
        artifact.put("path", path);
        Map<String, Object> library = new LinkedHashMap<>();
        library.put("name", name);
        library.put("downloads", Map.of("artifact", artifact));
        if (os != null) library.put("rules", List.of(Map.of("action", "allow", "os", Map.of("name", os))));
        return library;
    }

    // ---- NeoForge and Forge ----

    /** The installer jar holds the files to write under the game root (data/…) and Stubs.Installer to write them. */
    static byte[] installer(String loader, String minecraft, String version) throws IOException {
        boolean neoforge = loader.equals("neoforge");
        String id = neoforge ? "neoforge-" + version : minecraft + "-forge-" + version;
        String maven = neoforge ? "https://maven.neoforged.net/releases/" : "https://maven.minecraftforge.net/";
        String group = neoforge ? "net.neoforged" : "net.minecraftforge";
        String full = neoforge ? version : minecraft + "-" + version;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("inheritsFrom", minecraft);
        json.put("type", "release");
        json.put("mainClass", "Stubs$Game");
        json.put("libraries", List.of(library(maven, group + ":" + loader + ":" + full + ":universal", null),
                library(maven, group + (neoforge ? ".fancymodloader:loader:4.0.0" : ":fmlloader:" + full), null)));
        json.put("arguments", Map.of("game", List.of("--launchTarget", "forgeclient", "--fml." + loader + "Version", version,
                "--fml.mcVersion", minecraft), "jvm", List.of("-Dfml.loader=" + loader)));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("Stubs$Installer.class", classBytes("Stubs$Installer"));
        entries.put("data/versions/" + id + "/" + id + ".json", Json.write(json).getBytes(StandardCharsets.UTF_8));
        if (neoforge) {
            entries.put("data/libraries/net/neoforged/neoforge/" + version + "/neoforge-" + version + "-client.jar",
                    jar(null, Map.of("client.txt", id.getBytes(StandardCharsets.UTF_8))));
        }
        return jar("Stubs$Installer", entries);
    }

    /** Stand-in installer: {@code --install-client ROOT} or {@code --installClient ROOT}. */
    public static class Installer {
        /**
         * Only the data/ entries bundled in its own jar are copied; the real NeoForge and Forge
         * installers also download libraries and run processors.
         */
        public static void main(String[] args) throws Exception {
            List<String> list = List.of(args);
            int i = Math.max(list.indexOf("--install-client"), list.indexOf("--installClient"));
            if (i < 0 || i + 1 >= args.length) {
                System.out.println("Usage: --install-client DIR");
                System.exit(1);
            }
            Path root = Path.of(args[i + 1]);
            if (!Files.isRegularFile(root.resolve("launcher_profiles.json"))) {
                System.out.println("There is no launcher_profiles.json in " + root);
                System.exit(1);
            }
            Path self = Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (ZipFile zip = new ZipFile(self.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (!entry.getName().startsWith("data/") || entry.isDirectory()) continue;
                    Path target = root.resolve(entry.getName().substring("data/".length()));
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    System.out.println("Installed " + target);
                }
            }
        }
    }

    /** Stand-in game: prints what the launcher handed it and exits 0. */
    public static class Game {
        public static void main(String[] args) throws IOException {
            List<String> list = List.of(args);
            for (String key : List.of("--username", "--uuid", "--version", "--gameDir", "--quickPlayMultiplayer")) {
                int i = list.indexOf(key);
                System.out.println(key.substring(2) + ": " + (i >= 0 && i + 1 < args.length ? args[i + 1] : "-"));
            }
            Path mods = Path.of(list.get(list.indexOf("--gameDir") + 1), "mods");
            try (Stream<Path> files = Files.isDirectory(mods) ? Files.list(mods) : Stream.empty()) {
                System.out.println("mods: " + files.map(f -> f.getFileName().toString()).sorted().toList());
            }
            System.out.println("maxHeapMb: " + (Runtime.getRuntime().maxMemory() >> 20));
        }
    }

    // ---- Modrinth ----

    static void catalog(Path catalog) throws IOException {
        for (Object item : Json.arr(Json.obj(Json.parse(Files.readString(catalog))).get("projects"))) {
            Map<String, Object> source = Json.obj(item);
            String projectId = Json.str(source.get("id")), slug = Json.str(source.get("slug"));
            Map<String, Object> project = new LinkedHashMap<>();
            for (String key : List.of("id", "slug", "title", "description", "downloads")) project.put(key, source.get(key));
            // icon_url is always null here, whereas Modrinth gives an image URL for projects that
            // have an icon.
            project.put("icon_url", null);
            List<Object> loaders = new ArrayList<>(), gameVersions = new ArrayList<>();
            for (Object v : Json.arr(source.get("versions"))) {
                Map<String, Object> s = Json.obj(v);
                String number = Json.str(s.get("number"));
                String versionId = sha1((projectId + number).getBytes(StandardCharsets.UTF_8)).substring(0, 8);
                String filename = slug + "-" + number + ".jar";
                Map<String, Object> file = put("https://cdn.modrinth.com/data/" + projectId + "/versions/" + versionId + "/" + filename,
                        jar(null, Map.of("mod.txt", (slug + " " + number).getBytes(StandardCharsets.UTF_8))));
                // Each file carries only a sha1 hash, whereas Modrinth also lists sha512.
                file.put("hashes", Map.of("sha1", file.remove("sha1")));
                file.put("filename", filename);
                file.put("primary", true);
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("id", versionId);
                version.put("project_id", projectId);
                version.put("version_number", number);
                version.put("version_type", s.getOrDefault("type", "release"));
                version.put("date_published", s.get("date"));
                version.put("loaders", s.get("loaders"));
                version.put("game_versions", s.get("game_versions"));
                version.put("dependencies", Json.arr(s.get("requires")).stream()
                        .map(dependency -> Map.of("project_id", dependency, "dependency_type", "required")).toList());
                version.put("files", List.of(file));
                VERSIONS.add(version);
                addNew(loaders, Json.arr(s.get("loaders")));
                addNew(gameVersions, Json.arr(s.get("game_versions")));
            }
            project.put("loaders", loaders);
            project.put("game_versions", gameVersions);
            PROJECTS.put(projectId, project);
        }
        // Newest first, as Modrinth lists a project's versions.
        VERSIONS.sort(Comparator.comparing((Map<String, Object> v) -> Json.str(v.get("date_published"))).reversed());
    }

    static Object modrinth(String method, String path, Map<String, String> query, String body) {
        if (method.equals("POST") && (path.equals("version_files") || path.equals("version_files/update"))) {
            Map<String, Object> request = Json.obj(Json.parse(body));
            Map<String, Object> result = new LinkedHashMap<>();
            // The request's algorithm field is ignored and every hash is compared as a sha1,
            // whereas Modrinth honours sha512 as well.
            for (Object hash : Json.arr(request.get("hashes"))) {
                Map<String, Object> version = VERSIONS.stream().filter(v -> hash.equals(fileSha1(v))).findFirst().orElse(null);
                if (version != null && path.endsWith("update")) {
                    version = versions(Json.str(version.get("project_id")), request.get("loaders"), request.get("game_versions"))
                            .stream().findFirst().orElse(null);
                }
                if (version != null) result.put(Json.str(hash), version);
            }
            return result;
        }
        if (method.equals("GET") && path.equals("projects")) {
            return Json.arr(Json.parse(query.getOrDefault("ids", "[]"))).stream().map(PROJECTS::get)
                    .filter(p -> p != null).toList();
        }
        if (method.equals("GET") && path.equals("search")) {
            String words = query.getOrDefault("query", "").toLowerCase();
            List<Object> hits = new ArrayList<>();
            for (Map<String, Object> project : PROJECTS.values()) {
                String text = (project.get("title") + " " + project.get("description") + " " + project.get("slug")).toLowerCase();
                if (!text.contains(words) || !facets(project, Json.arr(Json.parse(query.getOrDefault("facets", "[]"))))) continue;
                Map<String, Object> hit = new LinkedHashMap<>(project);
                hit.put("project_id", hit.remove("id"));
                hits.add(hit);
            }
            int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            // The answer holds only hits and total_hits, while Modrinth also returns offset and
            // limit; offset and index are ignored, and matching is a plain substring test on
            // title, description and slug, not Modrinth's ranked search.
            return Map.of("hits", hits.subList(0, Math.min(limit, hits.size())), "total_hits", hits.size());
        }
        Matcher m = Pattern.compile("project/([^/]+)/version").matcher(path);
        // Only a project id matches here, whereas Modrinth also accepts the project's slug in this
        // path.
        if (method.equals("GET") && m.matches() && PROJECTS.containsKey(m.group(1))) {
            Object loaders = query.containsKey("loaders") ? Json.parse(query.get("loaders")) : null;
            Object gameVersions = query.containsKey("game_versions") ? Json.parse(query.get("game_versions")) : null;
            return versions(m.group(1), loaders, gameVersions);
        }
        return null;
    }

    /** The project's versions for any of the loaders and game versions (null: any), newest first. */
    static List<Map<String, Object>> versions(String projectId, Object loaders, Object gameVersions) {
        return VERSIONS.stream().filter(v -> v.get("project_id").equals(projectId)
                && overlaps(v.get("loaders"), loaders) && overlaps(v.get("game_versions"), gameVersions)).toList();
    }

    /** Facets: every group must match; within a group, any "key:value" may. */
    static boolean facets(Map<String, Object> project, List<Object> groups) {
        for (Object group : groups) {
            boolean any = false;
            for (Object facet : Json.arr(group)) {
                String[] kv = Json.str(facet).split(":", 2);
                // categories is checked against the project's loaders only, project_type accepts
                // only mod, and any other facet key fails its group, whereas Modrinth supports
                // further facet types.
                any |= switch (kv[0]) {
                    case "project_type" -> kv[1].equals("mod");
                    case "versions" -> Json.arr(project.get("game_versions")).contains(kv[1]);
                    case "categories" -> Json.arr(project.get("loaders")).contains(kv[1]);
                    default -> false;
                };
            }
            if (!any) return false;
        }
        return true;
    }

    static boolean overlaps(Object have, Object wanted) {
        return wanted == null || Json.arr(wanted).stream().anyMatch(Json.arr(have)::contains);
    }

    static Object fileSha1(Map<String, Object> version) {
        return Json.obj(Json.obj(Json.arr(version.get("files")).get(0)).get("hashes")).get("sha1");
    }

    static void addNew(List<Object> to, Collection<Object> items) {
        for (Object item : items) if (!to.contains(item)) to.add(item);
    }

    // ---- HTTP ----

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try (exchange) {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            byte[] body = FILES.get(path);
            Matcher neoforge = NEOFORGE.matcher(path), forge = FORGE.matcher(path);
            if (body == null && (neoforge.matches() || forge.matches())) {
                boolean isNeoforge = neoforge.matches();
                String version = isNeoforge ? neoforge.group(1) : forge.group(3);
                // NeoForge 21.1.x is for Minecraft 1.21.1, 21.0.x for 1.21.
                String[] parts = version.split("\\.");
                String minecraft = !isNeoforge ? forge.group(2)
                        : "1." + parts[0] + (parts[1].equals("0") ? "" : "." + parts[1]);
                String jarPath = path.replaceFirst("\\.sha1$", "");
                FILES.computeIfAbsent(jarPath, key -> {
                    try {
                        return installer(isNeoforge ? "neoforge" : "forge", minecraft, version);
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                });
                body = path.endsWith(".sha1") ? sha1(FILES.get(jarPath)).getBytes(StandardCharsets.UTF_8) : FILES.get(jarPath);
            } else if (body == null && path.startsWith(MODRINTH)) {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                Object answer = modrinth(method, path.substring(MODRINTH.length()), query,
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = answer == null ? null : Json.write(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (body == null) {
                Path file = pack.resolve(path.substring(1)).normalize();
                if (file.startsWith(pack) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
            }
            if (body == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        } catch (RuntimeException e) {
            System.out.println(exchange.getRequestURI() + " -> " + e);
        }
    }

    // ---- Minecraft server: Server List Ping ----

    static void serverListPing(Socket socket, int online, int max) {
        try (socket) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            readVarInt(in);
            if (readVarInt(in) != 0) return;
            // The status echoes the protocol number from the client's handshake, whereas a real
            // server reports its own.
            int protocol = readVarInt(in);
            in.skipNBytes(readVarInt(in));
            String host = socket.getLocalAddress().getHostAddress();
            in.readUnsignedShort();
            // Any next state other than 1 (status) just closes the connection, whereas a real
            // server goes on to login for state 2.
            if (readVarInt(in) != 1) return;
            readVarInt(in);
            readVarInt(in);
            byte[] json = Json.write(Map.of("version", Map.of("name", Config.get("minecraft"), "protocol", protocol),
                    "players", Map.of("online", online, "max", max, "sample", List.of()),
                    "description", Map.of("text", "Сервер сборки (заглушка) на " + host))).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            writeVarInt(packet, 0);
            writeVarInt(packet, json.length);
            packet.write(json);
            writeVarInt(out, packet.size());
            packet.writeTo(out);
            out.flush();
            // A ping (id 1 with a long) is answered with the same long.
            readVarInt(in);
            if (readVarInt(in) == 1) {
                long payload = in.readLong();
                out.write(new byte[] {9, 1});
                out.writeLong(payload);
            }
        } catch (IOException e) {
            // the client closed after the status, as the launcher does
        }
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    static void writeVarInt(java.io.OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    // ---- files ----

    /** Serves {@code data} at {@code url} ({@code {sha1}} in it replaced) and returns {url, sha1, size}. */
    static Map<String, Object> put(String url, Object data) {
        byte[] bytes = data instanceof byte[] b ? b : data.toString().getBytes(StandardCharsets.UTF_8);
        String sha1 = sha1(bytes);
        url = url.replace("{sha1}", sha1);
        FILES.put(url.substring("https:/".length()), bytes);
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("url", url);
        download.put("sha1", sha1);
        download.put("size", bytes.length);
        return download;
    }

    /** A jar with fixed entry times, so the same content always gives the same sha1. */
    static byte[] jar(String mainClass, Map<String, byte[]> entries) throws IOException {
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\n"
                + (mainClass == null ? "" : "Main-Class: " + mainClass + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
        all.putAll(entries);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var entry : all.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(946684800000L);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Stubs.class.getResourceAsStream(name + ".class")) {
            return in.readAllBytes();
        }
    }

    static String sha1(byte[] data) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
