package launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Окно лаунчера: ник, память, автовход, онлайн сервера и кнопка «Играть». */
public final class LauncherUI {
    private final Settings settings;
    private final JFrame frame = new JFrame(Config.get("name") + " " + Config.get("launcherVersion"));
    private final JTextField nick = new JTextField(16);
    private final JLabel ram = new JLabel();
    private final JLabel ramWarning = new JLabel(" ");
    private final JButton less = new JButton("−");
    private final JButton more = new JButton("+");
    private final JCheckBox autoJoin = new JCheckBox("Сразу заходить на сервер");
    private final JLabel server = new JLabel(" ");
    private final JButton play = new JButton();
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final JLabel status = new JLabel(" ");

    private LauncherUI(Settings settings) {
        this.settings = settings;
    }

    public static void open(Settings settings) {
        SwingUtilities.invokeLater(() -> new LauncherUI(settings).show());
    }

    /** Русские формы числа: 1 файл, 2 файла, 5 файлов; 11–14 — всегда «файлов». */
    public static String plural(long n, String one, String few, String many) {
        long tens = n % 100, units = n % 10;
        if (units == 1 && tens != 11) return one;
        if (units >= 2 && units <= 4 && (tens < 12 || tens > 14)) return few;
        return many;
    }

    private void show() {
        nick.setText(settings.nick);
        autoJoin.setSelected(settings.autoJoin);
        less.addActionListener(e -> changeRam(-Settings.RAM_STEP));
        more.addActionListener(e -> changeRam(Settings.RAM_STEP));
        play.addActionListener(e -> play());
        play.setText(PackSync.isInstalled(new GameInstaller(Config.home()).gameDir()) ? "Играть" : "Установить");

        JPanel nickRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        nickRow.add(new JLabel("Ник:"));
        nickRow.add(nick);
        JPanel ramRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ramRow.add(new JLabel("Память:"));
        ramRow.add(less);
        ramRow.add(ram);
        ramRow.add(more);
        JPanel rows = new JPanel(new GridLayout(0, 1));
        for (var row : new Component[] {nickRow, ramRow, ramWarning, autoJoin, server, bar, status}) {
            rows.add(row);
        }
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(rows, BorderLayout.CENTER);
        content.add(play, BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        refreshRam();
        frame.pack();
        frame.setSize(460, frame.getHeight());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // The manifest is read up front so the pack's memory profile and server show before Play.
        background(() -> {
            String address = Config.get("server");
            try {
                Map<String, Object> manifest = PackSync.fetchManifest(Config.get("packUrl"));
                SwingUtilities.invokeLater(() -> {
                    settings.applyPackMemory(Json.obj(manifest.get("memory")));
                    refreshRam();
                });
                String packServer = Json.str(manifest.get("server"));
                if (packServer != null && !packServer.isEmpty()) address = packServer;
            } catch (Exception e) {
                Log.error("Не удалось загрузить описание сборки", e);
            }
            if (address.isEmpty()) return;
            String text;
            try {
                ServerPing.Status online = ServerPing.ping(address, 5000);
                text = "Сервер " + address + ": " + online.online() + " из " + online.max() + " "
                        + plural(online.max(), "игрока", "игроков", "игроков");
            } catch (Exception e) {
                text = "Сервер " + address + " недоступен";
            }
            String line = text;
            SwingUtilities.invokeLater(() -> server.setText(line));
        });
    }

    private void changeRam(int deltaMb) {
        settings.changeRam(deltaMb);
        refreshRam();
    }

    private void refreshRam() {
        int mb = settings.ramMb();
        ram.setText(gb(mb) + " ГБ");
        less.setEnabled(mb > settings.lowestRamMb());
        more.setEnabled(mb < settings.highestRamMb());
        ramWarning.setText(settings.notEnoughRam()
                ? "Сборке нужно от " + gb(settings.packMinMb()) + " ГБ, а на этом компьютере " + gb(Settings.totalRamMb()) + " ГБ"
                : " ");
    }

    private static String gb(int mb) {
        return String.format(Locale.ROOT, "%.1f", mb / 1024.0).replace(".0", "").replace('.', ',');
    }

    private void play() {
        String name = nick.getText().trim();
        if (!Settings.validNick(name)) {
            JOptionPane.showMessageDialog(frame, "Ник — от 3 до 16 латинских букв, цифр или _", "Ник",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        settings.nick = name;
        settings.autoJoin = autoJoin.isSelected();
        play.setEnabled(false);
        Progress progress = new Progress() {
            @Override
            public void status(String text) {
                SwingUtilities.invokeLater(() -> status.setText(text));
            }

            @Override
            public void progress(long done, long total) {
                SwingUtilities.invokeLater(() -> {
                    bar.setIndeterminate(total <= 0);
                    if (total > 0) bar.setValue((int) (done * 1000 / total));
                });
            }
        };
        background(() -> {
            try {
                settings.save();
                progress.status("Загрузка описания сборки…");
                Map<String, Object> manifest = PackSync.fetchManifest(Config.get("packUrl"));
                if (SelfUpdate.download(manifest, URI.create(Config.get("packUrl")))) {
                    SelfUpdate.start(SelfUpdate.installedJar(), new String[0]);
                    System.exit(0);
                }
                Process game = Cli.launch(manifest, settings, progress);
                SwingUtilities.invokeLater(frame::dispose);
                // This thread keeps the process alive until the game closes.
                Cli.logOutput(game);
            } catch (Exception e) {
                Log.error("Не удалось запустить игру", e);
                SwingUtilities.invokeLater(() -> {
                    bar.setIndeterminate(false);
                    status.setText("Ошибка");
                    play.setEnabled(true);
                    JOptionPane.showMessageDialog(frame, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            }
        });
    }

    private static void background(Runnable job) {
        new Thread(job).start();
    }
}
