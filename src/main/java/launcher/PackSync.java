/*
 * Brings a local pack directory in line with a server manifest whose entries give a path, sha1,
 * size and url. fetchManifest parses the manifest and checks its shape. sync then compares each
 * entry against the disk and a state file that records the hashes written last time. It downloads
 * whatever differs into a temporary directory beside the root and moves files into place only
 * after every download succeeds. Files from an earlier sync that are now unlisted and unchanged,
 * and stray jars in strict directories, are removed. Every touched path is backed up first, so a
 * failed install can put the old files back.
 */
package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Скачивает и обновляет файлы сборки согласно серверному manifest.json. */
public final class PackSync {
    /**
     * State file in the pack root that maps each installed relative path to its sha1; sync writes
     * it last, and no manifest entry may use this name.
     */
    static final String STATE = ".launcher-pack-state.json";

    private PackSync() {}

    public static Map<String, Object> fetchManifest(String manifestUrl) throws IOException {
        Object json;
        try { json = Json.parse(Http.getString(manifestUrl)); }
        catch (IllegalArgumentException e) { throw new IOException("manifest.json сборки повреждён: " + e.getMessage(), e); }
        // Anything other than an object with a files list is rejected here, so sync can read the
        // files entry without checking its type.
        if (!(json instanceof Map) || !(Json.obj(json).get("files") instanceof List)) {
            throw new IOException("manifest.json сборки имеет неверный формат");
        }
        return Json.obj(json);
    }

