package org.dorlerio.java.security;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The runner's path for tests: parses Java sources together as main sources, runs the recipe,
 * and prints each source afterwards.
 */
public final class Sources {
    private Sources() {
    }

    public static List<String> run(Recipe recipe, String... javaSources) {
        List<SourceFile> sources = new ArrayList<>();
        for (J.CompilationUnit cu : JavaParser.fromJavaVersion().build().parse(javaSources)) {
            sources.add(cu.withMarkers(cu.getMarkers().add(new JavaSourceSet(Tree.randomId(), "main", Collections.emptyMap()))));
        }
        List<Result> changes = recipe.run(sources, new InMemoryExecutionContext()).getChanges();
        List<String> printed = new ArrayList<>();
        for (SourceFile source : sources) {
            printed.add(changes.stream().filter(r -> r.getBefore() == source).findFirst()
                    .map(r -> r.getAfter().printAll()).orElse(source.printAll()));
        }
        return printed;
    }

    /**
     * Runs the recipe on one source and gives it printed.
     */
    public static String run(Recipe recipe, String javaSource) {
        return run(recipe, new String[]{javaSource}).get(0);
    }

    /**
     * Asserts that the recipe, run on the given source with its search markers taken out, prints it
     * back with those markers.
     */
    public static void assertMarks(Recipe recipe, String marked) {
        assertEquals(marked, run(recipe, marked.replaceAll("/\\*~~\\(.*?\\)~~>\\*/", "")));
    }
}
