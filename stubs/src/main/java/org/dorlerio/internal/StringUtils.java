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
}
