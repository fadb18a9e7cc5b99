package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Java runtime, assets, libraries and game jar for vanilla, Forge and NeoForge, plus the launch command line. */
public final class GameInstaller {
    private static final String VERSION_MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /** Pinned Java runtime manifest. */
    private static final String RUNTIME_MANIFEST =
            "https://launchermeta.mojang.com/v1/products/java-runtime/"
                    + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final String ASSETS = "https://resources.download.minecraft.net/";
    private static final String NEOFORGE_MAVEN =
            "https://maven.neoforged.net/releases/net/neoforged/neoforge/";
    private static final String FORGE_MAVEN =
            "https://maven.minecraftforge.net/net/minecraftforge/forge/";

    private final Path root;

    public GameInstaller(Path root) {
        this.root = root;
    }

    public Path gameDir() {
        return root.resolve("game");
    }

    private Path libraries() {
        return root.resolve("libraries");
    }

    private Path versionDir(String id) {
        return root.resolve("versions").resolve(id);
    }

    /** Downloads the vanilla client: manifest, client jar, libraries and assets. Returns its version json. */
    public Map<String, Object> installVanilla(String version, Progress progress) throws IOException {
        progress.status("Проверка Minecraft " + version + "…");
        progress.progress(0, 0);
        Path json = versionDir(version).resolve(version + ".json");
        // An existing version json is reused as is. Only a missing one is fetched from the
        // manifest.
        if (!Files.isRegularFile(json)) {
            Map<String, Object> manifest = Json.obj(Json.parse(Http.getString(VERSION_MANIFEST)));
            Map<String, Object> entry = null;
            // There is no break, so if ids repeat, the last matching entry is used.
            for (Object o : Json.arr(manifest.get("versions"))) {
                Map<String, Object> v = Json.obj(o);
                if (version.equals(v.get("id"))) {
                    entry = v;
                }
            }
            if (entry == null) {
                throw new IOException("Версия Minecraft " + version + " не найдена");
            }
            Http.download(new Http.Task(Json.str(entry.get("url")), json,
                    Json.str(entry.get("sha1")), 0), p -> { });
        }
        Map<String, Object> vanillaJson = readJson(json);

        List<Http.Task> tasks = new ArrayList<>();
        tasks.add(task(Json.obj(Json.obj(vanillaJson.get("downloads")).get("client")),
                versionDir(version).resolve(version + ".jar")));
        for (Map<String, Object> lib : libraries(vanillaJson)) {
            tasks.add(task(artifact(lib), libraries().resolve(Json.str(artifact(lib).get("path")))));
        }
        Map<String, Object> assetIndex = Json.obj(vanillaJson.get("assetIndex"));
        Path index = root.resolve("assets").resolve("indexes")
                .resolve(Json.str(assetIndex.get("id")) + ".json");
        tasks.add(task(assetIndex, index));
        progress.status("Загрузка Minecraft " + version + "…");
        Http.downloadAll(tasks, progress);

        List<Http.Task> assets = new ArrayList<>();
        // The index can only be read after the first batch, because that batch is what downloads
        // it.
        Map<String, Object> objects = Json.obj(readJson(index).get("objects"));
        for (Object o : objects.values()) {
            Map<String, Object> a = Json.obj(o);
            String hash = Json.str(a.get("hash"));
            // Objects are sharded by the first two hex characters of their hash, for example
            // "ab12…" becomes "ab/ab12…". The same relative path serves as the URL suffix and the
            // local path.
            String sub = hash.substring(0, 2) + "/" + hash;
            assets.add(new Http.Task(ASSETS + sub,
                    root.resolve("assets").resolve("objects").resolve(sub),
                    hash, Json.num(a.get("size"))));
        }
        progress.status("Загрузка звуков и текстур…");
        Http.downloadAll(assets, progress);
        return vanillaJson;
    }

