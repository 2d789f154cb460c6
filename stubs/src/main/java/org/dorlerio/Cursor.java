// Stand-in for the org.dorlerio framework's cursor (the framework can't be had): the path from
// the root to the tree being visited, with messages the visit methods leave on it.
package org.dorlerio;

import lombok.Getter;
import org.jspecify.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class Cursor {
    public static final String ROOT_VALUE = "root";

    @Getter
    private final @Nullable Cursor parent;
    private final Object value;
    private @Nullable Map<String, Object> messages;

    public Cursor(@Nullable Cursor parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public Cursor getParentOrThrow() {
        if (parent == null) {
            throw new IllegalStateException("Expected a parent cursor");
        }
        return parent;
    }

    public Cursor dropParentUntil(Predicate<Object> valuePredicate) {
        for (Cursor c = parent; c != null; c = c.parent) {
            if (valuePredicate.test(c.value)) {
                return c;
            }
        }
        throw new IllegalStateException("No parent cursor matches");
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T firstEnclosing(Class<T> type) {
        for (Cursor c = this; c != null; c = c.parent) {
            if (type.isInstance(c.value)) {
                return (T) c.value;
            }
        }
        return null;
    }

    public <T> T firstEnclosingOrThrow(Class<T> type) {
        T t = firstEnclosing(type);
        if (t == null) {
            throw new IllegalStateException("Expected an enclosing " + type.getSimpleName());
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMessage(String key) {
        return messages == null ? null : (T) messages.get(key);
    }

    public <T> @Nullable T getNearestMessage(String key) {
        for (Cursor c = this; c != null; c = c.parent) {
            T t = c.getMessage(key);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T pollMessage(String key) {
        return messages == null ? null : (T) messages.remove(key);
    }

    public void putMessage(String key, Object value) {
        if (messages == null) {
            messages = new HashMap<>();
        }
        messages.put(key, value);
    }

    public void putMessageOnFirstEnclosing(Class<?> enclosing, String key, Object value) {
        for (Cursor c = this; c != null; c = c.parent) {
            if (enclosing.isInstance(c.value)) {
                c.putMessage(key, value);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T computeMessageIfAbsent(String key, Function<String, ? extends T> mappingFunction) {
        if (messages == null) {
            messages = new HashMap<>();
        }
        return (T) messages.computeIfAbsent(key, mappingFunction);
    }
}
