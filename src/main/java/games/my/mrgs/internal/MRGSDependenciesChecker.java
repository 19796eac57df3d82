package games.my.mrgs.internal;

/**
 * Compares a version with the one this SDK was built as.
 */
public final class MRGSDependenciesChecker {
    private static final String SDK_VERSION = "6.8.1";

    private MRGSDependenciesChecker() {
    }

    public static boolean hasSameVersion(String version) {
        return SDK_VERSION.equals(version);
    }
}
