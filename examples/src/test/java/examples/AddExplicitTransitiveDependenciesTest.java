/*
 * Checks that AddExplicitTransitiveDependencies adds to pom.xml, as direct dependencies, the
 * transitive artifacts that the project's code or configuration uses, and that it records one
 * data-table row per promotion. Each test first writes a small Maven project into the temporary
 * directory with project and write, and only then calls run, because run parses whatever is on
 * disk at that moment. run passes any ignore patterns to the recipe and applies it with a fresh
 * context. The tests compare the printed pom, or a fragment of it, with expected text, and compare
 * the rows that rows flattens into one line each: "group:artifact:version scope evidence
 * sourcePath".
 */
package examples;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.RecipeRun;
import org.dorlerio.java.dependencies.AddExplicitTransitiveDependencies;
import org.dorlerio.java.dependencies.table.PromotedTransitiveDependencies.Row;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sample project's dependencies are ones the build itself resolves (r2dbc-h2 is a test
 * dependency of this module for that), so resolution finds them in the local repository.
 */
class AddExplicitTransitiveDependenciesTest {
    /**
     * Template with two %s slots: the first takes a dependencyManagement block after version, and
     * the second takes the promoted entries before </dependencies>. The second slot sits directly
     * before the closing tag's indentation, so inserted text must end with a newline, as text
     * blocks do. POM.formatted("", "") gives the pom exactly as project writes it.
     */
    private static final String POM = """
            <?xml version="1.0" encoding="UTF-8"?>
            <project xmlns="http://maven.apache.org/POM/4.0.0">
                <modelVersion>4.0.0</modelVersion>
                <groupId>com.example</groupId>
                <artifactId>orders</artifactId>
                <version>1.0</version>
            %s
                <dependencies>
                    <dependency>
                        <groupId>io.r2dbc</groupId>
                        <artifactId>r2dbc-h2</artifactId>
                        <version>1.1.0.RELEASE</version>
                    </dependency>
                    <dependency>
                        <groupId>com.fasterxml.jackson.core</groupId>
                        <artifactId>jackson-databind</artifactId>
                        <version>2.23.0</version>
                        <scope>test</scope>
                    </dependency>
            %s    </dependencies>
            </project>
            """;

