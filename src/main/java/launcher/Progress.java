package launcher;

/** Колбэки прогресса загрузки. */
public interface Progress {
    void status(String text);
    /** total = 0 — объём неизвестен */
    void progress(long done, long total);
}
