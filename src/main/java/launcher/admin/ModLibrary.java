/*
 * Manages the mods folder of a pack source tree: it lists, uploads, enables or disables mods by
 * adding or removing a .disabled suffix, moves removed mods to a timestamped trash folder, and
 * searches, installs and updates mods through the Modrinth v2 API. Each file is identified by its
 * SHA-1, cached per path by size and modification time. lookup() resolves those hashes to version
 * and project records and keeps them in maps that later calls reuse. status() compares the current
 * pack files with manifest.json in an output folder, counting file changes and changes to the
 * memory and server settings. updates() must run before applyUpdates(), because only file names
 * that it recorded are replaced, and every public method is synchronized on the instance.
 */
package launcher.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import launcher.Config;
import launcher.Http;
import launcher.Json;
import launcher.PackBuilder;
import launcher.PackSettings;

final class ModLibrary {
    /**
     * Every remote call in the class builds its URL from this base.
     */
    private static final String API = "https://api.modrinth.com/v2/";
    private static final String FABRIC_API = "P7dR8mSH";
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes, the cap that upload enforces while streaming.
     */
    private static final long MAX_UPLOAD = 512L * 1024 * 1024;
    /**
     * Prefix for trashed files: year, month and day, then a dash, then hour, minute and second,
     * followed by a dash and the original file name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * A digest together with the size and modification time it was computed at; sha1() recomputes
     * the digest when either of those differs.
     */
    private record Hash(long size, long modified, String sha1) { }

    private final Path src;
    private final Path mods;
    private final Path trash;
    private final Path settings;
    private final String minecraft = Config.get("minecraft");
    /**
     * When the "forge" setting is empty the pack runs on neoforge and takes its version from
     * "neoforge"; otherwise it runs on forge with the forge version.
     */
    private final String loader = Config.get("forge").isEmpty() ? "neoforge" : "forge";
    private final String loaderVersion = Config.get("forge").isEmpty() ? Config.get("neoforge") : Config.get("forge");
    private final Map<Path, Hash> hashes = new ConcurrentHashMap<>();
    /**
     * SHA-1 to version record. An empty map marks a hash that was looked up and not found, so it
     * is not requested again. install and applyUpdates also add the hashes they download.
     */
    private final Map<String, Map<String, Object>> versions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> projects = new ConcurrentHashMap<>();
    /**
     * Keyed by current mod file name. updates() fills it and applyUpdates() consumes it, both
     * inside synchronized methods.
     */
    private final Map<String, Map<String, Object>> pendingUpdates = new HashMap<>();

    ModLibrary(Path src, Path trash, Path settings) {
        this.src = src; this.mods = src.resolve("mods"); this.trash = trash; this.settings = settings;
    }

    synchronized Map<String, Object> status(Path out) throws IOException {
        Map<String, String> current = new HashMap<>();
        // The mods count below expects keys of the form mods/name.jar.
        for (Path file : PackBuilder.packFiles(src))
            current.put(PackBuilder.relative(src, file), sha1(file));
        Map<String, String> built = new HashMap<>();
        Object builtAt = null; Map<String, Object> builtMemory = null; String builtServer = null;
        Path manifest = out.resolve("manifest.json");
        // Without a manifest, the published values stay null and built stays empty, so every
        // current file counts as added.
        if (Files.isRegularFile(manifest)) {
            Map<String, Object> json = Json.obj(Json.parse(Files.readString(manifest)));
            builtAt = json.get("packVersion"); builtMemory = Json.obj(json.get("memory"));
            builtServer = Json.str(json.get("server"));
            for (Object item : Json.arr(json.get("files")))
                built.put(Json.str(Json.obj(item).get("path")), Json.str(Json.obj(item).get("sha1")));
        }
        // Example: current {a, b}, built {b with another hash, c} gives added 1, changed 1 and
        // removed 1.
        int added = 0, changed = 0, deleted = 0;
        for (var item : current.entrySet()) {
            String was = built.get(item.getKey());
            // Hashes are compared ignoring case, so upper-case and lower-case hex digests of the
            // same content match.
            if (was == null) added++; else if (!was.equalsIgnoreCase(item.getValue())) changed++;
        }
        for (String path : built.keySet()) if (!current.containsKey(path)) deleted++;
        var result = new LinkedHashMap<String, Object>();
        result.put("published", builtAt); result.put("added", added); result.put("removed", deleted); result.put("changed", changed);
        Map<String, Object> currentMemory = PackSettings.memory(settings);
        result.put("memory", currentMemory); result.put("memoryPublished", builtMemory);
        result.put("memoryChanged", !PackSettings.sameMemory(currentMemory, builtMemory));
        // Names ending in .jar.disabled fail the suffix test, so only enabled jars are counted.
        result.put("mods", current.keySet().stream().filter(path -> path.startsWith("mods/") && path.endsWith(".jar")).count());
        result.put("minecraft", minecraft); result.put("neoforge", Config.get("neoforge")); result.put("loader", loader);
        result.put("loaderVersion", loaderVersion);
        // The default passed to PackSettings.server is the published server, or the configured one
        // when there is no manifest. With no manifest builtServer is null, so any non-null current
        // server is reported as changed.
        String currentServer = PackSettings.server(settings, builtServer == null ? Config.get("server") : builtServer);
        result.put("server", currentServer); result.put("serverPublished", builtServer);
        result.put("serverChanged", !Objects.equals(currentServer, builtServer));
        result.put("launcherVersion", Config.get("launcherVersion"));
        result.put("out", out.toString());
        return result;
    }

