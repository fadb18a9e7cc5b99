/*
 * Runs each job of the launcher once against the services faked by stubs/Stubs.java. It builds a
 * pack folder and manifest from a client folder, and it installs and starts the game through the
 * command line in a child JVM. It also pings the fake Minecraft server, both directly and through
 * the admin tool, and runs the launcher's self-update. The command-line and self-update tests put
 * their files in Stub.PACK, the folder the fake HTTP server hosts, so the child launcher and
 * SelfUpdate fetch what was written there.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job once, end to end, against the stand-ins of stubs/. */
class JobsTest {
    /**
     * JUnit gives each test method its own fresh empty directory here, so files written by one
     * test are never seen by another.
     */
    @TempDir
    Path dir;

    @Test
    void packBuilderLinksModrinthFilesAndHostsTheRest() throws Exception {
        Path client = dir.resolve("client"), out = dir.resolve("site");
        // First version listed for the catalog project LibCore01; the url of its first file is
        // what the builder is later expected to keep as a link.
        Map<String, Object> version = Json.obj(Json.arr(Json.parse(
                Http.getString("https://api.modrinth.com/v2/project/LibCore01/version"))).get(0));
        Map<String, Object> file = Json.obj(Json.arr(version.get("files")).get(0));
        // Downloading that catalog file into mods/ gives core-lib.jar the same bytes, and so the
        // same sha1, as a hosted Modrinth file; the other mods match nothing in the catalog.
        Http.download(new Http.Task(Json.str(file.get("url")), client.resolve("mods/core-lib.jar"), null, 0), read -> { });
        // The space in this name is later expected as %20 in the manifest url but kept raw on
        // disk; the .disabled, .part and Thumbs.db files below are expected to be left out of the
        // manifest.
        write(client.resolve("mods/my mod.jar"), "local");
        write(client.resolve("mods/old.jar.disabled"), "off");
        write(client.resolve("mods/half.jar.part"), "unfinished");
        write(client.resolve("Thumbs.db"), "junk");
        write(client.resolve("options.txt"), "lang:ru_ru");
        Path jar = dir.resolve("launcher.jar");
        // A minimal launcher jar holding only launcher.properties; the builder is expected to read
        // launcherVersion 2.0.0 from it into the summary and to put the jar's sha1 into the
        // manifest's launcher entry.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("launcher.properties"));
            zip.write("launcherVersion=2.0.0\n".getBytes(StandardCharsets.UTF_8));
        }

        PackBuilder.Summary summary = PackBuilder.build(client, out,
                Map.of("server", "play.example.org:25565", "launcher-jar", jar.toString()), line -> { });

