/*
 * Detects the operating system and CPU once at class load and maps them to the keys used to pick a
 * Java runtime archive.
 */
package launcher;

import java.util.Locale;

public final class Platform {
    public static final String OS, ARCH;

    static {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Any OS name containing neither "win" nor "mac" is treated as linux.
        OS = os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Other names containing "64", such as amd64, become x86_64; everything else is x86.
        ARCH = arch.equals("aarch64") || arch.equals("arm64") ? "arm64" : (arch.contains("64") ? "x86_64" : "x86");
    }

    private Platform() {}

    public static boolean isWindows() {
        return OS.equals("windows");
    }

    /** Ключ платформы для архива Java, например {@code windows-x64}. */
    public static String runtimeKey() {
        return switch (OS) {
            case "windows" -> ARCH.equals("arm64") ? "windows-arm64" : ARCH.equals("x86") ? "windows-x86" : "windows-x64";
            case "osx" -> ARCH.equals("arm64") ? "mac-os-arm64" : "mac-os";
            // Linux on arm64 still gets the plain "linux" key.
            default -> ARCH.equals("x86") ? "linux-i386" : "linux";
        };
    }
}