    synchronized Map<String, Object> saveMemory(int min, int recommended, int max) throws IOException {
        return PackSettings.saveMemory(settings, min, recommended, max);
    }

    synchronized Map<String, Object> saveServer(String server) throws IOException {
        return Map.of("server", PackSettings.saveServer(settings, server));
    }

    synchronized List<Map<String, Object>> list() throws IOException {
        Map<Path, String> files = new LinkedHashMap<>();
        for (Path file : jars()) files.put(file, sha1(file));
        // All hashes are resolved in one batch before the loop, so each lookup inside it is a map
        // read. If the network fails, unknown hashes stay absent and those mods are shown as
        // local.
        lookup(files.values());
        List<Map<String, Object>> result = new ArrayList<>();
        for (var item : files.entrySet()) {
            String name = item.getKey().getFileName().toString();
            Map<String, Object> version = versions.getOrDefault(item.getValue(), Map.of());
            // A missing project_id becomes the string "null", which matches no project, so the
            // title falls back to the file's base name.
            Map<String, Object> project = projects.getOrDefault(String.valueOf(version.get("project_id")), Map.of());
            var mod = new LinkedHashMap<String, Object>();
            mod.put("file", name);
            // jars() returns only .jar and .jar.disabled files, so this suffix alone separates
            // enabled mods from disabled ones.
            mod.put("enabled", name.endsWith(".jar"));
            mod.put("size", Files.size(item.getKey()));
            mod.put("title", project.containsKey("title") ? project.get("title") : baseName(name));
            mod.put("version", version.getOrDefault("version_number", ""));
            mod.put("icon", project.get("icon_url"));
            mod.put("page", project.containsKey("slug") ? "https://modrinth.com/mod/" + project.get("slug") : null);
            mod.put("source", version.isEmpty() ? "local" : "modrinth");
            result.add(mod);
        }
        result.sort(Comparator.comparing(item -> Json.str(item.get("title")).toLowerCase(Locale.ROOT)));
        return result;
    }

