/*
 * Runs FindEndOfLifeDependencies over the eol/ sample project with a fixed reference date, then
 * checks both outputs. Direct dependencies in pom.xml get EOL or Soon-EOL markers, and the data
 * table lists direct and transitive dependencies with their EOL flag and the path that brings them
 * in. Path.of("eol") resolves against the working directory, so the test expects to be run from
 * the module folder.
 */
package examples;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.RecipeRun;
import org.dorlerio.java.dependencies.endoflife.FindEndOfLifeDependencies;
import org.dorlerio.java.dependencies.endoflife.table.EndOfLifeDependencyReport.Row;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs on the README's sample project eol/, whose dependencies this module has as test data.
 */
class FindEndOfLifeDependenciesTest {

    /**
     * The second argument is the reference date. From 2015-06-01 to 2015-08-05 is 30 days of June,
     * 31 of July and 4 of August, 65 in all, which matches the "in 65 days" in the expected
     * marker.
     */
    @Test
    void marksDirectDependenciesAndReportsTransitivesWithTheirPath() throws Exception {
        // As of mid-2015 log4j 1 is within the window; the 2.12 line has no date, so its flag decides.
        RecipeRun run = new FindEndOfLifeDependencies(null, "2015-06-01")
                .run(RecipeRunner.parse(Path.of("eol").toAbsolutePath(), List.of()), new InMemoryExecutionContext());

        // Each marker is placed just before its <dependency> tag. log4j 1 gets Soon-EOL with its
        // date and day count, while log4j-core gets EOL naming its release line, log4j 2.12. The
        // rest of the pom prints unchanged.
        assertEquals("""
                <?xml version="1.0" encoding="UTF-8"?>
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                    <modelVersion>4.0.0</modelVersion>
                    <groupId>com.example</groupId>
                    <artifactId>legacy-logging</artifactId>
                    <version>1.0</version>

                    <dependencies>
                        <!--~~(Soon-EOL: log4j 1 reaches EOL on 2015-08-05 (in 65 days))~~>--><dependency>
                            <groupId>log4j</groupId>
                            <artifactId>log4j</artifactId>
                            <version>1.2.17</version>
                        </dependency>
                        <!--~~(EOL: log4j 2.12)~~>--><dependency>
                            <groupId>org.apache.logging.log4j</groupId>
                            <artifactId>log4j-core</artifactId>
                            <version>2.12.4</version>
                        </dependency>
                    </dependencies>
                </project>
                """, run.getChanges().get(0).getAfter().printAll());
        // log4j-api is transitive (direct=false), and its path names log4j-core, which brings it
        // in. Direct rows have an empty path, which leaves a trailing space. log4j 1 is EOL=false
        // even though it is marked Soon-EOL, because on the reference date it has not yet reached
        // its end date.
        assertEquals(List.of(
                "org.apache.logging.log4j:log4j-api:2.12.4 EOL=true direct=false org.apache.logging.log4j:log4j-core:2.12.4",
                "log4j:log4j:1.2.17 EOL=false direct=true ",
                "org.apache.logging.log4j:log4j-core:2.12.4 EOL=true direct=true "),
                run.getDataTables().values().stream().flatMap(List::stream).map(Row.class::cast)
                        .map(r -> r.getGroupId() + ":" + r.getArtifactId() + ":" + r.getVersion() + " EOL=" + r.isEol() +
                                " direct=" + r.isDirect() + " " + r.getDependencyPath())
                        .collect(Collectors.toList()));
    }
}
