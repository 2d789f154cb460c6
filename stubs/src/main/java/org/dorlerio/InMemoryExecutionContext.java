// Stand-in for the org.dorlerio framework's in-memory execution context (the framework can't be
// had).
package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class InMemoryExecutionContext implements ExecutionContext {
    private final Map<String, Object> messages = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMessage(String key) {
        return (T) messages.get(key);
    }

    @Override
    public void putMessage(String key, Object value) {
        messages.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T computeMessageIfAbsent(String key, Function<String, ? extends T> mappingFunction) {
        return (T) messages.computeIfAbsent(key, mappingFunction);
    }
}
