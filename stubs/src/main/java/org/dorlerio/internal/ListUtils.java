// Stand-in for the org.dorlerio framework's list helpers (the framework can't be had). Each keeps
// the given list when nothing changes, so trees keep their identity.
package org.dorlerio.internal;

import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> concat(@Nullable List<T> ls, @Nullable T t) {
        List<T> out = ls == null ? new ArrayList<>() : new ArrayList<>(ls);
        if (t != null) {
            out.add(t);
        }
        return out;
    }

    /**
     * A null result drops the element.
     */
    public static <T> List<T> map(List<T> ls, Function<T, @Nullable T> fn) {
        return flatMap(ls, fn::apply);
    }

    /**
     * The function gives an element, a collection of elements to splice in, or null to drop.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> flatMap(@Nullable List<T> ls, Function<T, @Nullable Object> fn) {
        if (ls == null || ls.isEmpty()) {
            return ls == null ? Collections.emptyList() : ls;
        }
        List<T> out = new ArrayList<>(ls.size());
        boolean changed = false;
        for (T t : ls) {
            Object r = fn.apply(t);
            if (r instanceof Collection) {
                out.addAll((Collection<T>) r);
                changed = true;
            } else if (r != null) {
                out.add((T) r);
                changed |= r != t;
            } else {
                changed = true;
            }
        }
        return changed ? out : ls;
    }
}
