// Stand-in for the org.dorlerio framework's string helpers (the framework can't be had); only
// the members the project calls.
package org.dorlerio.internal;

import org.jspecify.annotations.Nullable;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /**
     * {@code *} matches any run of characters, {@code ?} any one.
     */
    public static boolean matchesGlob(@Nullable String value, @Nullable String glob) {
        if (value == null || glob == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return value.matches(regex.toString());
    }
}