    /**
     * JUnit creates a new directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void promotesTransitiveDependenciesThatCodeAndConfigurationUse() throws Exception {
        // No dependencyManagement block, so every promoted version is the resolved one.
        project("");
        // JsonFactory lives in jackson-core, which arrives only through the test-scoped
        // jackson-databind, so the expected promotion keeps test scope.
        write("src/test/java/com/example/OrdersTest.java", """
                package com.example;

                import com.fasterxml.jackson.core.JsonFactory;

                class OrdersTest {
                    JsonFactory json = new JsonFactory();
                }
                """);
        RecipeRun run = run();

        // The five new entries follow the two existing ones in the same order as the rows below.
        // Only jackson-core carries a scope element (test); the others have none and are reported
        // as compile. The first change is the pom, since no other file is expected to change.
        assertEquals(POM.formatted("", """
                        <dependency>
                            <groupId>io.projectreactor</groupId>
                            <artifactId>reactor-core</artifactId>
                            <version>3.7.12</version>
                        </dependency>
                        <dependency>
                            <groupId>org.reactivestreams</groupId>
                            <artifactId>reactive-streams</artifactId>
                            <version>1.0.3</version>
                        </dependency>
                        <dependency>
                            <groupId>io.r2dbc</groupId>
                            <artifactId>r2dbc-spi</artifactId>
                            <version>1.0.0.RELEASE</version>
                        </dependency>
                        <dependency>
                            <groupId>com.fasterxml.jackson.core</groupId>
                            <artifactId>jackson-core</artifactId>
                            <version>2.23.0</version>
                            <scope>test</scope>
                        </dependency>
                        <dependency>
                            <groupId>com.h2database</groupId>
                            <artifactId>h2</artifactId>
                            <version>2.4.240</version>
                        </dependency>
                """), run.getChanges().get(0).getAfter().printAll());
        // The evidence is what tied each artifact to the project: a type name found in Java source
        // or YAML, or, for h2, the JDBC URL value from application.properties. r2dbc-h2 is already
        // direct, so H2ConnectionFactory in Orders produces no row.
        assertEquals(List.of(
                "io.projectreactor:reactor-core:3.7.12 compile reactor.core.publisher.Mono src/main/java/com/example/Orders.java",
                "org.reactivestreams:reactive-streams:1.0.3 compile org.reactivestreams.Publisher src/main/java/com/example/Orders.java",
                "io.r2dbc:r2dbc-spi:1.0.0.RELEASE compile io.r2dbc.spi.ConnectionFactory src/main/resources/application.yml",
                "com.fasterxml.jackson.core:jackson-core:2.23.0 test com.fasterxml.jackson.core.JsonFactory src/test/java/com/example/OrdersTest.java",
                "com.h2database:h2:2.4.240 compile jdbc:h2:mem:orders src/main/resources/application.properties"), rows(run));
    }

    @Test
    void typeUsedOnlyAsTypeArgumentIsPromoted() throws Exception {
        project("");
        // JsonFactory appears only in the import and as a wildcard bound two generic levels deep
        // in a parameter type; the test expects that to count as a use.
        write("src/test/java/com/example/OrdersTest.java", """
                package com.example;

                import com.fasterxml.jackson.core.JsonFactory;
                import java.util.List;
                import java.util.Map;

                class OrdersTest {
                    void check(Map<String, List<? extends JsonFactory>> factories) {
                    }
                }
                """);

        // contains rather than equals, because the main project's rows are reported as well.
        assertTrue(rows(run()).contains("com.fasterxml.jackson.core:jackson-core:2.23.0 test com.fasterxml.jackson.core.JsonFactory src/test/java/com/example/OrdersTest.java"));
    }

    @Test
    void managedVersionWinsAndIgnoredDependenciesStayTransitive() throws Exception {
        // Pins reactive-streams at 1.0.4, while the first test shows that resolution yields 1.0.3.
        project("""
                    <dependencyManagement>
                        <dependencies>
                            <dependency>
                                <groupId>org.reactivestreams</groupId>
                                <artifactId>reactive-streams</artifactId>
                                <version>1.0.4</version>
                            </dependency>
                        </dependencies>
                    </dependencyManagement>
                """);
        // A pattern without a colon matches the artifactId; one with a colon group and artifact.
        RecipeRun run = run("r2dbc-s*", "com.h2database:*", "io.projectreactor:*");

        // Only reactive-streams is left. "r2dbc-s*" has no colon, so it matches r2dbc-spi by
        // artifactId; "com.h2database:*" drops h2, and "io.projectreactor:*" drops reactor-core.
        // jackson-core is absent because this test writes no test source. The row shows the
        // managed 1.0.4, not the resolved 1.0.3.
        assertEquals(List.of("org.reactivestreams:reactive-streams:1.0.4 compile org.reactivestreams.Publisher src/main/java/com/example/Orders.java"), rows(run));
        // Only a fragment is compared: the promoted reactive-streams entry carries the managed
        // version 1.0.4.
        assertTrue(run.getChanges().get(0).getAfter().printAll().contains("""
                        <artifactId>reactive-streams</artifactId>
                            <version>1.0.4</version>
                        </dependency>
                    </dependencies>
                """));

        // With nothing left to promote, the pom stays as it is.
        assertTrue(run("r2dbc-s*", "com.h2database:*", "io.projectreactor:*", "*:reactive-*").getChanges().isEmpty());
    }

    /**
     * Main code uses a type of the direct r2dbc-h2 and types of reactor-core and reactive-streams
     * that it brings; the configuration names a type of r2dbc-spi and a JDBC URL for h2.
     */
    private void project(String dependencyManagement) throws IOException {
        // The second slot is empty here; promoted entries appear only in the recipe's output.
        write("pom.xml", POM.formatted(dependencyManagement, ""));
        write("src/main/java/com/example/Orders.java", """
                package com.example;

                import io.r2dbc.h2.H2ConnectionFactory;
                import org.reactivestreams.Publisher;
                import reactor.core.publisher.Mono;

                class Orders {
                    Publisher<H2ConnectionFactory> database(H2ConnectionFactory factory) {
                        return Mono.just(factory);
                    }
                }
                """);
        // The URL value is reported verbatim as the evidence for h2.
        write("src/main/resources/application.properties", "orders.url=jdbc:h2:mem:orders\n");
        // The type name is a plain YAML string value, and it still counts as evidence for
        // r2dbc-spi.
        write("src/main/resources/application.yml", "orders:\n  factory: io.r2dbc.spi.ConnectionFactory\n");
    }

    private void write(String path, String text) throws IOException {
        // Files.writeString fails when the parent folder is missing, so the folders are created
        // first. For pom.xml the parent is dir itself, and createDirectories accepts a folder that
        // already exists.
        Files.createDirectories(dir.resolve(path).getParent());
        // With default options an existing file is truncated and overwritten.
        Files.writeString(dir.resolve(path), text);
    }

    /**
     * Each call parses the project from disk again and uses a new context, so the second run in
     * the dependencyManagement test shares no state with the first.
     */
    private RecipeRun run(String... ignored) throws IOException {
        // With no patterns the recipe gets null rather than an empty list.
        return new AddExplicitTransitiveDependencies(ignored.length == 0 ? null : List.of(ignored))
                .run(RecipeRunner.parse(dir, List.of()), new InMemoryExecutionContext());
    }

    private static List<String> rows(RecipeRun run) {
        // Flattens every table's rows in table order and casts each one to the promoted-dependency
        // Row, so a row of any other type fails the test with a ClassCastException. peek also
        // asserts that every row points at pom.xml. An example line is
        // "io.r2dbc:r2dbc-spi:1.0.0.RELEASE compile io.r2dbc.spi.ConnectionFactory
        // src/main/resources/application.yml".
        return run.getDataTables().values().stream().flatMap(List::stream).map(Row.class::cast)
                .peek(r -> assertEquals("pom.xml", r.getPomPath()))
                .map(r -> r.getGroupId() + ":" + r.getArtifactId() + ":" + r.getVersion() + " " + r.getScope() + " " +
                        r.getEvidence() + " " + r.getSourcePath())
                .collect(Collectors.toList());
    }
}
