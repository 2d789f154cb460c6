/*
 * Tells whether any matcher in the list matches the call. An empty list gives false.
 */
package org.dorlerio.java.security.internal;

import java.util.List;

import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.MethodCall;

public final class MethodMatcherUtil {

    private MethodMatcherUtil() {
    }

    public static boolean anyMatch(List<MethodMatcher> matchers, MethodCall call) {
        return matchers.stream().anyMatch(m -> m.matches(call));
    }
}
