/*
 * Keeps the player's nick, auto-join flag, chosen heap size and the pack's memory profile in a
 * UTF-8 properties file, and works out the heap size to launch with. load reads the file and
 * checks the stored values, save writes them back, and applyPackMemory replaces the pack profile.
 * ramMb, changeRam, lowestRamMb and highestRamMb keep the heap between the pack's bounds and a
 * ceiling for this machine. That ceiling comes from total physical memory, which is read once when
 * the class is loaded. The pack profile is either all zeros or satisfies MIN_RAM <= min <=
 * recommended <= max.
 */
package launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/** Player settings next to the launcher's other files: nick, auto-join and memory. */
public final class Settings {
    public static final int MIN_RAM = 2048;
    public static final int MAX_RAM = 32768;
    public static final int RAM_STEP = 512;

    /**
     * Read once at class initialisation; maxRamMb and defaultRamMb are both derived from it.
     */
    private static final int TOTAL_RAM_MB = detectTotalRam();

    public String nick = "";
    public boolean autoJoin = true;
    /**
     * Records that auto-join has already been forced on once, so that later loads keep a "false"
     * the player saved afterwards.
     */
    private boolean productionAutoJoinInitialized;
    /**
     * Zero means the player made no explicit choice, and ramMb then falls back to the pack's
     * recommendation and then to defaultRamMb.
     */
    private int chosenRamMb;
    private int packMinMb;
    private int packRecommendedMb;
    private int packMaxMb;
    private final Path file;

    private Settings(Path file) {
        this.file = file;
    }

    public static Settings load(Path dir) {
        Settings s = new Settings(dir.resolve("settings.properties"));
        // Checked before reading, so the one-time auto-join step below rewrites a file that
        // already exists but never creates a new one.
        boolean saved = Files.isRegularFile(s.file);
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(s.file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException noSettingsYet) {
            // missing or unreadable file: defaults are fine
        }
        s.nick = p.getProperty("nick", "");
        // Any value other than exactly "false", including a missing key, turns auto-join on.
        s.autoJoin = !"false".equals(p.getProperty("autoJoin"));
        s.productionAutoJoinInitialized = "true".equals(p.getProperty("productionAutoJoinInitialized"));
        s.chosenRamMb = intProperty(p, "ramMb");
        s.packMinMb = intProperty(p, "packRamMinMb");
        s.packRecommendedMb = intProperty(p, "packRamRecommendedMb");
        s.packMaxMb = intProperty(p, "packRamMaxMb");
        // A missing profile parses as zeros, which fails the MIN_RAM test, and so does a wrongly
        // ordered triple; either way all three bounds are reset together.
        if (s.packMinMb < MIN_RAM || s.packMinMb > s.packRecommendedMb || s.packRecommendedMb > s.packMaxMb) {
            s.packMinMb = s.packRecommendedMb = s.packMaxMb = 0;
        }
        // Happens once per settings file: outside test mode and with a server configured,
        // auto-join is switched on and the flag recorded; a failed save is logged and the loaded
        // settings are still returned.
        if (!s.productionAutoJoinInitialized && !Config.isTest() && !Config.get("server").isEmpty()) {
            s.autoJoin = true;
            s.productionAutoJoinInitialized = true;
            if (saved) {
                try {
                    s.save();
                } catch (IOException e) {
                    Log.error("Не удалось сохранить настройки автовхода", e);
                }
            }
        }
        return s;
    }

    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("nick", nick);
        p.setProperty("autoJoin", Boolean.toString(autoJoin));
        if (productionAutoJoinInitialized) {
            p.setProperty("productionAutoJoinInitialized", "true");
        }
        // Zero is not written, so a missing key reads back as "no choice" through intProperty.
        if (chosenRamMb > 0) {
            p.setProperty("ramMb", Integer.toString(chosenRamMb));
        }
        // The profile is written as a whole only when it is set, matching the all-or-nothing reset
        // in load.
        if (packRecommendedMb > 0) {
            p.setProperty("packRamMinMb", Integer.toString(packMinMb));
            p.setProperty("packRamRecommendedMb", Integer.toString(packRecommendedMb));
            p.setProperty("packRamMaxMb", Integer.toString(packMaxMb));
        }
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    /** Validates the pack's memory profile; invalid values are ignored and the previous profile is kept. */
    public void applyPackMemory(Map<String, Object> memory) {
        if (memory == null) {
            return;
        }
        int min = (int) Json.num(memory.get("minMb"));
        int recommended = (int) Json.num(memory.get("recommendedMb"));
        int max = (int) Json.num(memory.get("maxMb"));
        // All-or-nothing: if any value breaks the ordering, the previous profile stays in place
        // untouched.
        if (min < MIN_RAM || min > recommended || recommended > max) {
            return;
        }
        packMinMb = min;
        packRecommendedMb = recommended;
        packMaxMb = max;
    }

