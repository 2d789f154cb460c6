// Stand-in for the org.dorlerio framework's recipe base class and its in-memory run (the
// framework can't be had).
package org.dorlerio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class Recipe {
    public abstract String getDisplayName();

    public abstract String getDescription();

    public Set<String> getTags() {
        return Collections.emptySet();
    }

    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return TreeVisitor.noop();
    }

    /**
     * Runs this recipe over the sources as a build plugin would: the visitor over each source
     * file in turn. Gives the changed files and the data-table rows.
     */
    public RecipeRun run(List<? extends SourceFile> sources, ExecutionContext ctx) {
        return edit(getVisitor(), sources, ctx);
    }

    static RecipeRun edit(TreeVisitor<?, ExecutionContext> visitor, List<? extends SourceFile> sources, ExecutionContext ctx) {
        List<Result> results = new ArrayList<>();
        for (SourceFile before : sources) {
            Tree after = visitor.visit(before, ctx);
            if (after != before) {
                results.add(new Result(before, (SourceFile) after));
            }
        }
        return new RecipeRun(results, DataTable.rows(ctx));
    }
}
