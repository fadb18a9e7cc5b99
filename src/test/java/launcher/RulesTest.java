/*
 * Unit checks, with no network, of the rules the jobs rely on. They cover the RAM setting kept
 * within the pack's memory profile and saved between runs, and the version comparison used by
 * self-update. They also cover validation in PackSettings and the Russian plural form chosen by
 * LauncherUI.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: memory, versions, pack settings and plural forms. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void memoryFollowsThePackProfileWithinItsBounds() {
        Settings settings = Settings.load(dir);
        // The RAM setting starts at the recommended 3072.
        settings.applyPackMemory(Map.of("minMb", 2048L, "recommendedMb", 3072L, "maxMb", 4096L));
        assertEquals(3072, settings.ramMb());
        // Ten steps up would go far past 4096, so the value is held at the maximum.
        for (int i = 0; i < 10; i++) settings.changeRam(Settings.RAM_STEP);
        assertEquals(4096, settings.ramMb());
        settings.changeRam(-100_000);
        assertEquals(2048, settings.ramMb());

        // An invalid profile keeps the previous one.
        settings.applyPackMemory(Map.of("minMb", 4096L, "recommendedMb", 3072L, "maxMb", 8192L));
        settings.applyPackMemory(Map.of("minMb", 1024L, "recommendedMb", 3072L, "maxMb", 8192L));
        settings.applyPackMemory(Map.of("recommendedMb", 3072L));
        // After the three rejected calls above, the first profile's bounds 2048, 3072 and 4096 are
        // still in force.
        assertEquals(List.of(2048, 3072, 4096), List.of(settings.packMinMb(), settings.packRecommendedMb(), settings.packMaxMb()));
        assertFalse(settings.notEnoughRam());

        // The test expects a 64 GB minimum to be reported as more than is available, while the
        // lowest selectable amount still does not exceed the highest.
        settings.applyPackMemory(Map.of("minMb", 65536L, "recommendedMb", 65536L, "maxMb", 65536L));
        assertTrue(settings.notEnoughRam());
        assertTrue(settings.lowestRamMb() <= settings.highestRamMb());
    }

    @Test
    void settingsSurviveASaveAndABrokenProfileIsDropped() throws Exception {
        Settings settings = Settings.load(dir);
        settings.nick = "Tester";
        settings.autoJoin = false;
        settings.applyPackMemory(Map.of("minMb", 2048L, "recommendedMb", 3072L, "maxMb", 4096L));
        settings.changeRam(Settings.RAM_STEP);
        settings.save();

        Settings loaded = Settings.load(dir);
        assertEquals("Tester", loaded.nick);
        assertFalse(loaded.autoJoin);
        // 3072 plus one RAM_STEP comes back as 3584, so the step is 512 MB.
        assertEquals(3584, loaded.ramMb());
        assertEquals(3072, loaded.packRecommendedMb());

        Path file = dir.resolve("settings.properties");
        // Raising the saved minimum to 3584, above the recommended 3072, makes the saved profile
        // invalid, so load drops it and the recommended value reads 0.
        Files.writeString(file, Files.readString(file).replace("packRamMinMb=2048", "packRamMinMb=3584"));
        assertEquals(0, Settings.load(dir).packRecommendedMb());
        assertFalse(Settings.validNick("ab"));
        assertFalse(Settings.validNick("Игрок"));
    }

    @Test
    void isNewerComparesVersionsPartByPart() {
        // Parts compare as numbers: 10 beats 9 although "1.10" sorts before "1.9" as text; 1.0.1
        // is newer than 1.0, but 1.2 is not newer than 1.2.0, and "2.0b" still counts as newer
        // than 1.9.
        assertTrue(SelfUpdate.isNewer("1.10", "1.9"));
        assertTrue(SelfUpdate.isNewer("1.0.1", "1.0"));
        assertFalse(SelfUpdate.isNewer("1.2", "1.2.0"));
        assertFalse(SelfUpdate.isNewer("1.0.0", "1.0.1"));
        assertTrue(SelfUpdate.isNewer("2.0b", "1.9"));
    }

    @Test
    void packSettingsValidateMemoryAndServer() throws Exception {
        Path file = dir.resolve("pack-settings.json");
        // With no file yet, the defaults are 4096, 6144 and 32768.
        assertEquals(Map.of("minMb", 4096, "recommendedMb", 6144, "maxMb", 32768), PackSettings.memory(file));
        // 4500 is refused while 4608 is accepted below; a minimum above the recommended value and
        // a minimum of 1536 are refused as well.
        assertThrows(IllegalArgumentException.class, () -> PackSettings.saveMemory(file, 4500, 6144, 8192));
        assertThrows(IllegalArgumentException.class, () -> PackSettings.saveMemory(file, 8192, 6144, 16384));
        assertThrows(IllegalArgumentException.class, () -> PackSettings.saveMemory(file, 1536, 2048, 4096));
        PackSettings.saveMemory(file, 4608, 6144, 8192);
        // The profile written as Long values is compared with the Integer values that memory
        // returns.
        assertTrue(PackSettings.sameMemory(Map.of("minMb", 4608L, "recommendedMb", 6144L, "maxMb", 8192L), PackSettings.memory(file)));

        assertEquals("play.example.org:25565", PackSettings.normalizeServer(" play.example.org:25565 "));
        assertEquals("[::1]:25565", PackSettings.normalizeServer("[::1]:25565"));
        // Refused: port 0, port 99999 (above 65535), a space in the host and a port that isn't a
        // number.
        for (String bad : List.of("host:0", "host:99999", "bad host", "host:port")) {
            assertThrows(IllegalArgumentException.class, () -> PackSettings.normalizeServer(bad), bad);
        }
        assertEquals("fallback.org", PackSettings.server(file, "fallback.org"));
        // An empty server, once saved, is returned instead of the fallback, and saving it leaves
        // the memory profile in the same file untouched.
        PackSettings.saveServer(file, "");
        assertEquals("", PackSettings.server(file, "fallback.org"));
        assertEquals(Map.of("minMb", 4608, "recommendedMb", 6144, "maxMb", 8192), PackSettings.memory(file));
    }

    @Test
    void pluralPicksTheRussianForm() {
        String forms = "";
        // Expected results: 1, 21 and 101 take файл; 2, 4 and 22 take файла; 0, 5, 25, and 11 to
        // 14 and 111 (last two digits in the teens) take файлов.
        for (int n : new int[] {0, 1, 2, 4, 5, 11, 12, 14, 21, 22, 25, 101, 111}) {
            forms += n + " " + LauncherUI.plural(n, "файл", "файла", "файлов") + ";";
        }
        assertEquals("0 файлов;1 файл;2 файла;4 файла;5 файлов;11 файлов;12 файлов;14 файлов;21 файл;22 файла;"
                + "25 файлов;101 файл;111 файлов;", forms);
    }
}
