/*
 * Starts stubs/Stubs.java once per test JVM as a child process and records where it listens. The
 * static initializer runs on the first use of any member and waits for the two addresses the child
 * prints. It then sets launcher.mirror so that Http in this JVM reaches the fake services.
 * launcher() runs launcher.Main in a further child JVM, pointed at the same services and pack.
 */
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts the stand-ins of stubs/ once for the whole test run, on free loopback ports, and points Http at them. */
final class Stub {
    static final Path PACK;
    /** http://127.0.0.1:PORT, also launcher.mirror. */
    static final String URL;
    /** The stand-in Minecraft server, 127.0.0.1:PORT. */
    static final String MINECRAFT;

    static {
        try {
            // This folder is passed as --pack; files that tests write into PACK are then served by
            // the fake HTTP server.
            Path pack = Files.createTempDirectory("pack");
            Path log = Files.createTempFile("stubs", ".log");
            // Port 0 lets the system pick free ports; both output streams go to the log that is
            // polled below.
            Process stubs = new ProcessBuilder(java(), "-cp", "build/classes", "stubs/Stubs.java", "--port", "0",
                    "--server-port", "0", "--online", "3", "--max", "20", "--pack", pack.toString())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
            String http = null, minecraft = null;
            for (int i = 0; i < 600 && (http == null || minecraft == null); i++) {
                Thread.sleep(100);
                for (String line : Files.readAllLines(log)) {
                    if (line.startsWith("http ")) http = line.split(" ")[1];
                    if (line.startsWith("minecraft ")) minecraft = line.split(" ")[1];
                }
            }
            if (http == null || minecraft == null) throw new IllegalStateException("stubs did not start: " + Files.readString(log));
            PACK = pack;
            URL = "http://" + http;
            MINECRAFT = minecraft;
            System.setProperty("launcher.mirror", URL);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private Stub() {}

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Runs launcher.Main from build/classes in a child JVM; returns its exit code and output. */
    static Result launcher(Path home, String... args) throws Exception {
        Path out = Files.createTempFile("launcher", ".out");
        List<String> command = new java.util.ArrayList<>(List.of(java(), "-Dlauncher.mirror=" + URL,
                "-Dlauncher.packUrl=" + URL + "/manifest.json", "-Dlauncher.home=" + home,
                "-cp", "build/classes", "launcher.Main"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // After 120 s the child is killed; waitFor then returns the exit code of the killed
        // process.
        if (!process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
        return new Result(process.waitFor(), Files.readString(out));
    }

    record Result(int code, String output) {}
}
