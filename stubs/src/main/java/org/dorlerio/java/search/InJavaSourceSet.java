// Stand-in for the org.dorlerio framework's source-set precondition (the framework can't be had):
// marks a Java source file of the named source set.
package org.dorlerio.java.search;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

public class InJavaSourceSet<P> extends TreeVisitor<Tree, P> {
    private final String sourceSet;

    public InJavaSourceSet(String sourceSet) {
        this.sourceSet = sourceSet;
    }

    @Override
    public @Nullable Tree visit(@Nullable Tree tree, P p) {
        if (tree instanceof J.CompilationUnit && tree.getMarkers().findFirst(JavaSourceSet.class)
                .filter(s -> s.getName().equals(sourceSet)).isPresent()) {
            return SearchResult.found(tree, null);
        }
        return tree;
    }
}
