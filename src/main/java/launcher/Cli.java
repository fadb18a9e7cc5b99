package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Запуск без окна (--cli) и общий для окна и консоли путь от manifest.json до запущенной игры. */
public final class Cli {
    private Cli() {}

    public static void run(List<String> args, Settings settings) {
        int nick = args.indexOf("--nick");
        if (nick >= 0 && nick + 1 < args.size()) {
            settings.nick = args.get(nick + 1);
        }
        if (!Settings.validNick(settings.nick)) {
            System.err.println("Укажите ник: --nick ИМЯ (3–16 латинских букв, цифр или _)");
            System.exit(2);
        }
        Progress progress = new Progress() {
            @Override
            public void status(String text) {
                System.out.println(text);
            }

            @Override
            public void progress(long done, long total) { }
        };
        try {
            settings.save();
            progress.status("Загрузка описания сборки…");
            Process game = launch(PackSync.fetchManifest(Config.get("packUrl")), settings, progress);
            logOutput(game);
            System.exit(game.waitFor());
        } catch (Exception e) {
            Log.error("Не удалось запустить игру", e);
            System.err.println("Ошибка: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Синхронизирует сборку, ставит Minecraft, Java и загрузчик и запускает игру. */
    static Process launch(Map<String, Object> manifest, Settings settings, Progress progress) throws IOException {
        settings.applyPackMemory(Json.obj(manifest.get("memory")));
        settings.save();
        GameInstaller installer = new GameInstaller(Config.home());
        PackSync.sync(manifest, URI.create(Config.get("packUrl")), installer.gameDir(), progress);
        String minecraft = Json.str(manifest.get("minecraft"));
        Map<String, Object> vanilla = installer.installVanilla(minecraft, progress);
        Path java = installer.javaExecutable(vanilla, progress);
        String forge = Json.str(manifest.get("forge"));
        Map<String, Object> loader = forge != null && !forge.isEmpty()
                ? installer.installForge(minecraft, forge, java, progress)
                : installer.installNeoForge(Json.str(manifest.get("neoforge")), java, progress);
        String server = Json.str(manifest.get("server"));
        String join = settings.autoJoin && server != null && !server.isEmpty() ? server : null;
        List<String> command = installer.buildCommand(vanilla, loader, java, settings.nick, settings.ramMb(), join);
        progress.status("Запуск игры…");
        Log.info("Запуск игры: " + String.join(" ", command));
        return new ProcessBuilder(command).directory(installer.gameDir().toFile())
                .redirectErrorStream(true).start();
    }

    /** Переписывает вывод игры в журнал, пока игра не закроется. */
    static void logOutput(Process game) throws IOException {
        try (var out = game.inputReader()) {
            String line;
            while ((line = out.readLine()) != null) Log.info("[game] " + line);
        }
    }
}
