package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/** Настройки лаунчера: системное свойство launcher.KEY, иначе launcher.properties из jar, иначе "". */
public final class Config {
    private static final Properties FILE = load();

    private Config() {}

    public static String get(String key) {
        // System properties are read on each call, so a -Dlauncher.KEY or a test can override any key.
        String value = System.getProperty("launcher." + key);
        return value != null ? value : FILE.getProperty(key, "");
    }

    /** Папка лаунчера: launcher.home, иначе ~/.launcher. */
    public static Path home() {
        String home = get("home");
        return home.isEmpty() ? Path.of(System.getProperty("user.home"), ".launcher") : Path.of(home);
    }

    public static boolean isTest() {
        return Boolean.parseBoolean(get("test"));
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/launcher.properties")) {
            if (in != null) properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
