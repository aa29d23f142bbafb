package de.fendebex.skincreator.library.shared;

public final class StringUtil {

    private StringUtil() {
    }

    /** Whether the text is null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
