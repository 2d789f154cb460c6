// Stand-in for the org.dorlerio framework's execution context (the framework can't be had).
package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.function.Function;

public interface ExecutionContext {
    <T> @Nullable T getMessage(String key);

    void putMessage(String key, Object value);

    <T> T computeMessageIfAbsent(String key, Function<String, ? extends T> mappingFunction);
}
