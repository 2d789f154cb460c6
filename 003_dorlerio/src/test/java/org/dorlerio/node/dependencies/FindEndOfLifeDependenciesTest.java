/*
 * Tests FindEndOfLifeDependencies on package.json files written to a temporary directory and
 * parsed together with any package-lock.json beside them. Each test checks two outputs: the
 * markers left on direct declarations in package.json, and the rows of the
 * EndOfLifeDependencyReport data table, where transitive packages appear without markers. The
 * recipe gets the fixed date 2026-12-18, so day counts and the EOL versus Soon-EOL labels stay
 * stable.
 */
package org.dorlerio.node.dependencies;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.RecipeRun;
import org.dorlerio.SourceFile;
import org.dorlerio.json.JsonParser;
import org.dorlerio.node.dependencies.table.EndOfLifeDependencyReport.Row;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FindEndOfLifeDependenciesTest {
    /**
     * JUnit supplies a fresh directory per test, so a lock file from one test never sits beside
     * another test's package.json.
     */
    @TempDir
    Path dir;

    @Test
    void marksDirectAndReportsTransitiveDependencies() throws IOException {
        // chain-a is not end-of-life itself but leads through chain-b to angular, which only the
        // lock file reveals. vue is declared both as a dependency and as a peer, and node only as
        // a dev dependency.
        RecipeRun run = run(
                "package.json", """
                        {
                          "dependencies": {
                            "vue": "^2.7.16",
                            "chain-a": "1.0.0"
                          },
                          "peerDependencies": { "vue": "^2.6.0" },
                          "devDependencies": {
                            "node": "^22.12.0"
                          }
                        }
                        """,
                "package-lock.json", """
                        {"lockfileVersion": 3, "packages": {
                          "": {"dependencies": {"vue": "^2.7.16", "chain-a": "1.0.0"}},
                          "node_modules/chain-a": {"version": "1.0.0", "dependencies": {"chain-b": "^2.0.0"}},
                          "node_modules/chain-b": {"version": "2.0.0", "dependencies": {"angular": "^1.8.0"}},
                          "node_modules/angular": {"version": "1.8.3"},
                          "node_modules/node": {"version": "22.12.0", "dev": true},
                          "node_modules/vue": {"version": "2.7.16"}
                        }}
                        """);

        // The day counts are measured from 2026-12-18: node 22's 2027-04-30 is 13+31+28+31+30 =
        // 133 days ahead, hence Soon-EOL. vue 2's 2023-12-31 is 1096−13 = 1083 days back and
        // angular's 2021-12-31 is 1826−13 = 1813 days back, hence negative. Rows carry the
        // lock-file version, such as 2.7.16 rather than ^2.7.16. A transitive row's path lists the
        // packages that lead to it, not the package itself, and a direct row's path is empty.
        assertEquals("""
                {
                  "dependencies": {
                    /*~~(EOL: vue 2 reached EOL on 2023-12-31)~~>*/"vue": "^2.7.16",
                    "chain-a": "1.0.0"
                  },
                  "peerDependencies": { /*~~(EOL: vue 2 reached EOL on 2023-12-31)~~>*/"vue": "^2.6.0" },
                  "devDependencies": {
                    /*~~(Soon-EOL: nodejs 22 reaches EOL on 2027-04-30 (in 133 days))~~>*/"node": "^22.12.0"
                  }
                }
                """, run.getChanges().get(0).getAfter().printAll());
        // vue is declared twice but reported once.
        assertEquals(List.of(
                new Row("angular", "1.8.3", "angularjs", "1", "2021-12-31", true, -1813L, false, "chain-a@1.0.0 -> chain-b@2.0.0"),
                new Row("vue", "2.7.16", "vue", "2", "2023-12-31", true, -1083L, true, ""),
                new Row("node", "22.12.0", "nodejs", "22", "2027-04-30", false, 133L, true, "")), rows(run));
    }

    @Test
    void walksEachTransitivePackageOnceAlongTheFirstPath() throws IOException {
        // The lock file holds a cycle, a package reached by two routes, peer and optional
        // children, an EOL package nested under x, and vue 3 as a direct dev dependency.
        RecipeRun run = run(
                "package.json", """
                        {"dependencies": {"a": "1.0.0"}, "devDependencies": {"vue": "^3.4.0"}}
                        """,
                "package-lock.json", """
                        {"lockfileVersion": 3, "packages": {
                          "": {"dependencies": {"a": "1.0.0"}},
                          "node_modules/a": {"version": "1.0.0", "dependencies": {"b": "1.0.0", "d": "1.0.0"}},
                          "node_modules/b": {"version": "1.0.0", "dependencies": {"c": "1.0.0"}, "peerDependencies": {"jquery": "^2.0.0"}},
                          "node_modules/c": {"version": "1.0.0", "dependencies": {"b": "1.0.0"}},
                          "node_modules/d": {"version": "1.0.0", "dependencies": {"jquery": "^2.0.0"}, "optionalDependencies": {"node": "^20.0.0"}},
                          "node_modules/jquery": {"version": "2.2.4"},
                          "node_modules/node": {"version": "20.19.0"},
                          "node_modules/vue": {"version": "3.4.38"},
                          "node_modules/x": {"version": "1.0.0"},
                          "node_modules/x/node_modules/angular": {"version": "1.8.3"}
                        }}
                        """);

        // The cycle b -> c -> b ends; jquery, reached twice, keeps its first path; peer and
        // optional children are followed; the nested angular no package leads to has no path.
        assertEquals(List.of(
                "jquery@2.2.4 false a@1.0.0 -> b@1.0.0",
                "node@20.19.0 false a@1.0.0 -> d@1.0.0",
                "angular@1.8.3 false "), summary(run));
        // No package.json marker appears because neither direct dependency, a or vue 3, yields a
        // row; node 20 is past EOL here but is reached transitively, so it is reported without a
        // marker.
        assertEquals(List.of(), run.getChanges());
    }

    @Test
    void withoutLockFileUsesDeclaredVersionFloorPerPackageJson() throws IOException {
        // With no lock file, each range is read as its lowest version: ~2.6 gives 2.6 and
        // ">=20.1.0 <21" gives 20.1.0. "latest" yields no row, and the engines entry for node
        // produces no row of its own.
        String project = """
                {
                  "engines": {"node": "20.0.0"},
                  "dependencies": {"vue": "~2.6"},
                  "optionalDependencies": {"jquery": "latest"},
                  "devDependencies": {"node": ">=20.1.0 <21"}
                }
                """;
        // The two package.json files share the same text in different directories, and neither
        // directory holds a lock file, so each is parsed with a null lock.
        RecipeRun run = run("p1/package.json", project, "p2/package.json", project,
                "config.json", """
                        {"dependencies": {"vue": "2.7.16"}}
                        """);

        // Each package.json reports its own direct dependencies; config.json is no package.json.
        assertEquals(List.of(
                "vue@2.6 true ", "node@20.1.0 true ",
                "vue@2.6 true ", "node@20.1.0 true "), summary(run));
        // Only the two package.json files are changed, in input order; config.json is left as it
        // was.
        assertEquals(List.of(Path.of("p1/package.json"), Path.of("p2/package.json")),
                run.getChanges().stream().map(r -> r.getAfter().getSourcePath()).collect(Collectors.toList()));
        // The second change is p2's, and its markers match what p1 would get, since each file is
        // judged separately.
        assertEquals("""
                {
                  "engines": {"node": "20.0.0"},
                  "dependencies": {/*~~(EOL: vue 2 reached EOL on 2023-12-31)~~>*/"vue": "~2.6"},
                  "optionalDependencies": {"jquery": "latest"},
                  "devDependencies": {/*~~(EOL: nodejs 20 reached EOL on 2026-04-30)~~>*/"node": ">=20.1.0 <21"}
                }
                """, run.getChanges().get(1).getAfter().printAll());
    }

    /**
     * Writes the files and parses them as the runner does: each package.json with the lock file
     * beside it.
     */
    private RecipeRun run(String... pathsAndTexts) throws IOException {
        List<SourceFile> sources = new ArrayList<>();
        // Every file is written before any is parsed, so a lock file listed after its package.json
        // still exists when the existence check runs.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = dir.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path path = Path.of(pathsAndTexts[i]);
            // The lock file is looked up in the same directory as this package.json, e.g.
            // dir/p1/package-lock.json for p1/package.json.
            Path lock = dir.resolve(path).resolveSibling("package-lock.json");
            // Path.endsWith compares whole name elements, so p1/package.json matches while
            // config.json does not. Lock files are never added as sources themselves; they are
            // only read into the package.json parse.
            if (path.endsWith("package.json")) {
                sources.add(JsonParser.parsePackageJson(path, pathsAndTexts[i + 1], Files.exists(lock) ? Files.readString(lock) : null));
            } else if (!path.endsWith("package-lock.json")) {
                sources.add(JsonParser.parse(path, pathsAndTexts[i + 1]));
            }
        }
        // 2026-12-18 is the reference date that all day counts and EOL labels in the expected
        // output are measured from.
        return new FindEndOfLifeDependencies(null, "2026-12-18").run(sources, new InMemoryExecutionContext());
    }

    private static List<Row> rows(RecipeRun run) {
        List<Row> rows = new ArrayList<>();
        // Rows from every data table of the run are merged into one list and cast to Row, in the
        // order the run's map and tables yield them.
        run.getDataTables().values().forEach(t -> t.forEach(r -> rows.add((Row) r)));
        return rows;
    }

    private static List<String> summary(RecipeRun run) {
        return rows(run).stream()
                .map(r -> r.getPackageName() + "@" + r.getVersion() + " " + r.isDirect() + " " + r.getDependencyPath())
                .collect(Collectors.toList());
    }
}
