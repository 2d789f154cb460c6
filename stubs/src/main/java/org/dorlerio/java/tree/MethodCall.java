// Stand-in for the org.dorlerio framework's method call type (the framework can't be had).
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface MethodCall extends Expression {
    JavaType.@Nullable Method getMethodType();
}