    /** The running JVM if its major version matches the required one, otherwise a downloaded Mojang runtime. */
    public Path javaExecutable(Map<String, Object> vanillaJson, Progress progress) throws IOException {
        Map<String, Object> javaVersion = Json.obj(vanillaJson.get("javaVersion"));
        // Without javaVersion in the json, this falls back to major 21 and the java-runtime-delta
        // component.
        int major = javaVersion == null ? 21 : (int) Json.num(javaVersion.get("majorVersion"));
        String component = javaVersion == null ? "java-runtime-delta" : Json.str(javaVersion.get("component"));

        // The system property launcher.forceRuntime forces the download even on a matching JVM.
        if (Runtime.version().feature() == major
                && !Boolean.getBoolean("launcher.forceRuntime")) {
            // On Windows javaw.exe is used, which starts without a console window.
            return Path.of(System.getProperty("java.home"), "bin",
                    Platform.isWindows() ? "javaw.exe" : "java");
        }
        return installRuntime(component, progress);
    }

    private Path installRuntime(String component, Progress progress) throws IOException {
        Path runtimeDir = root.resolve("runtime").resolve(component);
        Path manifest = runtimeDir.resolve(".manifest.json");
        // The saved runtime manifest marks the chosen build. On every call its file list is handed
        // to downloadAll again.
        if (!Files.isRegularFile(manifest)) {
            progress.status("Поиск Java для этой системы…");
            progress.progress(0, 0);
            Map<String, Object> all = Json.obj(Json.parse(Http.getString(RUNTIME_MANIFEST)));
            Map<String, Object> platform = Json.obj(all.get(Platform.runtimeKey()));
            // A platform key absent from the manifest ends up as an empty list and the IOException
            // below.
            List<Object> list = platform == null ? List.of() : Json.arr(platform.get(component));
            if (list.isEmpty()) {
                throw new IOException("Mojang не выпускает Java " + component
                        + " для " + Platform.runtimeKey());
            }
            // Uses the first listed build of the component.
            Map<String, Object> file = Json.obj(Json.obj(list.get(0)).get("manifest"));
            Http.download(new Http.Task(Json.str(file.get("url")), manifest,
                    Json.str(file.get("sha1")), 0), p -> { });
        }
        Map<String, Object> files = Json.obj(readJson(manifest).get("files"));
        List<Http.Task> tasks = new ArrayList<>();
        List<Path> makeExecutable = new ArrayList<>();
        Map<Path, String> links = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : files.entrySet()) {
            Path path = runtimeDir.resolve(e.getKey());
            Map<String, Object> f = Json.obj(e.getValue());
            switch (Json.str(f.get("type"))) {
                case "directory" -> Files.createDirectories(path);
                case "file" -> {
                    tasks.add(task(Json.obj(Json.obj(f.get("downloads")).get("raw")), path));
                    if (Boolean.TRUE.equals(f.get("executable"))) {
                        makeExecutable.add(path);
                    }
                }
                case "link" -> links.put(path, Json.str(f.get("target")));
                default -> { }
            }
        }
        progress.status("Загрузка Java…");
        Http.downloadAll(tasks, progress);
        // Executable bits and symlinks are applied only after all files are downloaded. Windows
        // gets neither.
        if (!Platform.isWindows()) {
            for (Path p : makeExecutable) {
                p.toFile().setExecutable(true);
            }
            for (Map.Entry<Path, String> link : links.entrySet()) {
                // NOFOLLOW_LINKS makes an existing link count as present even when its target is
                // missing, so a rerun never tries to create the same link twice.
                if (!Files.exists(link.getKey(), LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(link.getKey().getParent());
                    // The target is used exactly as listed and is not resolved against runtimeDir,
                    // so a relative target is taken relative to the link's own directory.
                    Files.createSymbolicLink(link.getKey(), Path.of(link.getValue()));
                }
            }
        }
        // On macOS the runtime is nested inside jre.bundle, not at the top of runtimeDir.
        Path binary = switch (Platform.OS) {
            case "windows" -> runtimeDir.resolve("bin").resolve("javaw.exe");
            case "osx" -> runtimeDir.resolve("jre.bundle/Contents/Home/bin/java");
            default -> runtimeDir.resolve("bin").resolve("java");
        };
        if (!Files.isRegularFile(binary)) {
            throw new IOException("Java не найдена после загрузки: " + binary);
        }
        return binary;
    }

