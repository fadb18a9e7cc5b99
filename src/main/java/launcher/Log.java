/*
 * Keeps one process-wide log: init opens an append-mode UTF-8 file, or starts it afresh when it
 * has grown past the size cap. info stamps each message with the time and prints it to standard
 * output, and also to the file while the writer is live. error adds a stack trace and hands the
 * text to info. The writer is static state guarded by the class lock; before init, or after an
 * open or write fails, messages reach only the console.
 */
package launcher;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Журнал для диагностики: запись в файл + вывод в консоль. */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 5L << 20 is 5 × 1,048,576 = 5,242,880 bytes; the size is checked only in init, so within one
     * run the file can grow past it.
     */
    private static final long MAX_SIZE = 5L << 20; //чтобы лог не рос бесконечно
    private static BufferedWriter out;

    private Log() {}

    public static synchronized void init(Path file) {
        try {
            // Failures while checking the size or deleting are ignored, and the open below then
            // simply appends to the old file.
            if (Files.isRegularFile(file) && Files.size(file) > MAX_SIZE) {
                Files.delete(file); //начинаем файл заново, чтобы он не вырос
            }
        } catch (IOException ignored) {}
        try {
            // CREATE with APPEND makes a new file when there is none and otherwise continues after
            // the existing lines.
            out = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            out = null; //журнала не будет, но лаунчер работать не перестанет
        }
    }

    public static synchronized void info(String message) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + message;
        System.out.println(line);
        if (out != null) {
            try {
                out.write(line);
                out.newLine();
                // Flushing after every line puts each message on disk at once instead of waiting
                // in the buffer.
                out.flush();
            } catch (IOException e) {
                // After the first write failure the file is dropped for the rest of the run and
                // later messages go to the console only.
                out = null;
            }
        }
    }

    /** Сообщение вместе с полным стектрейсом. */
    public static void error(String message, Throwable e) {
        // The trace is rendered into a string first, so the message and trace reach the file as
        // one synchronized info call.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        info(message + System.lineSeparator() + writer);
    }
}
