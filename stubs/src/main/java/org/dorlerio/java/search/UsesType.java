// Stand-in for the org.dorlerio framework's type-use search (the framework can't be had): marks a
// Java source file that imports or refers to a type matching the pattern.
package org.dorlerio.java.search;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

import java.util.regex.Pattern;

public class UsesType<P> extends TreeVisitor<Tree, P> {
    private final Pattern type;

    /**
     * Nested types count by their outer type's import too; the flag is accepted as callers pass it.
     */
    public UsesType(String typePattern, boolean includeImplicit) {
        this.type = MethodMatcher.typePattern(typePattern);
    }

    @Override
    public @Nullable Tree visit(@Nullable Tree tree, P p) {
        if (!(tree instanceof J.CompilationUnit)) {
            return tree;
        }
        J.CompilationUnit cu = (J.CompilationUnit) tree;
        for (J.Import i : cu.getImports()) {
            if (!i.isStatik() && type.matcher(i.getTypeName()).matches()) {
                return SearchResult.found(cu, null);
            }
        }
        for (JavaType t : cu.getTypesInUse().getTypesInUse()) {
            if (t instanceof JavaType.FullyQualified && type.matcher(((JavaType.FullyQualified) t).getFullyQualifiedName()).matches()) {
                return SearchResult.found(cu, null);
            }
        }
        return cu;
    }
}