    /** Installs (once) the NeoForge client {@code version} and returns its version json. */
    public Map<String, Object> installNeoForge(String version, Path java, Progress progress)
            throws IOException {
        String id = "neoforge-" + version;
        Path json = versionDir(id).resolve(id + ".json");
        Path installedStamp = versionDir(id).resolve(".installed");
        Path neoforgeJar = libraries().resolve(
                "net/neoforged/neoforge/" + version + "/neoforge-" + version + "-client.jar");
        // The stamp is written only after the installer returns normally, so a failed or
        // interrupted install leaves no stamp and reruns on the next call. Any of the three files
        // missing triggers a full reinstall.
        if (!Files.isRegularFile(json) || !Files.isRegularFile(installedStamp)
                || !Files.isRegularFile(neoforgeJar)) {
            runNeoForgeInstaller(version, java, progress);
            Files.writeString(installedStamp, version);
        }
        Map<String, Object> neoforgeJson = readJson(json);
        List<Http.Task> tasks = new ArrayList<>();
        for (Map<String, Object> lib : libraries(neoforgeJson)) {
            Map<String, Object> a = artifact(lib);
            String url = Json.str(a.get("url"));
            // Libraries with an empty url are produced locally by the installer and have nothing
            // to download.
            if (url != null && !url.isEmpty()) {
                tasks.add(task(a, libraries().resolve(Json.str(a.get("path")))));
            }
        }
        progress.status("Проверка NeoForge " + version + "…");
        Http.downloadAll(tasks, progress);
        return neoforgeJson;
    }

    /** Installs (once) the Forge client for {@code mcVersion} and returns its version json. */
    public Map<String, Object> installForge(String mcVersion, String forgeVersion, Path java, Progress progress)
            throws IOException {
        String id = mcVersion + "-forge-" + forgeVersion;
        Path json = versionDir(id).resolve(id + ".json");
        Path installedStamp = versionDir(id).resolve(".installed");
        
        if (!Files.isRegularFile(json) || !Files.isRegularFile(installedStamp)) {
            runForgeInstaller(mcVersion, forgeVersion, java, progress);
            Files.writeString(installedStamp, forgeVersion);
        }
        Map<String, Object> forgeJson = readJson(json);
        List<Http.Task> tasks = new ArrayList<>();
        for (Map<String, Object> lib : libraries(forgeJson)) {
            Map<String, Object> a = artifact(lib);
            String url = Json.str(a.get("url"));
            if (url != null && !url.isEmpty()) {
                tasks.add(task(a, libraries().resolve(Json.str(a.get("path")))));
            }
        }
        progress.status("Проверка Forge " + forgeVersion + "…");
        Http.downloadAll(tasks, progress);
        return forgeJson;
    }

