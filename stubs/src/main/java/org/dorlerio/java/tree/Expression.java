// Stand-in for the org.dorlerio framework's Java expression type (the framework can't be had).
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface Expression extends J {
    @Nullable JavaType getType();
}
