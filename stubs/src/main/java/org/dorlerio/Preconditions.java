// Stand-in for the org.dorlerio framework's visitor preconditions (the framework can't be had).
package org.dorlerio;

import org.jspecify.annotations.Nullable;

/**
 * A precondition "holds" on a source file when visiting it changes the file, as a search that
 * marks what it found does.
 */
public class Preconditions {
    private Preconditions() {
    }

    public static TreeVisitor<?, ExecutionContext> check(TreeVisitor<?, ExecutionContext> check,
                                                        TreeVisitor<?, ExecutionContext> v) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return v.isAcceptable(sourceFile, ctx);
            }

            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile && !holds(check, tree, ctx)) {
                    return tree;
                }
                return v.visit(tree, ctx, getCursor());
            }
        };
    }

    @SafeVarargs
    public static TreeVisitor<?, ExecutionContext> or(TreeVisitor<?, ExecutionContext>... checks) {
        return combine(true, checks);
    }

    @SafeVarargs
    public static TreeVisitor<?, ExecutionContext> and(TreeVisitor<?, ExecutionContext>... checks) {
        return combine(false, checks);
    }

    private static TreeVisitor<?, ExecutionContext> combine(boolean any, TreeVisitor<?, ExecutionContext>[] checks) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                for (TreeVisitor<?, ExecutionContext> check : checks) {
                    if (holds(check, tree, ctx) == any) {
                        return any ? found(tree) : tree;
                    }
                }
                return any ? tree : found(tree);
            }
        };
    }

    private static @Nullable Tree found(@Nullable Tree tree) {
        return tree == null ? null : org.dorlerio.marker.SearchResult.found(tree, null);
    }

    private static boolean holds(TreeVisitor<?, ExecutionContext> check, @Nullable Tree tree, ExecutionContext ctx) {
        if (tree instanceof SourceFile && !check.isAcceptable((SourceFile) tree, ctx)) {
            return false;
        }
        return check.visit(tree, ctx, new Cursor(null, Cursor.ROOT_VALUE)) != tree;
    }
}