        // The counts agree with what follows: three manifest entries, of which core-lib.jar keeps
        // its Modrinth url and two are copied under files/; 15 equals the 5 bytes of "local" plus
        // the 10 bytes of "lang:ru_ru".
        assertEquals(new PackBuilder.Summary(3, 1, 2, 15, "2.0.0"), summary);
        Map<String, Object> manifest = Json.obj(Json.parse(Files.readString(out.resolve("manifest.json"))));
        Map<String, Map<String, Object>> files = new HashMap<>();
        // Entries are indexed by path so each can be checked by name, and the sorted key list
        // shows exactly which files were taken.
        for (Object entry : Json.arr(manifest.get("files"))) files.put(Json.str(Json.obj(entry).get("path")), Json.obj(entry));
        assertEquals(List.of("mods/core-lib.jar", "mods/my mod.jar", "options.txt"), files.keySet().stream().sorted().toList());
        assertEquals(file.get("url"), files.get("mods/core-lib.jar").get("url"));
        assertEquals("files/mods/my%20mod.jar", files.get("mods/my mod.jar").get("url"));
        assertEquals("local", Files.readString(out.resolve("files/mods/my mod.jar")));
        // options.txt is marked once; PackSyncTest shows that such a file is not overwritten after
        // the player changes it.
        assertEquals(true, files.get("options.txt").get("once"));
        assertEquals("play.example.org:25565", manifest.get("server"));
        Map<String, Object> launcher = Json.obj(manifest.get("launcher"));
        assertEquals(Http.sha1(jar), launcher.get("sha1"));
        // The launcher jar is given as a path relative to the site folder and must exist there.
        assertTrue(Files.isRegularFile(out.resolve(Json.str(launcher.get("jar")))));
        // Building with the output folder inside the client folder, and with no options, is
        // expected to fail with an IOException.
        assertThrows(IOException.class, () -> PackBuilder.build(client, client.resolve("out"), Map.of(), line -> { }));
    }

    @Test
    void cliInstallsThePackAndStartsTheGameOnNeoForgeAndForge() throws Exception {
        Path client = dir.resolve("client"), home = dir.resolve("home"), settings = dir.resolve("pack-settings.json");
        write(client.resolve("mods/my-mod.jar"), "mod");
        // Minimum and recommended are both 2048 MB, so the launch below is expected to carry
        // -Xmx2048m.
        PackSettings.saveMemory(settings, 2048, 2048, 2560);
        // With no-modrinth every client file is hosted in the pack, and the server is the fake
        // Minecraft server's address.
        Map<String, String> options = Map.of("server", Stub.MINECRAFT, "settings", settings.toString(), "no-modrinth", "true");
        PackBuilder.build(client, Stub.PACK, options, line -> { });

        // Without --nick the command line exits with code 2 and creates nothing under home/game.
        Stub.Result noNick = Stub.launcher(home, "--cli");
        assertEquals(2, noNick.code(), noNick.output());
        assertFalse(Files.exists(home.resolve("game")));

        Stub.Result neoforge = Stub.launcher(home, "--cli", "--nick", "Tester");
        assertEquals(0, neoforge.code(), neoforge.output());
        // Stubs.Game prints "key: value" lines, which appear in the launcher's output prefixed
        // with "[game]".
        assertTrue(neoforge.output().contains("[game] username: Tester"), neoforge.output());
        assertTrue(neoforge.output().contains("[game] version: neoforge-" + Config.get("neoforge")));
        assertTrue(neoforge.output().contains("[game] quickPlayMultiplayer: " + Stub.MINECRAFT));
        assertTrue(neoforge.output().contains("[game] mods: [my-mod.jar]"));
        assertTrue(neoforge.output().contains(" -Xmx2048m "));
        // The lwjgl natives library whose rule names windows is expected not to be fetched.
        assertFalse(Files.exists(home.resolve("libraries/org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-windows.jar")));

        // The options are copied because Map.of is immutable; the expected id 1.20.1-forge-47.4.20
        // has the form the fake Forge installer gives, and 1.20.1 is among the versions the fake
        // version manifest lists.
        Map<String, String> forge = new HashMap<>(options);
        forge.putAll(Map.of("forge", "47.4.20", "minecraft", "1.20.1"));
        PackBuilder.build(client, Stub.PACK, forge, line -> { });
        // No --nick this time, yet the username is still expected to be Tester, so the nick from
        // the previous run in the same home is kept.
        Stub.Result forged = Stub.launcher(home, "--cli");
        assertEquals(0, forged.code(), forged.output());
        assertTrue(forged.output().contains("[game] version: 1.20.1-forge-47.4.20"), forged.output());
        assertTrue(forged.output().contains("[game] username: Tester"));
    }

    @Test
    void serverPingReadsTheOnlineCount() throws Exception {
        // 3 and 20 are the --online and --max values Stub passes to the fake server.
        assertEquals(new ServerPing.Status(3, 20), ServerPing.ping(Stub.MINECRAFT, 5000));
        // Nothing listens on loopback port 1, so the ping must fail with an IOException instead of
        // returning a status.
        assertThrows(IOException.class, () -> ServerPing.ping("127.0.0.1:1", 2000));
    }

    @Test
    void adminServerPingToolWritesTheStatusFile() throws Exception {
        Path file = dir.resolve("status.json");
        launcher.admin.ServerPing.main(new String[] {Stub.MINECRAFT, file.toString()});
        Map<String, Object> status = Json.obj(Json.parse(Files.readString(file)));
        // Numbers come back from Json as Long, hence 3L and 20L; the version is Config's
        // minecraft, the name the fake server puts in its status.
        assertEquals(List.of(true, 3L, 20L, Config.get("minecraft")),
                List.of(status.get("online"), status.get("players"), status.get("maxPlayers"), status.get("version")));

        // An HTTP server's answer is no Minecraft status either.
        for (String down : List.of(URI.create(Stub.URL).getAuthority(), "127.0.0.1:1")) {
            // For each unreachable or non-Minecraft address the tool still writes the file, with
            // online false, rather than throwing.
            launcher.admin.ServerPing.main(new String[] {down, file.toString()});
            assertEquals(false, Json.obj(Json.parse(Files.readString(file))).get("online"), down);
        }
    }

    @Test
    void windowSelfUpdateInstallsOnlyANewerVerifiedLauncher() throws Exception {
        // launcher.home points installedJar at a temporary folder; it is cleared in finally so
        // later tests in this JVM don't see it.
        System.setProperty("launcher.home", dir.resolve("home").toString());
        try {
            write(Stub.PACK.resolve("launcher/launcher-9.0.0.jar"), "new launcher");
            // size 12 is the length of "new launcher"; the jar path is relative and resolves
            // against manifestUrl into Stub.PACK.
            Map<String, Object> launcher = new LinkedHashMap<>(Map.of("version", "9.0.0", "jar", "launcher/launcher-9.0.0.jar",
                    "sha1", Http.sha1(Stub.PACK.resolve("launcher/launcher-9.0.0.jar")), "size", 12));
            URI manifestUrl = URI.create(Stub.URL + "/manifest.json");

            // true means the jar was fetched, verified and installed, which the content read back
            // confirms.
            assertTrue(SelfUpdate.download(Map.of("launcher", launcher), manifestUrl));
            Path installed = SelfUpdate.installedJar();
            assertEquals("new launcher", Files.readString(installed));

            // 0.9.0 is not newer, so nothing is downloaded and false is returned.
            launcher.put("version", "0.9.0");
            assertFalse(SelfUpdate.download(Map.of("launcher", launcher), manifestUrl));
            launcher.put("version", "9.1.0");
            // With the sha1 no longer matching the hosted bytes, the newer 9.1.0 must be refused
            // with an IOException and the installed jar must stay the 9.0.0 one.
            launcher.put("sha1", "0".repeat(40));
            assertThrows(IOException.class, () -> SelfUpdate.download(Map.of("launcher", launcher), manifestUrl));
            assertEquals(installed, SelfUpdate.installedJar());
        } finally {
            System.clearProperty("launcher.home");
        }
    }

    /**
     * The parent folders are created first because Files.writeString does not create them.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
