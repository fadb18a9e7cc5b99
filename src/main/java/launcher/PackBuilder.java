/*
 * Turns a reference client folder into a folder for hosting. packFiles lists the files, and build
 * hashes each one into a manifest entry. Files from mods, resourcepacks and shaderpacks that
 * Modrinth recognises by sha1 keep a Modrinth URL; every other file is copied under files/ and
 * gets a relative URL. An optional launcher jar is copied under launcher/, and manifest.json is
 * written last. main turns command-line arguments into the options map for build and prints the
 * Summary; files/ and launcher/ are wiped on every build.
 */
package launcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Утилита, которую запускает администратор: берёт эталонную папку клиента,
 * раскладывает файлы в папку для хостинга и пишет manifest.json.
 *
 * Файлы из mods, resourcepacks и shaderpacks, найденные на Modrinth, не
 * копируются: в manifest.json для них идёт прямая ссылка на Modrinth.
 * Остальные файлы кладутся на хостинг рядом с manifest.json
 * (ссылка files/… относительно manifest.json).
 *
 *   java -cp build/launcher.jar launcher.PackBuilder client/ build/site/ \
 *       [--server host:port] [--once options.txt,servers.dat] [--strict mods]
 *       [--no-modrinth] [--launcher-jar build/launcher.jar] [--neoforge <версия>]
 */
public final class PackBuilder {

    private PackBuilder() {}

    /**
     * files is the entry count, cdn the entries given a Modrinth URL, hosted the copied ones, and
     * hostedBytes their total size; launcherVersion stays null when no jar was added.
     */
    public record Summary(int files, int cdn, int hosted, long hostedBytes, String launcherVersion) {}

    /**
     * This endpoint takes a list of hashes and answers with an object keyed by the requested hash.
     */
    private static final String MODRINTH = "https://api.modrinth.com/v2/version_files";
    /**
     * Only the first segment of a relative path is matched, so mods/sub/x.jar counts but
     * config/mods/x.jar does not.
     */
    private static final Set<String> MODRINTH_DIRS = Set.of("mods", "resourcepacks", "shaderpacks");
    //мусор ОС, из сборки исключается
    private static final Set<String> JUNK = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");

    public static void main(String[] args) throws Exception {
        // With fewer than two positional arguments, main prints usage and exits with status 2.
        if (args.length < 2) {
            System.err.println("Использование: PackBuilder <папка-клиента> <папка-результата> [опции]\n"
                    + "  --once options.txt,servers.dat   файлы, которые кладутся только если их нет у игрока\n"
                    + "  --strict mods                    папки, которые точно повторяют сборку (лишние jar удаляются)\n"
                    + "  --server host:port               адрес сервера (иначе настройки, опубликованный адрес или launcher.properties)\n"
                    + "  --neoforge 21.1.264              версия NeoForge (по умолчанию из launcher.properties)\n"
                    + "  --forge 47.4.20                  версия Forge; если задана, сборка ставится на Forge, а не NeoForge\n"
                    + "  --launcher-jar build/launcher.jar   положить лаунчер в сборку (версия берётся из jar), игроки обновятся сами\n"
                    + "  --no-modrinth                    не брать файлы с Modrinth, всё хранить у себя");
            System.exit(2);
        }

        Path clientDir = Path.of(args[0]).toAbsolutePath().normalize();
        Path outDir = Path.of(args[1]).toAbsolutePath().normalize();

        Map<String, String> options = new HashMap<>();
        // Each option loses a leading "--" and takes the next argument as its value, except
        // no-modrinth. A trailing option with no value is dropped, and a repeated key keeps the
        // last value. Example: "--server a:1 --no-modrinth" gives {server=a:1, no-modrinth=true}.
        for (int i = 2; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            if (key.equals("no-modrinth")) {
                options.put(key, "true");
            } else if (i + 1 < args.length) {
                options.put(key, args[++i]);
            }
        }

        Summary summary = build(clientDir, outDir, options, System.out::println);
        System.out.println();
        System.out.println("Готово: " + outDir.resolve("manifest.json"));
        System.out.println("  с Modrinth CDN:       " + summary.cdn() + " "
                + LauncherUI.plural(summary.cdn(), "файл", "файла", "файлов"));
        System.out.println("  на вашем хостинге:    " + summary.hosted() + " "
                + LauncherUI.plural(summary.hosted(), "файл", "файла", "файлов") + ", "
                + (summary.hostedBytes() >> 20) + " МБ");
        if (summary.launcherVersion() != null) {
            System.out.println("  лаунчер:              " + summary.launcherVersion());
        }
        System.out.println();
        System.out.println("Загрузите всё содержимое " + outDir + " на хостинг так, чтобы manifest.json");
        System.out.println("открывался по адресу packUrl из launcher.properties (сейчас: " + Config.get("packUrl") + ").");
    }

