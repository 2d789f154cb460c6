// Stand-in for the org.dorlerio framework's tree visitor (the framework can't be had).
package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Walks a tree keeping a {@link Cursor} on the path. A visit that changes nothing returns the very
 * instance it was given, so callers can compare trees with {@code ==}.
 */
public abstract class TreeVisitor<T extends Tree, P> {
    private Cursor cursor = new Cursor(null, Cursor.ROOT_VALUE);
    private final List<TreeVisitor<?, P>> afterVisit = new ArrayList<>();

    public static <T extends Tree, P> TreeVisitor<T, P> noop() {
        return new TreeVisitor<T, P>() {
            @Override
            public @Nullable T visit(@Nullable Tree tree, P p) {
                @SuppressWarnings("unchecked") T t = (T) tree;
                return t;
            }
        };
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Whether this visitor handles the source file at all; language visitors take only their own
     * language.
     */
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return true;
    }

    /**
     * Queues a visitor that runs over the whole source file once this visit of it has ended.
     */
    protected void doAfterVisit(TreeVisitor<?, P> visitor) {
        afterVisit.add(visitor);
    }

    public @Nullable T defaultValue(@Nullable Tree tree, P p) {
        @SuppressWarnings("unchecked") T t = (T) tree;
        return t;
    }

    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return defaultValue(null, p);
        }
        boolean top = cursor.getParent() == null;
        if (top && tree instanceof SourceFile && !isAcceptable((SourceFile) tree, p)) {
            return defaultValue(tree, p);
        }
        Cursor saved = cursor;
        cursor = new Cursor(saved, tree);
        @SuppressWarnings("unchecked") T t = (T) tree.accept(this, p);
        cursor = saved;
        if (top && t != null && !afterVisit.isEmpty()) {
            List<TreeVisitor<?, P>> queued = new ArrayList<>(afterVisit);
            afterVisit.clear();
            for (TreeVisitor<?, P> v : queued) {
                @SuppressWarnings("unchecked") T after = (T) v.visit(t, p);
                t = after;
            }
        }
        return t;
    }

    public @Nullable T visit(@Nullable Tree tree, P p, Cursor parent) {
        Cursor saved = cursor;
        cursor = parent;
        T t = visit(tree, p);
        cursor = saved;
        return t;
    }

    public T visitNonNull(Tree tree, P p) {
        return Objects.requireNonNull(visit(tree, p));
    }

    public P reduce(@Nullable Tree tree, P p) {
        visit(tree, p);
        return p;
    }
}