    synchronized String upload(String requestedName, InputStream body) throws IOException {
        // Keeps only the part after the last slash or backslash, so "x/y\\a.jar" becomes "a.jar".
        // A null name becomes "" and fails the .jar check.
        String name = requestedName == null ? "" : requestedName.replaceAll(".*[/\\\\]", "");
        if (!name.endsWith(".jar") || name.startsWith(".") || name.length() > 200) throw new IllegalArgumentException("Нужен файл мода .jar");
        Path target = mods.resolve(name);
        // The name is refused when either its enabled or its disabled form exists, so a later
        // toggle cannot collide with it.
        if (Files.exists(target) || Files.exists(mods.resolve(name + ".disabled"))) throw new IllegalArgumentException(name + " уже есть в сборке");
        Files.createDirectories(mods);
        // The upload is written to a .part file, which jars() never lists, and the finished jar
        // appears under its name with a single atomic rename.
        Path staging = mods.resolve(name + ".part");
        try (OutputStream out = Files.newOutputStream(staging)) {
            byte[] buffer = new byte[64 * 1024]; long size = 0L; int read;
            while ((read = body.read(buffer)) > 0) {
                size += read;
                // The limit is checked before each chunk is written, so a body one byte over 512
                // MiB fails on the chunk that crosses the limit.
                if (size > MAX_UPLOAD) throw new IllegalArgumentException("Файл больше 512 МБ");
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // The size check and any I/O failure both remove the partial file before the exception
            // propagates.
            Files.deleteIfExists(staging); throw e;
        }
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
        return name;
    }

    synchronized void toggle(String name) throws IOException {
        Path file = modFile(name);
        String current = file.getFileName().toString();
        // Example: "a.jar" becomes "a.jar.disabled", and "a.jar.disabled" becomes "a.jar".
        String next = current.endsWith(".disabled") ? current.substring(0, current.length() - ".disabled".length()) : current + ".disabled";
        Path target = mods.resolve(next);
        // Refuses rather than overwrite a file that already has the other name.
        if (Files.exists(target)) throw new IllegalArgumentException(next + " уже есть");
        Files.move(file, target);
    }

    synchronized void remove(String name) throws IOException {
        Path file = modFile(name);
        Files.createDirectories(trash);
        // The file is moved rather than deleted, so it stays recoverable from the trash folder.
        Files.move(file, trash.resolve(LocalDateTime.now().format(STAMP) + "-" + file.getFileName()));
    }

    synchronized List<Map<String, Object>> search(String query, boolean withFabric) throws IOException {
        Set<String> installed = installedProjects();
        // With Fabric asked for, both the pack loader and fabric are listed in one facet group. Facets
        // in the same group are ORed, so mods for either loader match.
        String cores = withFabric ? "\"categories:" + loader + "\",\"categories:fabric\"" : "\"categories:" + loader + "\"";
        // For loader forge and game version V this builds
        // [["project_type:mod"],["versions:V"],["categories:forge"]]. Separate groups must all
        // match.
        String facets = "[[\"project_type:mod\"],[\"versions:" + minecraft + "\"],[" + cores + "]]";
        String url = API + "search?limit=20&query=" + enc(query) + "&facets=" + enc(facets);
        Map<String, Object> response = Json.obj(Json.parse(Http.getString(url)));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : Json.arr(response.get("hits"))) {
            Map<String, Object> hit = Json.obj(item);
            var mod = new LinkedHashMap<String, Object>();
            mod.put("id", hit.get("project_id")); mod.put("title", hit.get("title"));
            mod.put("description", hit.get("description")); mod.put("icon", hit.get("icon_url"));
            mod.put("downloads", hit.get("downloads")); mod.put("page", "https://modrinth.com/mod/" + hit.get("slug"));
            // The flag uses project ids of local jars, disabled ones included.
            mod.put("installed", installed.contains(Json.str(hit.get("project_id"))));
            result.add(mod);
        }
        return result;
    }

    synchronized List<String> install(String id, boolean withFabric) throws IOException {
        if (id == null) throw new IllegalArgumentException("Не выбран мод");
        List<String> result = new ArrayList<>();
        install(id, withFabric, installedProjects(), result, 0);
        // The recursive call adds nothing when the id is invalid, already installed or the
        // excluded Fabric API project. When no version is found, the top level throws instead.
        if (result.isEmpty()) throw new IllegalArgumentException("Этот мод уже в сборке");
        return result;
    }

    synchronized List<Map<String, Object>> updates() throws IOException {
        // The map is cleared on each scan, so applyUpdates only acts on the latest result.
        pendingUpdates.clear();
        Map<String, Path> byHash = new LinkedHashMap<>();
        // Byte-identical files share one hash and collapse to the last of them in sorted order.
        for (Path file : jars()) byHash.put(sha1(file), file);
        lookup(byHash.keySet());
        Map<String, List<String>> byLoader = new LinkedHashMap<>();
        for (String hash : byHash.keySet()) {
            List<Object> loaders = Json.arr(versions.getOrDefault(hash, Map.of()).get("loaders"));
            // Each known mod is checked against the pack loader if its version lists it, otherwise
            // against fabric. Hashes whose record lists neither are skipped.
            String core = loaders.contains(loader) ? loader : loaders.contains("fabric") ? "fabric" : null;
            if (core != null) byLoader.computeIfAbsent(core, key -> new ArrayList<>()).add(hash);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (var item : byLoader.entrySet()) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("hashes", item.getValue()); request.put("algorithm", "sha1");
            request.put("loaders", List.of(item.getKey())); request.put("game_versions", List.of(minecraft));
            // One POST per loader group asks for the newest version of each hash, limited to that
            // loader and the pack's game version.
            Map<String, Object> latest = Json.obj(Json.parse(Http.postJson(API + "version_files/update", Json.write(request))));
            for (String hash : item.getValue()) {
                Map<String, Object> update = Json.obj(latest.get(hash));
                // The date_published values are compared as strings, which orders ISO-8601
                // timestamps of the same format chronologically.
                Map<String, Object> current = versions.get(hash);
                // only a different and newer published version counts as an update
                if (update == null || Objects.equals(update.get("id"), current.get("id")) ||
                        Json.str(update.get("date_published")).compareTo(Json.str(current.get("date_published"))) <= 0)
                    continue;
                // The name may end in .disabled, and applyUpdates keeps that suffix on the new
                // file.
                String oldName = byHash.get(hash).getFileName().toString();
                pendingUpdates.put(oldName, update);
                Map<String, Object> project = projects.getOrDefault(Json.str(current.get("project_id")), Map.of());
                var mod = new LinkedHashMap<String, Object>();
                mod.put("file", oldName);
                mod.put("title", project.containsKey("title") ? project.get("title") : baseName(oldName));
                mod.put("from", current.get("version_number")); mod.put("to", update.get("version_number"));
                result.add(mod);
            }
        }
        result.sort(Comparator.comparing(item -> Json.str(item.get("title")).toLowerCase(Locale.ROOT)));
        return result;
    }

