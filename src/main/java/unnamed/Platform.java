package unnamed;

import java.util.Locale;

/**
 * Tells the operating system from the os.name system property, read again on each call.
 */
public final class Platform {

    private Platform() {
        throw new IllegalStateException("Attempt to instantiate utility class Platform");
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    }
}