    private void runForgeInstaller(String mcVersion, String forgeVersion, Path java, Progress progress)
            throws IOException {
        String fullVer = mcVersion + "-" + forgeVersion;
        progress.status("Загрузка установщика Forge " + forgeVersion + "…");
        progress.progress(0, 0);
        Path cache = root.resolve("cache");
        Files.createDirectories(cache);
        
        Path installerJar = cache.resolve("forge-" + fullVer + "-installer.jar");
        String url = FORGE_MAVEN + fullVer + "/forge-" + fullVer + "-installer.jar";
        
        if (!Files.isRegularFile(installerJar)) {
            String sha1 = null;
            try {
                sha1 = Http.getString(url + ".sha1").trim();
            } catch (IOException e) {
                Log.info("Нет контрольной суммы установщика Forge: " + e.getMessage());
            }
            // The .sha1 file may carry more than the hash, so only the first 40 characters are
            // used. If it is shorter or could not be fetched, null is passed and the download goes
            // ahead without a checksum.
            Http.download(new Http.Task(url, installerJar, sha1 == null || sha1.length() < 40
                    ? null : sha1.substring(0, 40), 0), p -> { });
        }

        // The installer gets a minimal profiles file if root has none. An existing one is left
        // untouched.
        Path profiles = root.resolve("launcher_profiles.json");
        if (!Files.exists(profiles)) {
            Files.writeString(profiles, "{\"profiles\":{}}");
        }

        progress.status("Установка Forge (пара минут)…");
        // Headless keeps the installer from opening its window. Forge spells the flag
        // --installClient and NeoForge --install-client.
        List<String> command = List.of(java.toString(), "-Djava.awt.headless=true",
                "-jar", installerJar.toString(), "--installClient", root.toString());
        Process process = new ProcessBuilder(command)
                .directory(cache.toFile())
                .redirectErrorStream(true)
                .start();
        
        Deque<String> tail = new ArrayDeque<>();
        // The output is drained to end of stream before waitFor. Otherwise the child could block
        // on a full pipe. The error stream was merged into it, so this one reader sees everything.
        try (BufferedReader out = process.inputReader()) {
            String line;
            while ((line = out.readLine()) != null) {
                Log.info("[forge] " + line);
                tail.addLast(line);
                // Keeps only the last 15 lines for the failure message.
                if (tail.size() > 15) {
                    tail.removeFirst();
                }
            }
        }
        
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Установка Forge прервана");
        }
        if (code != 0) {
            throw new IOException("Установщик Forge завершился с ошибкой (код " + code + "):\n"
                    + String.join("\n", tail));
        }
    }

    /** Runs the NeoForge installer into {@link #root}, creating the version and libraries. */
    private void runNeoForgeInstaller(String version, Path java, Progress progress)
            throws IOException {
        progress.status("Загрузка установщика NeoForge " + version + "…");
        progress.progress(0, 0);
        Path cache = root.resolve("cache");
        Path installerJar = cache.resolve("neoforge-" + version + "-installer.jar");
        String url = NEOFORGE_MAVEN + version + "/neoforge-" + version + "-installer.jar";
        if (!Files.isRegularFile(installerJar)) {
            String sha1 = null;
            try {
                sha1 = Http.getString(url + ".sha1").trim();
            } catch (IOException e) {
                Log.info("Нет контрольной суммы установщика NeoForge: " + e.getMessage());
            }
            Http.download(new Http.Task(url, installerJar,
                    sha1 == null || sha1.length() < 40 ? null : sha1.substring(0, 40), 0), p -> { });
        }
        
        Path profiles = root.resolve("launcher_profiles.json");
        if (!Files.exists(profiles)) {
            Files.writeString(profiles, "{\"profiles\":{}}");
        }

        progress.status("Установка NeoForge (пара минут)…");
        List<String> command = List.of(java.toString(), "-Djava.awt.headless=true",
                "-jar", installerJar.toString(), "--install-client", root.toString());
        Process process = new ProcessBuilder(command)
                .directory(cache.toFile())
                .redirectErrorStream(true)
                .start();
        
        // Keep the last lines of the installer output for the error message.
        Deque<String> tail = new ArrayDeque<>();
        try (BufferedReader out = process.inputReader()) {
            String line;
            while ((line = out.readLine()) != null) {
                Log.info("[neoforge] " + line);
                tail.addLast(line);
                if (tail.size() > 15) {
                    tail.removeFirst();
                }
            }
        }
        
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Установка NeoForge прервана");
        }
        if (code != 0) {
            throw new IOException("Установщик NeoForge завершился с ошибкой (код " + code + "):\n"
                    + String.join("\n", tail));
        }
    }

    /**
     * Full java command line: jvm + game arguments of both version jsons, natives, classpath.
     * The user gets a stable synthetic UUID based on the nickname.
     */
    public List<String> buildCommand(Map<String, Object> vanillaJson, Map<String, Object> loaderJson,
                                     Path java, String user, int ramMb, String joinServer) throws IOException {
        return buildCommand(vanillaJson, loaderJson, java, user, ramMb, joinServer, offlineUuid(user));
    }

    /** A full java command line while keeping the already-known player-id. */
    public List<String> buildCommand(Map<String, Object> vanillaJson, Map<String, Object> loaderJson,
                                     Path java, String user, int ramMb, String joinServer, UUID uuid)
            throws IOException {

        String id = Json.str(loaderJson.get("id"));
        String vanillaId = Json.str(vanillaJson.get("id"));

        Path gameDir = gameDir();
        // Natives are kept per version id, so different versions do not mix.
        Path natives = root.resolve("natives").resolve(id);
        Files.createDirectories(gameDir);
        Files.createDirectories(natives);

        Path gameJar = versionDir(id).resolve(id + ".jar");
        Path vanillaJar = versionDir(vanillaId).resolve(vanillaId + ".jar");
        // For a plain vanilla launch the loader json is the vanilla json, so both paths are the
        // same file and nothing is copied. A loader version gets its own copy of the client jar,
        // refreshed whenever its size differs from the vanilla jar.
        if (!Files.isRegularFile(gameJar) || Files.size(gameJar) != Files.size(vanillaJar)) {
            Files.copy(vanillaJar, gameJar, StandardCopyOption.REPLACE_EXISTING);
        }

        Map<String, Path> cp = new LinkedHashMap<>();
        // The loader json is read first and putIfAbsent keeps the first path per key, so a loader
        // library shadows the vanilla one with the same key. The LinkedHashMap also keeps the
        // loader entries at the front of the classpath.
        for (Map<String, Object> version : List.of(loaderJson, vanillaJson)) {
            for (Map<String, Object> lib : libraries(version)) {
                cp.putIfAbsent(libraryKey(Json.str(lib.get("name"))),
                        libraries().resolve(Json.str(artifact(lib).get("path"))));
            }
        }
        List<String> classpath = new ArrayList<>();
        for (Path p : cp.values()) {
            classpath.add(p.toString());
        }
        // The game jar goes last, after every library.
        classpath.add(gameJar.toString());

        Map<String, String> tokens = new HashMap<>();
        tokens.put("auth_player_name", user);
        tokens.put("version_name", id);
        tokens.put("game_directory", gameDir.toString());
        tokens.put("assets_root", root.resolve("assets").toString());
        tokens.put("assets_index_name",
                Json.str(Json.obj(vanillaJson.get("assetIndex")).get("id")));
        // The UUID is passed without dashes, as 32 hex characters.
        tokens.put("auth_uuid", uuid.toString().replace("-", ""));
        // Offline play has no real token or ids, so fixed placeholders fill these slots.
        tokens.put("auth_access_token", "0");
        tokens.put("clientid", "0");
        tokens.put("auth_xuid", "0");
        tokens.put("user_type", "legacy");
        tokens.put("version_type", "release");
        tokens.put("natives_directory", natives.toString());
        tokens.put("launcher_name", Config.get("name"));
        tokens.put("launcher_version", Config.get("launcherVersion"));
        tokens.put("classpath", String.join(File.pathSeparator, classpath));
        tokens.put("classpath_separator", File.pathSeparator);
        tokens.put("library_directory", libraries().toString());
        tokens.put("quickPlayMultiplayer", joinServer == null ? "" : joinServer);

        // Lets argument rules drop the quick-play arguments when no server is given, since the
        // token is then empty.
        Map<String, Boolean> features = Map.of("is_quick_play_multiplayer", joinServer != null);

        List<String> command = new ArrayList<>();
        command.add(java.toString());
        // Equal -Xms and -Xmx fix the heap at ramMb from the start.
        command.add("-Xms" + ramMb + "m");
        command.add("-Xmx" + ramMb + "m");

        // UnlockExperimentalVMOptions has to come before G1NewSizePercent, which is an
        // experimental flag.
        command.addAll(List.of(
                "-XX:+UnlockExperimentalVMOptions",
                "-XX:+UseG1GC",
                "-XX:G1NewSizePercent=30",
                "-XX:G1ReservePercent=20",
                "-XX:MaxGCPauseMillis=200",
                "-XX:G1HeapRegionSize=32M"
        ));

        // The order is: vanilla then loader JVM arguments, then the loader's main class, then
        // vanilla then loader game arguments.
        addArguments(command, vanillaJson, "jvm", tokens, features);
        addArguments(command, loaderJson, "jvm", tokens, features);
        command.add(Json.str(loaderJson.get("mainClass")));
        addArguments(command, vanillaJson, "game", tokens, features);
        addArguments(command, loaderJson, "game", tokens, features);
        return command;
    }

    /** Offline nickname-based UUID. */
    public static UUID offlineUuid(String user) {
        // A name-based (MD5, version 3) UUID, so the same nickname always yields the same UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + user).getBytes(StandardCharsets.UTF_8));
    }

    private static void addArguments(List<String> to, Map<String, Object> versionJson, String section,
                                     Map<String, String> tokens, Map<String, Boolean> features) {
        // A json without an "arguments" object contributes nothing.
        Map<String, Object> arguments = Json.obj(versionJson.get("arguments"));
        if (arguments == null) {
            return;
        }
        for (Object raw : Json.arr(arguments.get(section))) {
            if (raw instanceof String text) {
                to.add(substitute(text, tokens));
                continue;
            }
            Map<String, Object> wrapper = Json.obj(raw);
            if (!rulesAllow(Json.arr(wrapper.get("rules")), features)) {
                continue;
            }
            Object value = wrapper.get("value");
            // A rule-wrapped value is either a single string or an array of strings.
            if (value instanceof String single) {
                to.add(substitute(single, tokens));
            } else {
                for (Object v : Json.arr(value)) {
                    to.add(substitute(Json.str(v), tokens));
                }
            }
        }
    }

    /**
     * Placeholders with no matching token are left literally in the argument.
     */
    private static String substitute(String text, Map<String, String> tokens) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            text = text.replace("${" + e.getKey() + "}", e.getValue());
        }
        return text;
    }

    /** Mojang argument/library rules: the last matching rule wins; no rules means allow. */
    static boolean rulesAllow(List<Object> rules, Map<String, Boolean> features) {
        if (rules.isEmpty()) {
            return true;
        }
        boolean allow = false;
        for (Object o : rules) {
            Map<String, Object> rule = Json.obj(o);
            if (ruleMatches(rule, features)) {
                allow = "allow".equals(rule.get("action"));
            }
        }
        return allow;
    }

    private static boolean ruleMatches(Map<String, Object> rule, Map<String, Boolean> features) {
        Map<String, Object> os = Json.obj(rule.get("os"));
        if (os != null) {
            if (os.get("name") != null && !Platform.OS.equals(os.get("name"))) {
                return false;
            }
            if (os.get("arch") != null && !Platform.ARCH.equals(os.get("arch"))) {
                return false;
            }
        }
        Map<String, Object> featRules = Json.obj(rule.get("features"));
        if (featRules != null) {
            for (Map.Entry<String, Object> f : featRules.entrySet()) {
                // A feature absent from the map counts as false. Libraries are filtered with an
                // empty map, so any library rule that requires a feature to be true never matches.
                if (!f.getValue().equals(features.getOrDefault(f.getKey(), false))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<Map<String, Object>> libraries(Map<String, Object> versionJson) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object o : Json.arr(versionJson.get("libraries"))) {
            Map<String, Object> lib = Json.obj(o);
            // Entries without downloads.artifact are skipped everywhere: here, in the download
            // lists and on the classpath.
            if (artifact(lib) != null && rulesAllow(Json.arr(lib.get("rules")), Map.of())) {
                result.add(lib);
            }
        }
        return result;
    }

    private static Map<String, Object> artifact(Map<String, Object> lib) {
        Map<String, Object> downloads = Json.obj(lib.get("downloads"));
        return downloads == null ? null : Json.obj(downloads.get("artifact"));
    }

    /** group:artifact[:classifier], so that the NeoForge library replaces the vanilla one. */
    private static String libraryKey(String name) {
        // Drops any "@ext" suffix and the version, so "a.b:lib:1.0:natives@jar" keys as
        // "a.b:lib:natives" and "a.b:lib:1.0" as "a.b:lib". Two versions of one library therefore
        // collide on the same key.
        String[] parts = name.split("@")[0].split(":");
        return parts.length > 3 ? parts[0] + ":" + parts[1] + ":" + parts[3]
                : parts[0] + ":" + parts[1];
    }

    /**
     * url, sha1 and size of a Mojang-style download entry.
     */
    private static Http.Task task(Map<String, Object> download, Path target) {
        return new Http.Task(Json.str(download.get("url")), target,
                Json.str(download.get("sha1")), Json.num(download.get("size")));
    }

    private static Map<String, Object> readJson(Path file) throws IOException {
        return Json.obj(Json.parse(Files.readString(file)));
    }
}
