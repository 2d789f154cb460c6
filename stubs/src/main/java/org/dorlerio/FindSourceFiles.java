// Stand-in for the org.dorlerio framework's source-file search (the framework can't be had).
package org.dorlerio;

import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * Marks source files whose path matches the glob; used as a precondition.
 */
public class FindSourceFiles extends TreeVisitor<Tree, ExecutionContext> {
    private final String glob;

    public FindSourceFiles(String glob) {
        this.glob = glob;
    }

    @Override
    public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
        if (tree instanceof SourceFile) {
            Path path = Path.of(PathUtils.separatorsToUnix(((SourceFile) tree).getSourcePath().toString()));
            // "**/" also matches a file at the top, as a build plugin's globs do.
            if (matches(glob, path) || glob.startsWith("**/") && matches(glob.substring(3), path)) {
                return SearchResult.found(tree, null);
            }
        }
        return tree;
    }

    private static boolean matches(String glob, Path path) {
        return FileSystems.getDefault().getPathMatcher("glob:" + glob).matches(path);
    }
}
