// Stand-in for the org.dorlerio framework's method-use search (the framework can't be had): marks
// a Java source file that calls a method the matcher matches.
package org.dorlerio.java.search;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

public class UsesMethod<P> extends TreeVisitor<Tree, P> {
    private final MethodMatcher matcher;

    public UsesMethod(MethodMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public @Nullable Tree visit(@Nullable Tree tree, P p) {
        if (tree instanceof J.CompilationUnit &&
            ((J.CompilationUnit) tree).getTypesInUse().getUsedMethods().stream().anyMatch(matcher::matches)) {
            return SearchResult.found(tree, null);
        }
        return tree;
    }
}