    /** Собирает сборку: раскладывает файлы, пишет manifest.json и возвращает итог. */
    public static Summary build(Path clientDir, Path outDir, Map<String, String> options,
            Consumer<String> progress) throws IOException {
        if (!Files.isDirectory(clientDir)) throw new IOException("Нет папки " + clientDir);
        // startsWith compares whole path components; an output folder inside the client would be
        // walked by packFiles and copied into itself.
        if (outDir.startsWith(clientDir)) {
            throw new IOException("Папка результата не может лежать внутри папки клиента");
        }
        // The server is resolved before files are touched; it may read the manifest.json left by
        // the previous build.
        String server = serverAddress(outDir, options);
        if (options.containsKey("settings")) PackSettings.saveServer(Path.of(options.get("settings")), server);
        // Entries are matched exactly against forward-slash relative paths, so a file in a
        // subfolder needs its full path, such as config/x.toml.
        Set<String> onceFiles = Set.of(options.getOrDefault("once", "options.txt,servers.dat").split(","));
        List<String> strictDirs = Arrays.asList(options.getOrDefault("strict", "mods").split(","));

        // The sorted list keeps entry order in manifest.json stable between builds and operating
        // systems.
        List<Path> files = packFiles(clientDir);
        progress.accept("Файлов в сборке: " + files.size() + ", считаю контрольные суммы…");

        List<Map<String, Object>> entries = new ArrayList<>();
        for (Path file : files) {
            Map<String, Object> entry = new LinkedHashMap<>();
            String relPath = relative(clientDir, file);
            entry.put("path", relPath);
            // The sha1 also serves as the Modrinth lookup key below.
            entry.put("sha1", Http.sha1(file));
            entry.put("size", Files.size(file));
            if (onceFiles.contains(relPath)) entry.put("once", true);
            entries.add(entry);
        }

        // With no-modrinth the map is empty, so every file falls through to hosting.
        Map<String, String> modrinthUrls = options.containsKey("no-modrinth") ? Map.of()
                : lookupModrinth(entries, progress);
        Path filesDir = outDir.resolve("files");
        // files/ is emptied first so files removed from the client do not linger on the hosting.
        deleteTree(filesDir);
        Files.createDirectories(filesDir);
        long hostedBytes = 0;
        int hosted = 0;
        for (Map<String, Object> entry : entries) {
            String relPath = Json.str(entry.get("path"));
            // Lookup is by content hash, so a file anywhere in the pack with the same sha1 as a
            // Modrinth match also gets that URL.
            String url = modrinthUrls.get(Json.str(entry.get("sha1")));
            if (url == null) {
                Path target = filesDir.resolve(relPath);
                Files.createDirectories(target.getParent());
                Files.copy(clientDir.resolve(relPath), target, StandardCopyOption.REPLACE_EXISTING);
                //files/ относительно manifest.json; каждая часть пути кодируется отдельно, слеши остаются
                url = "files/" + Arrays.stream(relPath.split("/"))
                        .map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
                        .collect(Collectors.joining("/"));
                // For mods/My Mod+1.jar the URL built above is files/mods/My%20Mod%2B1.jar:
                // URLEncoder turns the space into + and + into %2B, then + is replaced by %20.
                hosted++;
                hostedBytes += Json.num(entry.get("size"));
            }
            // Every entry ends up with a url, either from Modrinth or relative to manifest.json.
            entry.put("url", url);
        }

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("formatVersion", 1);
        // Minute resolution means two builds within the same minute share one packVersion.
        manifest.put("packVersion", LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        manifest.put("minecraft", options.getOrDefault("minecraft", Config.get("minecraft")));
        manifest.put("neoforge", options.getOrDefault("neoforge", Config.get("neoforge")));
        String forge = options.getOrDefault("forge", Config.get("forge"));
        // forge is written only when non-empty, while neoforge is always written.
        if (!forge.isEmpty()) manifest.put("forge", forge);
        manifest.put("server", server);
        // memory appears only when a settings file is given.
        if (options.containsKey("settings")) {
            manifest.put("memory", PackSettings.memory(Path.of(options.get("settings"))));
        }

        //лаунчер — jar, который положили в сборку; в manifest только данные о нём
        String launcherVersion = null;
        Path launcherDir = outDir.resolve("launcher");
        // launcher/ is cleared even without --launcher-jar, so a jar from an earlier build
        // disappears and the manifest has no launcher key.
        deleteTree(launcherDir);
        if (options.containsKey("launcher-jar")) {
            Path launcherJar = Path.of(options.get("launcher-jar"));
            if (!Files.isRegularFile(launcherJar)) {
                throw new IOException("Нет файла лаунчера " + launcherJar);
            }
            // The version read from the jar names the copy, e.g. 1.4 gives launcher-1.4.jar.
            launcherVersion = jarVersion(launcherJar);
            String jarName = "launcher-" + launcherVersion + ".jar";
            Files.createDirectories(launcherDir);
            Files.copy(launcherJar, launcherDir.resolve(jarName), StandardCopyOption.REPLACE_EXISTING);
            Map<String, Object> launcher = new LinkedHashMap<>();
            launcher.put("version", launcherVersion);
            launcher.put("jar", "launcher/" + jarName);
            // Hash and size come from the source jar, which the copy above duplicates byte for
            // byte.
            launcher.put("sha1", Http.sha1(launcherJar));
            launcher.put("size", Files.size(launcherJar));
            manifest.put("launcher", launcher);
        }

        manifest.put("strictDirs", strictDirs);
        manifest.put("files", entries);
        // LinkedHashMap keeps insertion order, so the JSON keys appear in the order put above.
        Files.writeString(outDir.resolve("manifest.json"), Json.write(manifest));
        // cdn is derived as total minus hosted, e.g. 120 entries with 30 copied gives 90.
        return new Summary(entries.size(), entries.size() - hosted, hosted, hostedBytes, launcherVersion);
    }

    /**
     * Priority: an explicit --server wins. Otherwise the previous manifest's server replaces the
     * Config value, and when a settings file is given its stored server wins over both.
     */
    private static String serverAddress(Path outDir, Map<String, String> options) throws IOException {
        if (options.containsKey("server")) return PackSettings.normalizeServer(options.get("server"));
        String server = Config.get("server");
        //при повторной сборке не теряем адрес, уже записанный в manifest.json
        Path manifestPath = outDir.resolve("manifest.json");
        if (Files.isRegularFile(manifestPath)) {
            Map<String, Object> manifest = Json.obj(Json.parse(Files.readString(manifestPath)));
            // The null check skips a manifest.json whose parse yields no object.
            if (manifest != null && manifest.containsKey("server")) server = Json.str(manifest.get("server"));
        }
        return options.containsKey("settings") ? PackSettings.server(Path.of(options.get("settings")), server)
                : PackSettings.normalizeServer(server);
    }

    /** Все файлы сборки без мусора ОС, отключённых и недокачанных файлов. */
    public static List<Path> packFiles(Path clientDir) throws IOException {
        // walk also yields the root and directories; only regular files pass the first filter.
        try (Stream<Path> stream = Files.walk(clientDir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(p -> !JUNK.contains(p.getFileName().toString()))
                    .filter(p -> !p.toString().endsWith(".disabled")              //ручное отключение мода
                            && !p.toString().endsWith(".part"))                   //недокачанный файл
                    .sorted(Comparator.comparing(p -> relative(clientDir, p)))
                    .toList();
        }
    }

    /** Относительный путь к файлу, всегда с прямыми слешами. */
    public static String relative(Path base, Path file) {
        // Backslashes become slashes so Windows paths match the manifest format.
        return base.relativize(file).toString().replace('\\', '/');
    }

    private static String jarVersion(Path jar) throws IOException {
        // The version is read from launcher.properties packed inside the jar being published.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("launcher.properties");
            if (entry == null) throw new IOException("В " + jar.getFileName() + " нет launcher.properties");
            Properties properties = new Properties();
            try (var input = zip.getInputStream(entry)) {
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
            String version = properties.getProperty("launcherVersion", "").trim();
            // The version must be 1–32 letters, digits, dots, underscores or dashes; a missing or
            // empty value fails too, and the result is used in a file name.
            if (!version.matches("[0-9A-Za-z._-]{1,32}"))
                throw new IOException("Неверная launcherVersion в " + jar.getFileName());
            return version;
        }
    }

    /** sha1 → прямая ссылка Modrinth для каждого файла, который там нашёлся. */
    private static Map<String, String> lookupModrinth(List<Map<String, Object>> entries,
            Consumer<String> progress) {
        // distinct drops repeated hashes, so identical files are looked up once.
        List<String> hashes = entries.stream()
                .filter(e -> MODRINTH_DIRS.contains(Json.str(e.get("path")).split("/")[0]))
                .map(e -> Json.str(e.get("sha1")))
                .distinct()
                .toList();
        Map<String, String> urls = new HashMap<>();
        // With nothing to look up, no request is made.
        if (hashes.isEmpty()) return urls;
        progress.accept("Ищу файлы на Modrinth…");
        try {
            // Requests go out in batches of 200 hashes, e.g. 450 hashes make three requests of
            // 200, 200 and 50.
            for (int i = 0; i < hashes.size(); i += 200) {
                List<String> batch = hashes.subList(i, Math.min(hashes.size(), i + 200));
                String response = Http.postJson(MODRINTH,
                        Json.write(Map.of("hashes", batch, "algorithm", "sha1")));
                // Each match is a version that may list several files; only the file whose own
                // sha1 equals the requested hash supplies the URL, compared ignoring hex case.
                for (var match : Json.obj(Json.parse(response)).entrySet()) {
                    for (Object candidate : Json.arr(Json.obj(match.getValue()).get("files"))) {
                        Map<String, Object> file = Json.obj(candidate);
                        if (match.getKey().equalsIgnoreCase(
                                Json.str(Json.obj(file.get("hashes")).get("sha1")))) {
                            urls.put(match.getKey(), Json.str(file.get("url")));
                        }
                    }
                }
            }
            return urls;
        } catch (IOException | RuntimeException e) {
            progress.accept("Modrinth недоступен (" + e.getMessage() + ") — все файлы будут на вашем хостинге.");
            return Map.of();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : stream.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
