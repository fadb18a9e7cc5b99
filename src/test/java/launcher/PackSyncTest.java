/*
 * Checks the install rules of PackSync.sync by handing it manifests built in memory. The file
 * helper writes each entry's content under Stub.PACK/sync, where the fake HTTP server serves it,
 * and each relative url is resolved against MANIFEST. The tests cover a first install and then an
 * update over the player's edits, and an update whose download fails. They also cover entries that
 * must be refused before anything is marked installed, and fetchManifest on damaged or misshapen
 * files.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PackSync's rules, with the pack's files hosted by the stand-in (Stub.PACK/sync/…). */
class PackSyncTest {
    /**
     * Reading Stub.URL runs Stub's static initializer, so the fake services are up before any test
     * needs them.
     */
    private static final URI MANIFEST = URI.create(Stub.URL + "/manifest.json");
    /**
     * A Progress that discards every report.
     */
    private static final Progress QUIET = new Progress() {
        @Override
        public void status(String text) { }

        @Override
        public void progress(long done, long total) { }
    };

    @TempDir
    Path root;

    @Test
    void installsUpdatesAndRemovesFiles() throws Exception {
        // options.txt is installed as a once file; gone.cfg and kept.cfg are dropped from the next
        // manifest.
        Map<String, Object> manifest = manifest(file("config/a.cfg", "a1", false), file("mods/x.jar", "x1", false),
                file("options.txt", "o1", true), file("config/gone.cfg", "g", false), file("config/kept.cfg", "k", false));
        PackSync.sync(manifest, MANIFEST, root, QUIET);
        assertTrue(PackSync.isInstalled(root));
        assertEquals("x1", Files.readString(root.resolve("mods/x.jar")));
        assertEquals("o1", Files.readString(root.resolve("options.txt")));

        Files.writeString(root.resolve("config/a.cfg"), "edited by the player");
        Files.writeString(root.resolve("mods/x.jar"), "edited by the player");
        Files.writeString(root.resolve("options.txt"), "player's options");
        Files.writeString(root.resolve("config/kept.cfg"), "edited by the player");
        Files.writeString(root.resolve("mods/extra.jar"), "not in the pack");
        Files.writeString(root.resolve("mods/notes.txt"), "not a jar");
        // The second manifest keeps a.cfg and x.jar unchanged, changes options.txt to o2, adds
        // y.jar and no longer lists gone.cfg or kept.cfg.
        PackSync.sync(manifest(file("config/a.cfg", "a1", false), file("mods/x.jar", "x1", false),
                file("options.txt", "o2", true), file("mods/y.jar", "y2", false)), MANIFEST, root, QUIET);

        // Outside strict folders the recorded hash is trusted; in mods (strict) the disk is checked.
        assertEquals("edited by the player", Files.readString(root.resolve("config/a.cfg")));
        // In the strict mods folder the player's edit is replaced by the manifest's x1.
        assertEquals("x1", Files.readString(root.resolve("mods/x.jar")));
        assertEquals("y2", Files.readString(root.resolve("mods/y.jar")));
        // A once file is not overwritten, even though its manifest content changed to o2.
        assertEquals("player's options", Files.readString(root.resolve("options.txt")));
        // Of the files dropped from the manifest, the unedited one is deleted and the edited one
        // is kept.
        assertFalse(Files.exists(root.resolve("config/gone.cfg")));
        assertEquals("edited by the player", Files.readString(root.resolve("config/kept.cfg")));
        // In mods, an unlisted jar is removed while an unlisted .txt file is left.
        assertFalse(Files.exists(root.resolve("mods/extra.jar")));
        assertTrue(Files.exists(root.resolve("mods/notes.txt")));
    }

