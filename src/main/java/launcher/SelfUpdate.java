/*
 * Keeps the launcher current by storing versioned jars in a launcher folder under the config home,
 * with current.txt naming the newest downloaded version. download fetches a newer jar named by the
 * manifest and records it. On a later start, relaunchIfUpdated compares that jar with the running
 * one and starts it as a child process. The child receives launcher.updated=true so it does not
 * relaunch again.
 */
package launcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Обновление лаунчера: скачивание свежей jar и запуск через java -jar. */
public final class SelfUpdate {
    private SelfUpdate() {}

    /**
     * Compares dot-separated segments numerically, and a missing segment counts as 0. Example:
     * "1.10" against "1.9" gives 10 > 9, so true; "1.2" against "1.2.0" is equal, so false.
     */
    public static boolean isNewer(String remote, String local) {
        String[] r = remote.split("\\."), l = local.split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int a = i < r.length ? num(r[i]) : 0, b = i < l.length ? num(l[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int num(String s) {
        try {
            // Non-digits are stripped, so "2-beta" reads as 2; a segment with no digits leaves an
            // empty string, which throws and counts as 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Путь к jar, из которой запущен лаунчер, или null, если запуск не из jar */
    public static Path runningJar() {
        try {
            // When the classes run from a directory instead of a jar, the location is not a
            // regular file and the method returns null.
            Path path = Path.of(SelfUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) ? path.toAbsolutePath().normalize() : null;
        } catch (URISyntaxException | RuntimeException e) { return null; }
    }

    public static Path installedJar() {
        try {
            Path current = dir().resolve("current.txt");
            if (!Files.isRegularFile(current)) return null;
            String version = Files.readString(current).trim();
            Path jar = dir().resolve("launcher-" + version + ".jar").toAbsolutePath().normalize();
            // A recorded jar that is not newer than the version Config reports is ignored.
            return validVersion(version) && Files.isRegularFile(jar) && isNewer(version, Config.get("launcherVersion")) ? jar : null;
        } catch (IOException e) { return null; }
    }

    public static boolean relaunchIfUpdated(String[] args) {
        // start sets this property on the child, which stops an updated launcher from relaunching
        // itself in a loop.
        if (Boolean.getBoolean("launcher.updated")) return false;
        Path installed = installedJar(), running = runningJar();
        if (installed == null || running == null || running.equals(installed)) return false;
        try { start(installed, args); return true; }
        catch (IOException e) { Log.error("Не удалось запустить обновлённый лаунчер", e); return false; }
    }

    /**
     * Скачивает новую версию лаунчера, если она есть.
     * @return true — новая версия готова к запуску.
     */
    public static boolean download(Map<String, Object> manifest, URI manifestUrl) throws IOException {
        Map<String, Object> remote = Json.obj(manifest.get("launcher"));
        if (remote == null || remote.get("version") == null || remote.get("jar") == null || remote.get("sha1") == null) return false;
        String version = Json.str(remote.get("version"));
        if (!validVersion(version) || !isNewer(version, Config.get("launcherVersion"))) return false;
        String sha1 = Json.str(remote.get("sha1"));
        Path dest = dir().resolve("launcher-" + version + ".jar").toAbsolutePath().normalize();
        // If this version's jar is already the running one, nothing is downloaded or recorded.
        if (dest.equals(runningJar())) return false;
        // An existing jar with a matching hash is reused; otherwise it is downloaded with a no-op
        // progress callback.
        if (!Files.isRegularFile(dest) || !sha1.equalsIgnoreCase(Http.sha1(dest))) {
            Log.info("Загрузка лаунчера " + version);
            Http.download(new Http.Task(manifestUrl.resolve(Json.str(remote.get("jar"))).toString(), dest, sha1, Json.num(remote.get("size"))), p -> {});
        }
        // current.txt changes only after the jar is present and verified, or freshly downloaded.
        Files.writeString(dir().resolve("current.txt"), version);
        removeOldJars(dest);
        return true;
    }

    /** Запускает дочерний процесс java -jar и возвращает управление */
    public static void start(Path jar, String[] args) throws IOException {
        Path java = Path.of(System.getProperty("java.home"), "bin", Platform.isWindows() ? "javaw.exe" : "java");
        // The child gets a fixed heap and the updated flag, and other launcher.* properties are
        // forwarded after them.
        List<String> cmd = new ArrayList<>(List.of(java.toString(), "-Xmx512m", "-Dfile.encoding=UTF-8", "-Dlauncher.updated=true"));
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("launcher.") && !name.equals("launcher.updated")) cmd.add("-D" + name + "=" + System.getProperty(name));
        cmd.add("-jar"); cmd.add(jar.toString()); cmd.addAll(List.of(args));
        Log.info("Запуск лаунчера " + jar.getFileName());
        // The child's output is discarded and the process is not waited on.
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * Letters, digits, dot, underscore and hyphen only, 1 to 32 characters, so a version cannot
     * add path separators to the jar file name.
     */
    private static boolean validVersion(String version) { return version.matches("[0-9A-Za-z._-]{1,32}"); }

    private static void removeOldJars(Path keep) {
        Path running = runningJar();
        try (var jars = Files.newDirectoryStream(dir(), "launcher-*.jar")) {
            for (Path jar : jars) {
                Path normalized = jar.toAbsolutePath().normalize();
                // Keeps the target jar and the running one; an I/O error silently ends the sweep.
                if (!normalized.equals(keep) && !normalized.equals(running)) Files.deleteIfExists(normalized);
            }
        } catch (IOException ignored) {}
    }

    private static Path dir() {
        return Config.home().resolve("launcher");
    }
}
