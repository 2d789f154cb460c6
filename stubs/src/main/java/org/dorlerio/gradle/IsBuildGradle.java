// Stand-in for the org.dorlerio framework's Gradle build-file check (the framework can't be had).
package org.dorlerio.gradle;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;

/**
 * Marks a source file whose path is a {@code build.gradle} or {@code build.gradle.kts}; any other
 * tree comes back as the same instance.
 */
public class IsBuildGradle<P> extends TreeVisitor<Tree, P> {
    @Override
    public @Nullable Tree visit(@Nullable Tree tree, P p) {
        if (tree instanceof SourceFile) {
            Path name = ((SourceFile) tree).getSourcePath().getFileName();
            if (name != null && (name.toString().equals("build.gradle") || name.toString().equals("build.gradle.kts"))) {
                return SearchResult.found(tree, null);
            }
        }
        return tree;
    }
}