    @Test
    void aFailedDownloadLeavesTheInstalledPackAsItWas() throws Exception {
        // The game folder sits one level below root so that root can be checked for leftovers
        // afterwards.
        Path game = root.resolve("game");
        PackSync.sync(manifest(file("mods/x.jar", "x1", false)), MANIFEST, game, QUIET);
        Map<String, Object> broken = file("mods/y.jar", "y1", false);
        // The sha1 no longer matches the hosted bytes, so fetching y.jar fails.
        broken.put("sha1", "0".repeat(40));
        assertThrows(IOException.class, () -> PackSync.sync(manifest(file("mods/x.jar", "x2", false), broken), MANIFEST, game, QUIET));
        // x2 alone would download fine, yet x.jar is still x1: no part of the update is applied
        // when one download fails.
        assertEquals("x1", Files.readString(game.resolve("mods/x.jar")));
        assertFalse(Files.exists(game.resolve("mods/y.jar")));
        // root holds only the game folder, so no temporary folder is left beside it.
        try (var left = Files.list(root)) {
            assertEquals(List.of(game), left.toList());
        }
    }

    @Test
    void refusesUnsafeOrBrokenEntries() throws Exception {
        // Refused paths: a parent escape, a Unix absolute path, a drive path, a backslash, an
        // empty path and the name of PackSync's own state file.
        for (String path : List.of("../escape.txt", "/etc/escape", "C:/escape", "a\\b", "", PackSync.STATE)) {
            Map<String, Object> entry = file("config/a.cfg", "a", false);
            entry.put("path", path);
            assertThrows(IOException.class, () -> PackSync.sync(manifest(entry), MANIFEST, root, QUIET), path);
        }
        Map<String, Object> badHash = file("config/a.cfg", "a", false);
        // Not a 40-character hex digest.
        badHash.put("sha1", "xyz");
        assertThrows(IOException.class, () -> PackSync.sync(manifest(badHash), MANIFEST, root, QUIET));
        // The same path twice in one manifest.
        assertThrows(IOException.class, () -> PackSync.sync(manifest(file("a.txt", "1", false), file("a.txt", "1", false)),
                MANIFEST, root, QUIET));
        Map<String, Object> strictEscape = manifest();
        // A strict folder that points outside the game folder.
        strictEscape.put("strictDirs", List.of(".."));
        assertThrows(IOException.class, () -> PackSync.sync(strictEscape, MANIFEST, root, QUIET));
        // None of the refused manifests left the folder marked as installed.
        assertFalse(PackSync.isInstalled(root));
    }

    @Test
    void fetchManifestRejectsDamagedOrMisshapenManifests() throws Exception {
        // Truncated JSON, then a files value that is an object instead of a list; missing.json is
        // not in the pack folder, so the fake server answers 404.
        Files.writeString(Stub.PACK.resolve("broken.json"), "{\"files\": [");
        Files.writeString(Stub.PACK.resolve("nofiles.json"), "{\"files\": {}}");
        IOException damaged = assertThrows(IOException.class, () -> PackSync.fetchManifest(Stub.URL + "/broken.json"));
        // The message must contain the Russian word for "damaged".
        assertTrue(damaged.getMessage().contains("повреждён"));
        assertThrows(IOException.class, () -> PackSync.fetchManifest(Stub.URL + "/nofiles.json"));
        assertThrows(IOException.class, () -> PackSync.fetchManifest(Stub.URL + "/missing.json"));
    }

    /** A manifest entry whose content the stand-in hosts under sync/. */
    private static Map<String, Object> file(String path, String content, boolean once) throws IOException {
        // The content doubles as the hosted file's name, so entries with equal content share one
        // hosted file; size is the content length, which equals its byte count for these ASCII
        // strings.
        Path hosted = Stub.PACK.resolve("sync").resolve(content);
        Files.createDirectories(hosted.getParent());
        Files.writeString(hosted, content);
        Map<String, Object> entry = new LinkedHashMap<>(Map.of("path", path, "sha1", Http.sha1(hosted),
                "size", (long) content.length(), "url", "sync/" + content));
        // The once key is present only when true.
        if (once) entry.put("once", true);
        return entry;
    }

    @SafeVarargs
    private static Map<String, Object> manifest(Map<String, Object>... files) {
        // The map and list are mutable so tests can replace strictDirs or add entries; mods is the
        // only strict folder by default.
        return new LinkedHashMap<>(Map.of("strictDirs", List.of("mods"), "files", new ArrayList<>(List.of(files))));
    }
}
