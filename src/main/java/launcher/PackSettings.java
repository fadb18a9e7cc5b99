/*
 * Reads and updates a JSON settings file holding a memory block and a server address. Every save
 * reads the whole file, replaces one key and writes it back atomically, so the other key survives.
 * Memory values are checked for step and bounds before they are returned or stored, and server
 * addresses pass through normalizeServer.
 */
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/** Читает и сохраняет настройки сборки: память и адрес сервера. */
public final class PackSettings {
    /**
     * These defaults apply when the file is missing or has no memory block.
     */
    public static final int DEFAULT_MIN_MB = 4096;
    public static final int DEFAULT_RECOMMENDED_MB = 6144;
    public static final int DEFAULT_MAX_MB = 32768;
    /**
     * Keys compared by sameMemory.
     */
    private static final String[] KEYS = {"minMb", "recommendedMb", "maxMb"};

    private PackSettings() {}

    public static Map<String, Object> memory(Path settings) throws IOException {
        if (settings != null && Files.isRegularFile(settings)) {
            var root = Json.obj(Json.parse(Files.readString(settings)));
            var memory = Json.obj(root.get("memory"));
            if (memory != null) {
                // Values are cast to int and then go through the same step and range checks as
                // values typed in.
                return memory((int) Json.num(memory.get("minMb")), (int) Json.num(memory.get("recommendedMb")),
                        (int) Json.num(memory.get("maxMb")));
            }
        }
        return memory(DEFAULT_MIN_MB, DEFAULT_RECOMMENDED_MB, DEFAULT_MAX_MB);
    }

    public static Map<String, Object> saveMemory(Path settings, int min, int recommended, int max) throws IOException {
        Map<String, Object> memory = memory(min, recommended, max);
        Map<String, Object> root = read(settings);
        root.put("memory", memory);
        write(settings, root);
        return memory;
    }

    public static String server(Path settings, String fallback) throws IOException {
        Map<String, Object> root = read(settings);
        // A stored server wins over the fallback, even when it is an empty string.
        return normalizeServer(root.containsKey("server") ? Json.str(root.get("server")) : fallback);
    }

    public static String saveServer(Path settings, String server) throws IOException {
        String normalized = normalizeServer(server);
        Map<String, Object> root = read(settings);
        root.put("server", normalized);
        write(settings, root);
        return normalized;
    }

    public static String normalizeServer(String value) {
        // Null or blank input means no server and yields "".
        String address = value == null ? "" : value.trim();
        if (address.isEmpty()) return "";
        // Accepted: a host name or bracketed IPv6 literal with an optional port of 1–5 digits, at
        // most 320 characters, e.g. play.example.org:25565 or [::1]:25565.
        if (address.length() > 320 || !address.matches("(?:[A-Za-z0-9._-]+|\\[[0-9A-Fa-f:.]+\\])(?::[0-9]{1,5})?")) {
            throw new IllegalArgumentException("Укажите адрес сервера, например play.example.org:25565");
        }
        int colon = address.lastIndexOf(':');
        // A colon counts as a port separator only after the last ']': in "[::1]" every colon is
        // inside the brackets, so no port is checked.
        if (colon >= 0 && colon > address.lastIndexOf(']')) {
            // Five digits always fit an int, so parsing cannot overflow; 99999 is then rejected by
            // the range check.
            int port = Integer.parseInt(address.substring(colon + 1));
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Порт сервера должен быть от 1 до 65535");
            }
        }
        return address;
    }

    private static Map<String, Object> read(Path settings) throws IOException {
        // A missing file reads as an empty map, so the first save creates it.
        if (settings == null || !Files.isRegularFile(settings)) return new LinkedHashMap<>();
        var root = Json.obj(Json.parse(Files.readString(settings)));
        if (root == null) throw new IOException("Неверный файл настроек сборки");
        // A new map is returned so callers can add keys.
        return new LinkedHashMap<>(root);
    }

    private static void write(Path settings, Map<String, Object> root) throws IOException {
        Path target = settings.toAbsolutePath().normalize();
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's directory so ATOMIC_MOVE stays on one file
        // store.
        Path temp = Files.createTempFile(target.getParent(), ".pack-settings-", ".tmp");
        try {
            Files.writeString(temp, Json.write(root));
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone; this only cleans up when writing
            // or moving failed.
            Files.deleteIfExists(temp);
        }
    }

    public static boolean sameMemory(Map<String, Object> left, Map<String, Object> right) {
        // Two nulls are equal; one null against a map is not.
        if (left == null || right == null) return left == right;
        for (String key : KEYS) {
            // Values are compared as numbers, so an int read back from JSON in another numeric
            // form still matches.
            if (Json.num(left.get(key)) != Json.num(right.get(key))) return false;
        }
        return true;
    }

    private static Map<String, Object> memory(int min, int recommended, int max) {
        if (min % Settings.RAM_STEP != 0 || recommended % Settings.RAM_STEP != 0 || max % Settings.RAM_STEP != 0) {
            throw new IllegalArgumentException("Память указывается с шагом 0,5 ГБ");
        }
        // Besides the bounds from Settings, the values must be ordered min ≤ recommended ≤ max.
        if (min < Settings.MIN_RAM || max > Settings.MAX_RAM || min > recommended || recommended > max) {
            throw new IllegalArgumentException("Нужно: 2 ГБ ≤ минимум ≤ рекомендуемое ≤ максимум ≤ 32 ГБ");
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("minMb", min);
        result.put("recommendedMb", recommended);
        result.put("maxMb", max);
        return result;
    }
}
