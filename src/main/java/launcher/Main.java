/*
 * Starts the launcher: creates the home folder, opens the log there and records name, version, OS
 * and Java. It then loads settings, runs command-line mode when --cli appears anywhere in the
 * arguments, and otherwise opens the window unless SelfUpdate.relaunchIfUpdated returns true.
 */
package launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        List<String> argList = List.of(args);
        Path home = Config.home();
        Files.createDirectories(home);
        Log.init(home.resolve("launcher.log"));
        Log.info(Config.get("name") + " " + Config.get("launcherVersion") + " — "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch")
                + ", Java " + Runtime.version() + ", папка " + home);
        Settings settings = Settings.load(home);
        if (argList.contains("--cli")) {
            Cli.run(argList, settings);
        } else if (!SelfUpdate.relaunchIfUpdated(args)) {
            LauncherUI.open(settings);
        }
    }
}
