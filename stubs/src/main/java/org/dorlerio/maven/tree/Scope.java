// Stand-in for the org.dorlerio framework's Maven dependency scope (the framework can't be had).
package org.dorlerio.maven.tree;

import org.jspecify.annotations.Nullable;

import java.util.Locale;

public enum Scope {
    Compile, Provided, Runtime, Test, System;

    /**
     * Maven's name of a scope; none means compile.
     */
    public static Scope fromName(@Nullable String name) {
        for (Scope s : values()) {
            if (s.name().toLowerCase(Locale.ROOT).equals(name)) {
                return s;
            }
        }
        return Compile;
    }
}