    public int ramMb() {
        // Rounds down to a multiple of RAM_STEP, then clamps; for example, a pack recommendation
        // of 6000 gives 11 * 512 = 5632, kept if it lies between lowestRamMb and highestRamMb.
        int chosen = chosenRamMb > 0 ? chosenRamMb
                : packRecommendedMb > 0 ? packRecommendedMb : defaultRamMb();
        return Math.max(lowestRamMb(), Math.min(highestRamMb(), (chosen / RAM_STEP) * RAM_STEP));
    }

    public void changeRam(int deltaMb) {
        // Starts from the effective value rather than chosenRamMb, so the first change turns a
        // derived default into an explicit choice that save then writes.
        chosenRamMb = Math.max(lowestRamMb(), Math.min(highestRamMb(), ramMb() + deltaMb));
    }

    public int lowestRamMb() {
        // Capped by highestRamMb so the range never inverts when the pack minimum is above what
        // this machine allows.
        return Math.min(Math.max(MIN_RAM, packMinMb), highestRamMb());
    }

    public int highestRamMb() {
        // The pack maximum only applies once a profile is set, and never pulls the ceiling below
        // MIN_RAM.
        return packMaxMb > 0 ? Math.max(MIN_RAM, Math.min(maxRamMb(), packMaxMb)) : maxRamMb();
    }

    /** True when this machine cannot provide the pack's minimum heap. */
    public boolean notEnoughRam() {
        return packMinMb > maxRamMb();
    }

    public int packMinMb() {
        return packMinMb;
    }

    public int packRecommendedMb() {
        return packRecommendedMb;
    }

    public int packMaxMb() {
        return packMaxMb;
    }

    public static boolean validNick(String nick) {
        // Accepts 3 to 16 ASCII letters, digits or underscores; null is rejected.
        return nick != null && nick.matches("[A-Za-z0-9_]{3,16}");
    }

    public static int totalRamMb() {
        return TOTAL_RAM_MB;
    }

    /** Leaves the larger of 3 GiB or a quarter of RAM free. */
    public static int maxRamMb() {
        // With 16384 MB total, reserved is max(3072, 4096) = 4096, leaving 12288; with 4096 MB
        // total, 1024 is left and raised to MIN_RAM, so the result is 2048.
        int reserved = Math.max(3072, TOTAL_RAM_MB / 4);
        return Math.min(MAX_RAM, Math.max(MIN_RAM, TOTAL_RAM_MB - reserved) / RAM_STEP * RAM_STEP);
    }

    public static int defaultRamMb() {
        // Half the RAM, kept within 4096..6144 and then under maxRamMb; for example, 16384 MB
        // total gives 8192, capped to 6144.
        int half = Math.min(6144, Math.max(4096, TOTAL_RAM_MB / 2));
        return Math.min(maxRamMb(), (half / RAM_STEP) * RAM_STEP);
    }

    private static int detectTotalRam() {
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            // The shift by 20 converts bytes to MiB; 8192 is used when the platform bean lacks
            // getTotalMemorySize.
            return (int) (os.getTotalMemorySize() >> 20);
        }
        return 8192;
    }

    private static int intProperty(Properties p, String name) {
        try {
            // A missing key parses as "0", and a non-numeric value also gives 0.
            return Integer.parseInt(p.getProperty(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