    synchronized List<String> applyUpdates(List<String> names) throws IOException {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            // The entry is removed so each update applies at most once. Names not reported by the
            // last updates() call are skipped without error.
            Map<String, Object> version = pendingUpdates.remove(name);
            if (version == null) continue;
            Path oldFile = modFile(name);
            Map<String, Object> file = primaryFile(version);
            // A disabled mod stays disabled: the new jar gets .disabled when the old name had it.
            String newName = safeName(Json.str(file.get("filename"))) + (name.endsWith(".disabled") ? ".disabled" : "");
            String sha1 = Json.str(Json.obj(file.get("hashes")).get("sha1"));
            Files.createDirectories(trash);
            Path backup = trash.resolve(LocalDateTime.now().format(STAMP) + "-" + oldFile.getFileName());
            // The old file goes to the trash before the download, so a new file with the same name
            // does not clash. If the download fails with an IOException, the old file is moved
            // back.
            Files.move(oldFile, backup);
            try {
                Http.download(new Http.Task(Json.str(file.get("url")), mods.resolve(newName), sha1, Json.num(file.get("size"))), value -> { });
            } catch (IOException e) {
                Files.move(backup, oldFile); throw e;
            }
            // The new hash is recorded so a later lookup does not need to query it.
            versions.put(sha1, version);
            result.add(newName);
        }
        return result;
    }

    // Installs the project and its required dependencies recursively; the Fabric API is never pulled in.
    private void install(String projectId, boolean withFabric, Set<String> installed, List<String> result, int depth) throws IOException {
        // The id must be 1–32 ASCII letters or digits to go into the URL path unencoded. Depth
        // starts at 0, so at most six levels are installed. installed.add returns false for a seen
        // id, which stops repeats and dependency cycles.
        if (!projectId.matches("[A-Za-z0-9]{1,32}") || depth > 5 || projectId.equals(FABRIC_API) || !installed.add(projectId)) return;
        String cores = withFabric ? "[\"" + loader + "\",\"fabric\"]" : "[\"" + loader + "\"]";
        String url = API + "project/" + projectId + "/version?loaders=" + enc(cores) + "&game_versions=" + enc("[\"" + minecraft + "\"]");
        Map<String, Object> version = null;
        // Takes the first "release" in the returned list; if there is none, the first version of
        // any type.
        for (Object item : Json.arr(Json.parse(Http.getString(url)))) {
            Map<String, Object> candidate = Json.obj(item); if (version == null) version = candidate;
            if ("release".equals(candidate.get("version_type"))) { version = candidate; break; }
        }
        // A dependency with no matching version is skipped quietly; only the requested mod itself
        // causes an error.
        if (version == null) {
            if (depth == 0)
                throw new IllegalArgumentException("У мода нет версии для Minecraft " + minecraft + (withFabric ? "" : " на " + loader));
            return;
        }
        Map<String, Object> file = primaryFile(version);
        String name = safeName(Json.str(file.get("filename")));
        String sha1 = Json.str(Json.obj(file.get("hashes")).get("sha1"));
        Path target = mods.resolve(name);
        // A file already present under the same name is not downloaded again, but it is still
        // reported and recorded.
        if (!Files.exists(target))
            Http.download(new Http.Task(Json.str(file.get("url")), target, sha1, Json.num(file.get("size"))), value -> { });
        versions.put(sha1, version);
        result.add(name);
        // Only required dependencies that carry a project id are followed; other dependency types
        // are ignored.
        for (Object item : Json.arr(version.get("dependencies"))) {
            Map<String, Object> dependency = Json.obj(item);
            if ("required".equals(dependency.get("dependency_type")) && dependency.get("project_id") != null)
                install(Json.str(dependency.get("project_id")), withFabric, installed, result, depth + 1);
        }
    }

    /**
     * Collects project ids of every local jar, disabled ones included, from cached or freshly
     * looked-up versions.
     */
    private Set<String> installedProjects() throws IOException {
        List<String> hashes = new ArrayList<>();
        for (Path file : jars()) hashes.add(sha1(file));
        lookup(hashes);
        Set<String> result = new HashSet<>();
        for (String hash : hashes) {
            Object project = versions.getOrDefault(hash, Map.of()).get("project_id");
            if (project != null) result.add(project.toString());
        }
        return result;
    }

    private void lookup(Collection<String> all) {
        // Only hashes not yet cached are sent, without duplicates, in batches of 200. A hash
        // absent from a reply is stored as an empty record.
        List<String> missing = all.stream().filter(hash -> !versions.containsKey(hash)).distinct().toList();
        try {
            for (int offset = 0; offset < missing.size(); offset += 200) {
                List<String> part = missing.subList(offset, Math.min(missing.size(), offset + 200));
                Map<String, Object> found = Json.obj(Json.parse(Http.postJson(API + "version_files", Json.write(Map.of("hashes", part, "algorithm", "sha1")))));
                for (String hash : part) versions.put(hash, found.containsKey(hash) ? Json.obj(found.get(hash)) : new LinkedHashMap<>());
            }
            // Gathers project ids from all cached versions whose project is not loaded yet, then
            // fetches them in batches of 100 as a JSON array like ["a","b"].
            Set<String> projectIds = versions.values().stream().map(item -> Json.str(item.get("project_id")))
                    .filter(id -> id != null && !projects.containsKey(id)).collect(Collectors.toCollection(LinkedHashSet::new));
            List<String> ids = new ArrayList<>(projectIds);
            for (int offset = 0; offset < ids.size(); offset += 100) {
                String part = ids.subList(offset, Math.min(ids.size(), offset + 100)).stream()
                        .map(id -> "\"" + id + "\"").collect(Collectors.joining(",", "[", "]"));
                for (Object item : Json.arr(Json.parse(Http.getString(API + "projects?ids=" + enc(part)))))
                    projects.put(Json.str(Json.obj(item).get("id")), Json.obj(item));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Modrinth недоступен: " + e.getMessage());
        }
    }

    private String sha1(Path path) throws IOException {
        // The digest is reused while the size and millisecond modification time are unchanged, so
        // unchanged jars are hashed once per path.
        long size = Files.size(path), modified = Files.getLastModifiedTime(path).toMillis();
        Hash cached = hashes.get(path);
        if (cached == null || cached.size() != size || cached.modified() != modified) {
            cached = new Hash(size, modified, Http.sha1(path));
            hashes.put(path, cached);
        }
        return cached.sha1();
    }

    private List<Path> jars() throws IOException {
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> files = Files.list(mods)) {
            // Sorting by path keeps the order of list and updates stable between calls.
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".jar") || file.getFileName().toString().endsWith(".jar.disabled"))
                    .sorted().toList();
        }
    }

    private Path modFile(String name) {
        // Rejecting separators and a leading dot keeps the name resolving to a direct child of
        // mods.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            throw new IllegalArgumentException("Неверное имя файла");
        Path file = mods.resolve(name);
        if (!Files.isRegularFile(file) || (!name.endsWith(".jar") && !name.endsWith(".jar.disabled")))
            throw new IllegalArgumentException("Мод " + name + " не найден");
        return file;
    }

    /**
     * Returns the file flagged primary, else the first file. A version with no files is an error.
     */
    private static Map<String, Object> primaryFile(Map<String, Object> version) {
        List<Object> files = Json.arr(version.get("files"));
        if (files.isEmpty()) throw new IllegalArgumentException("У версии мода нет файлов");
        for (Object item : files) if (Boolean.TRUE.equals(Json.obj(item).get("primary"))) return Json.obj(item);
        return Json.obj(files.get(0));
    }

    private static String safeName(String raw) {
        // Uses the same path stripping as upload, so a remote filename cannot place a file outside
        // mods.
        String name = raw == null ? "" : raw.replaceAll(".*[/\\\\]", "");
        if (!name.endsWith(".jar") || name.startsWith(".")) throw new IllegalArgumentException("Неожиданное имя файла: " + raw);
        return name;
    }
    /**
     * Example: "foo.jar.disabled" becomes "foo".
     */
    private static String baseName(String name) { return name.replaceFirst("\\.disabled$", "").replaceFirst("\\.jar$", ""); }
    /**
     * Form encoding, so a space becomes "+".
     */
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
