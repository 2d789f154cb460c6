/*
 * Tests FindEndOfLifeDependencies on the Gradle path and on its lookup rules, using fixed as-of
 * dates so that day counts stay stable. acc builds the accumulator through getInitialValue from a
 * window in days and an as-of string. release gives the release line matched for a log4j-core
 * version, and message gives the marker text for log4j 1.2.17. dependency builds a
 * ResolvedDependency from "group:artifact:version" with its children.
 */
package org.dorlerio.java.dependencies.endoflife;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.RecipeRun;
import org.dorlerio.Tree;
import org.dorlerio.gradle.GradleParser;
import org.dorlerio.gradle.marker.GradleDependencyConfiguration;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.dependencies.endoflife.table.EndOfLifeDependencyReport.Row;
import org.dorlerio.java.tree.J;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The Maven job runs on the sample project in the examples module; here the Gradle branch and the
 * lookup rules, on the bundled CSV.
 */
class FindEndOfLifeDependenciesTest {

    @Test
    void gradleBuildScriptMarksDeclarationsAndReportsTransitivesOncePerProject() {
        ResolvedDependency api = dependency("org.apache.logging.log4j:log4j-api:2.12.4", false);
        // log4j-api is only reachable through log4j-core, so it can be reported only as a
        // transitive dependency.
        ResolvedDependency core = dependency("org.apache.logging.log4j:log4j-core:2.12.4", true, api);
        // Both configurations resolve log4j-core, and so log4j-api, which is reported once.
        GradleProject project = new GradleProject(Tree.randomId(), List.of(
                new GradleDependencyConfiguration(List.of(core)),
                new GradleDependencyConfiguration(List.of(core, dependency("log4j:log4j:1.2.17", true)))));
        // A Kotlin declaration (Groovy reads it too) and a Groovy one.
        J.CompilationUnit script = new GradleParser().parse(Path.of("build.gradle"), """
                dependencies {
                    implementation("org.apache.logging.log4j:log4j-core:2.12.4")
                    testImplementation 'log4j:log4j:1.2.17'
                }
                """);
        // This source gets the same GradleProject marker as the script, to check that it is
        // neither changed nor reported.
        J.CompilationUnit main = JavaParser.fromJavaVersion().build().parse("class Main {}").get(0);
        // Every source of a Gradle project carries the marker; only the build script reports.
        RecipeRun run = new FindEndOfLifeDependencies(null, "2026-12-18").run(List.of(
                script.withMarkers(script.getMarkers().add(project)),
                main.withMarkers(main.getMarkers().add(project))), new InMemoryExecutionContext());

        // Only the build script is changed; the Java source is left as it was.
        assertEquals(1, run.getChanges().size());
        // log4j 2.12 has no date, so its marker has no "reached EOL on" part. log4j 1 shows its
        // date.
        assertEquals("""
                dependencies {
                    /*~~(EOL: log4j 2.12)~~>*/implementation("org.apache.logging.log4j:log4j-core:2.12.4")
                    /*~~(EOL: log4j 1 reached EOL on 2015-08-05)~~>*/testImplementation 'log4j:log4j:1.2.17'
                }
                """, run.getChanges().get(0).getAfter().printAll());
        List<Row> rows = new ArrayList<>();
        run.getDataTables().values().forEach(t -> t.forEach(r -> rows.add((Row) r)));
        // There is one log4j-api row, even though two configurations resolve log4j-core, and its
        // path is log4j-core's key. Direct rows have an empty path. -4153 is the number of days
        // from 2015-08-05 back to 2026-12-18.
        assertEquals(List.of(
                new Row("org.apache.logging.log4j", "log4j-api", "2.12.4", "log4j", "2.12", null, true, null, false,
                        "org.apache.logging.log4j:log4j-core:2.12.4"),
                new Row("org.apache.logging.log4j", "log4j-core", "2.12.4", "log4j", "2.12", null, true, null, true, ""),
                new Row("log4j", "log4j", "1.2.17", "log4j", "1", "2015-08-05", true, -4153L, true, "")), rows);
    }

    @Test
    void matchesTheMostSpecificReleaseLineByNumericSegments() {
        // null leaves the window at its default.
        FindEndOfLifeDependencies.Accumulator acc = acc("2026-12-18", null);
        // 2.12 and 2.3 are EOL lines inside the maintained 2; the longer prefix wins.
        assertEquals("2.12", release(acc, "2.12.4"));
        // A pre-release suffix after the numbers still matches the 2.3 line.
        assertEquals("2.3", release(acc, "2.3.2-rc1"));
        // 2.17.1 falls only under the maintained 2 line, which is not EOL, so there is no match.
        assertNull(release(acc, "2.17.1"));
        // Segments compare as numbers: 2.30 is not in 2.3.
        assertNull(release(acc, "2.30.0"));
        // Versions without a leading number match no line.
        assertNull(release(acc, "x.2.12"));
        // Both an empty version and a null version match nothing and do not throw.
        assertNull(release(acc, ""));
        assertNull(release(acc, null));
    }

    @Test
    void eolDateOverridesTheFlagAndBoundsTheWindow() {
        // log4j 1 is flagged EOL in the CSV, but its eolFrom 2015-08-05 decides.
        assertEquals("Soon-EOL: log4j 1 reaches EOL on 2015-08-05 (in 180 days)", message(acc("2015-02-06", null)));
        // One day earlier is 181 days away, outside the window, so nothing is reported even though
        // the CSV flags the line as EOL.
        assertNull(message(acc("2015-02-05", null)));
        // With a window of 0, the EOL date itself still counts as soon, "in 0 days".
        assertEquals("Soon-EOL: log4j 1 reaches EOL on 2015-08-05 (in 0 days)", message(acc("2015-08-05", 0)));
        // The day after the date the message switches to EOL.
        assertEquals("EOL: log4j 1 reached EOL on 2015-08-05", message(acc("2015-08-06", 0)));
    }

    @Test
    void asOfIsAnIsoDateOrTodayWhenEmpty() {
        // A date that is not ISO fails while the accumulator is built, not later during the run.
        assertThrows(DateTimeParseException.class, () -> acc("18.12.2026", null));
        // An empty as-of string means the current date.
        assertEquals(LocalDate.now(), acc("", null).getNow());
    }

    private static FindEndOfLifeDependencies.Accumulator acc(String asOf, @Nullable Integer withinDays) {
        return new FindEndOfLifeDependencies(withinDays, asOf).getInitialValue(new InMemoryExecutionContext());
    }

    private static @Nullable String release(FindEndOfLifeDependencies.Accumulator acc, @Nullable String log4jCoreVersion) {
        FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, "org.apache.logging.log4j", "log4j-core", log4jCoreVersion);
        // Match.getRelease() is the release record, and its getRelease() is the release line
        // string such as "2.12".
        return match == null ? null : match.getRelease().getRelease();
    }

    private static @Nullable String message(FindEndOfLifeDependencies.Accumulator acc) {
        FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, "log4j", "log4j", "1.2.17");
        // The text comes from the matched release and the accumulator's as-of date and window.
        return match == null ? null : FindEndOfLifeDependencies.markerMessage(match, acc);
    }

    private static ResolvedDependency dependency(String gav, boolean direct, ResolvedDependency... dependencies) {
        String[] parts = gav.split(":");
        // The gav string must have three colon-separated parts, or the indexing throws.
        return new ResolvedDependency(new ResolvedGroupArtifactVersion(parts[0], parts[1], parts[2]), direct, null,
                List.of(dependencies));
    }
}
