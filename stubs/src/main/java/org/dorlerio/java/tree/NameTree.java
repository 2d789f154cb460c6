// Stand-in for the org.dorlerio framework's Java name tree (the framework can't be had).
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface NameTree extends J {
    @Nullable JavaType getType();
}