    public static void sync(Map<String, Object> manifest, URI manifestUrl, Path root, Progress progress) throws IOException {
        progress.status("Проверка файлов сборки…");
        progress.progress(0, 0);
        Files.createDirectories(root);
        // Making root absolute matters for safeResolve's startsWith check and for root.getParent()
        // below, which would be null for a bare relative name like "pack".
        root = root.toAbsolutePath().normalize();
        Path statePath = root.resolve(STATE);
        Map<String, Object> known;
        try {
            // A missing state file counts as an empty history, so every existing file is hashed
            // rather than trusted; unreadable JSON becomes an IOException.
            known = Files.isRegularFile(statePath) ? Json.obj(Json.parse(Files.readString(statePath))) : new LinkedHashMap<>();
            if (known == null) throw new IllegalArgumentException("expected object");
        }
        catch (IllegalArgumentException e) { throw new IOException("Повреждён список установленных файлов сборки", e); }

        Map<String, Object> newState = new LinkedHashMap<>();
        Set<String> strictDirs = new HashSet<>();
        // Each strict directory goes through safeResolve, so an entry such as ".." or an absolute
        // path aborts the sync before anything is touched.
        for (Object dir : Json.arr(manifest.get("strictDirs"))) {
            String rel = Json.str(dir); safeResolve(root, rel); strictDirs.add(rel);
        }

        Set<String> manifestPaths = new HashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        List<String> fetched = new ArrayList<>();
        List<Http.Task> tasks = new ArrayList<>();
        // The staging area is created next to the pack directory, not inside it, so the later
        // listing and moves within root never see it.
        Path tmp = Files.createTempDirectory(root.getParent(), ".emosayaa-update-");
        // при неудачном откате временная папка остаётся как резервная копия
        boolean restoreFailed = false;
        try {
            for (Object element : Json.arr(manifest.get("files"))) {
                Map<String, Object> file = Json.obj(element);
                String path = Json.str(file.get("path")), sha1 = Json.str(file.get("sha1"));
                long size = Json.num(file.get("size"));
                Path dest = safeResolve(root, path);
                // Set.add returns false for a repeated path, so a path listed twice fails just
                // like an entry that would overwrite the state file.
                if (path.equals(STATE) || !manifestPaths.add(path))
                    throw new IOException("Повторяющийся путь в сборке: " + path);
                // sha1 must be exactly 40 hex digits; a size of zero is allowed.
                if (sha1 == null || !sha1.matches("[0-9a-fA-F]{40}") || size < 0)
                    throw new IOException("Неверная контрольная сумма или размер: " + path);
                if (Files.exists(dest) && !Files.isRegularFile(dest))
                    throw new IOException("Вместо файла обнаружена папка: " + path);
                if (Files.isRegularFile(dest)) {
                    // A file marked once is kept however it looks. Because continue skips
                    // newState.put, it also drops out of the state file and is never removed later
                    // as unlisted.
                    if (Boolean.TRUE.equals(file.get("once"))) continue;
                    boolean stateMatches = sha1.equalsIgnoreCase(Json.str(known.get(path)));
                    boolean strictDir = strictDirs.contains(topDir(path));
                    // Hashing is skipped only when the state hash matches and the file is outside
                    // any strict directory. Example: "config/a.toml" with a matching state entry
                    // is trusted unread, while "mods/a.jar" with strictDirs ["mods"] is rehashed
                    // every time and fetched again if the hash differs.
                    if (!(stateMatches && !strictDir) && !sha1.equalsIgnoreCase(Http.sha1(dest))) {
                        tasks.add(new Http.Task(manifestUrl.resolve(Json.str(file.get("url"))).toString(),
                            safeResolve(tmp.resolve("files"), path), sha1, size));
                        fetched.add(path);
                    }
                } else {
                    tasks.add(new Http.Task(manifestUrl.resolve(Json.str(file.get("url"))).toString(),
                        safeResolve(tmp.resolve("files"), path), sha1, size));
                    fetched.add(path);
                }
                newState.put(path, sha1);
            }
            // A previously installed path that the manifest no longer lists is deleted only if its
            // current hash still equals the recorded one, so files the user edited are left alone.
            for (var old : known.entrySet()) {
                if (!manifestPaths.contains(old.getKey())) {
                    Path dest = safeResolve(root, old.getKey());
                    if (Files.isRegularFile(dest) && Json.str(old.getValue()).equalsIgnoreCase(Http.sha1(dest))) removed.add(old.getKey());
                }
            }
            for (String dir : strictDirs) {
                Path directory = safeResolve(root, dir);
                if (!Files.isDirectory(directory)) continue;
                try (var list = Files.list(directory)) {
                    for (Path file : list.toList()) {
                        // Only the top level of each strict directory is scanned. Paths are built
                        // with "/" to match the manifest form, and only .jar files are swept.
                        String path = dir + "/" + file.getFileName();
                        if (Files.isRegularFile(file) && path.endsWith(".jar") && !manifestPaths.contains(path)) removed.add(path);
                    }
                }
            }
            // When nothing needs downloading, the state file is still rewritten below.
            if (!tasks.isEmpty()) {
                progress.status("Загрузка сборки: " + tasks.size() + " " + LauncherUI.plural(tasks.size(), "файл", "файла", "файлов") + "…");
                Http.downloadAll(tasks, progress);
            }
            Files.writeString(tmp.resolve("state.json"), Json.write(newState));
            // Removals come first, then new files, then the state file last, so a state file on
            // disk only ever follows a finished install.
            List<String> paths = new ArrayList<>(removed); paths.addAll(fetched); paths.add(STATE);
            List<String> backedUp = new ArrayList<>(), installed = new ArrayList<>();
            try {
                for (String path : paths) {
                    Path dest = safeResolve(root, path);
                    // Each existing target is first moved into tmp/backup under the same relative
                    // path. For a removed path this move is the whole removal.
                    if (Files.exists(dest)) { Path backup = safeResolve(tmp.resolve("backup"), path); Files.createDirectories(backup.getParent()); Files.move(dest, backup); backedUp.add(path); }
                    if (removed.contains(path)) continue;
                    Path source = path.equals(STATE) ? tmp.resolve("state.json") : safeResolve(tmp.resolve("files"), path);
                    Files.createDirectories(dest.getParent()); Files.move(source, dest); installed.add(path);
                }
            } catch (IOException e) {
                // Rollback deletes the newly installed files, then returns the backups with
                // REPLACE_EXISTING. Any failure sets restoreFailed, which keeps tmp and its backup
                // on disk.
                for (String path : installed) try { Files.deleteIfExists(safeResolve(root, path)); } catch (IOException suppressed) { e.addSuppressed(suppressed); restoreFailed = true; }
                for (String path : backedUp) try { Files.move(safeResolve(tmp.resolve("backup"), path), safeResolve(root, path), StandardCopyOption.REPLACE_EXISTING); } catch (IOException suppressed) { e.addSuppressed(suppressed); restoreFailed = true; }
                throw new IOException(restoreFailed
                    ? "Не удалось восстановить все файлы. Резервная копия: " + tmp.resolve("backup")
                    : "Обновление не установлено, прежние файлы восстановлены. Закройте Minecraft и попробуйте ещё раз.", e);
            }
        } finally {
            // Reverse order sorts deeper paths first, so files are deleted before the directories
            // that hold them.
            if (!restoreFailed) try (Stream<Path> paths = Files.walk(tmp)) {
                for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            } catch (IOException e) { Log.error("Не удалось убрать временную папку " + tmp, e); }
        }
    }

    /**
     * Only the state file's presence is checked; sync moves it into place only after every other
     * file.
     */
    public static boolean isInstalled(Path root) {
        return Files.isRegularFile(root.resolve(STATE));
    }

    /**
     * Rejects empty, absolute, colon or backslash paths, the root itself, and anything that
     * normalizes outside root. Example: "mods/a.jar" gives root/mods/a.jar, while "mods/../../x"
     * ends outside root and throws.
     */
    private static Path safeResolve(Path root, String path) throws IOException {
        Path resolved = root.resolve(path).normalize();
        if (path.isEmpty() || Path.of(path).isAbsolute() || path.contains(":") || path.contains("\\")
                || resolved.equals(root.normalize()) || !resolved.startsWith(root.normalize()))
            throw new IOException("Недопустимый путь в сборке: " + path);
        return resolved;
    }

    /**
     * "mods/a.jar" gives "mods" and "a.txt" gives "". Since safeResolve rejects an empty strict
     * directory, files at the root never count as strict.
     */
    private static String topDir(String path) {
        int i = path.indexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }
}
