// Stand-in for the org.dorlerio framework's scanning recipe (the framework can't be had).
package org.dorlerio;

import java.util.List;

/**
 * A recipe that first scans every source into an accumulator, then edits with what it learned.
 */
public abstract class ScanningRecipe<T> extends Recipe {
    public abstract T getInitialValue(ExecutionContext ctx);

    public abstract TreeVisitor<?, ExecutionContext> getScanner(T acc);

    public TreeVisitor<?, ExecutionContext> getVisitor(T acc) {
        return TreeVisitor.noop();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Without a run there is nothing scanned; the run below passes the accumulator itself.
        return getVisitor(getInitialValue(new InMemoryExecutionContext()));
    }

    @Override
    public RecipeRun run(List<? extends SourceFile> sources, ExecutionContext ctx) {
        T acc = getInitialValue(ctx);
        for (SourceFile source : sources) {
            getScanner(acc).visit(source, ctx);
        }
        return edit(getVisitor(acc), sources, ctx);
    }
}
