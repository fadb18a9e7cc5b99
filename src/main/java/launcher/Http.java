package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

/**
 * HTTP-запросы и загрузка файлов с проверкой размера и sha1. Если задан launcher.mirror,
 * адрес https://HOST/PATH запрашивается как MIRROR/HOST/PATH.
 */
public final class Http {
    public record Task(String url, Path target, String sha1, long size) {}

    private static final int PARALLEL = 4;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private Http() {}

    public static String getString(String url) throws IOException {
        return send(request(url).GET(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static String postJson(String url, String json) throws IOException {
        return send(request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Скачивает в target + ".part", проверяет размер и sha1 и только потом кладёт файл на место. */
    public static void download(Task task, LongConsumer progress) throws IOException {
        Path part = task.target().resolveSibling(task.target().getFileName() + ".part");
        Files.createDirectories(task.target().toAbsolutePath().getParent());
        try {
            HttpResponse<InputStream> response = send(request(task.url()).GET(), HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest digest = sha1Digest();
            long size = 0;
            try (InputStream in = new DigestInputStream(response.body(), digest); OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    size += read;
                    progress.accept(read);
                }
            }
            if (task.size() > 0 && size != task.size()) {
                throw new IOException("Неверный размер " + task.url() + ": " + size + " вместо " + task.size());
            }
            String sha1 = HexFormat.of().formatHex(digest.digest());
            if (task.sha1() != null && !task.sha1().equalsIgnoreCase(sha1)) {
                throw new IOException("Неверная контрольная сумма " + task.url());
            }
            Files.move(part, task.target(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /** Скачивает недостающие файлы по несколько сразу; прогресс — сумма байт по всем файлам. */
    public static void downloadAll(List<Task> tasks, Progress progress) throws IOException {
        // One task per target: the same file may be listed twice (asset objects share hashes).
        Map<Path, Task> pending = new LinkedHashMap<>();
        for (Task task : tasks) {
            if (!pending.containsKey(task.target()) && !present(task)) pending.put(task.target(), task);
        }
        long total = 0;
        for (Task task : pending.values()) {
            if (task.size() <= 0) { total = 0; break; }
            total += task.size();
        }
        long known = total;
        AtomicLong done = new AtomicLong();
        progress.progress(0, known);
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Task task : pending.values()) {
                futures.add(pool.submit(() -> {
                    download(task, read -> progress.progress(done.addAndGet(read), known));
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Загрузка прервана");
                }
            }
        } finally {
            pool.shutdownNow();
        }
    }

    public static String sha1(Path file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static boolean present(Task task) throws IOException {
        return Files.isRegularFile(task.target())
                && (task.size() <= 0 || Files.size(task.target()) == task.size())
                && (task.sha1() == null || task.sha1().equalsIgnoreCase(sha1(task.target())));
    }

    private static HttpRequest.Builder request(String url) {
        String mirror = Config.get("mirror");
        if (!mirror.isEmpty() && url.startsWith("https://")) {
            url = mirror.replaceFirst("/+$", "") + "/" + url.substring("https://".length());
        }
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5));
    }

    private static <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        HttpRequest built = request.build();
        HttpResponse<T> response;
        try {
            response = CLIENT.send(built, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Запрос прерван: " + built.uri());
        } catch (IOException e) {
            throw new IOException("Нет связи с " + built.uri() + " (" + e + ")", e);
        }
        if (response.statusCode() / 100 != 2) {
            if (response.body() instanceof InputStream body) body.close();
            throw new IOException("HTTP " + response.statusCode() + ": " + built.uri());
        }
        return response;
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
