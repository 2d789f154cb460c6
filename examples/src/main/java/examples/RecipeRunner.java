/*
 * Turns the command line into a recipe run: main splits name=value arguments into options, sets
 * the classpath option aside, builds the recipe from the rest by reflection, then parses the
 * directory and prints the run. parse works in stages over one sorted file list: Java files
 * failing a syntax check are dropped, a root pom is resolved for extra jars and per-source-set
 * dependency types, Java files are parsed together and tagged with markers, other files are parsed
 * by name, and Gradle scripts add their project marker. A file that fails is printed as skipped
 * and the run goes on.
 */
package examples;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import org.dorlerio.DataTable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.Result;
import org.dorlerio.PathUtils;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.gradle.GradleParser;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.marker.JavaProject;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.json.JsonParser;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.properties.PropertiesParser;
import org.dorlerio.xml.XmlParser;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.yaml.YamlParser;
import org.jspecify.annotations.Nullable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Does the host's part, as a build plugin would: {@code <recipe class> <directory> [name=value ...]}
 * parses the directory, runs the recipe, and prints a unified diff per changed file and the
 * data-table rows. {@code classpath=a.jar:b.jar} hands the Java parser extra jars.
 */
public class RecipeRunner {
    public static void main(String[] args) throws Exception {
        // An absolute, normalized root keeps the relativize results below free of dot segments.
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        Map<String, String> options = new HashMap<>();
        // Each argument splits at its first '=', so a=b=c gives name a and value b=c; an argument
        // with no '=' makes substring(0, -1) throw, and a repeated name keeps its last value.
        for (String arg : Arrays.asList(args).subList(2, args.length)) {
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        List<Path> classpath = new ArrayList<>();
        // Split on the platform path separator, ':' on Unix; the empty default gives one empty
        // entry, which is skipped.
        for (String jar : options.getOrDefault("classpath", "").split(java.io.File.pathSeparator)) {
            if (!jar.isEmpty()) {
                classpath.add(Path.of(jar));
            }
        }
        // Removed so recipe does not reject classpath as an unknown option.
        options.remove("classpath");
        // The recipe is built before any file is read, so a wrong class name or option fails
        // early.
        Recipe recipe = recipe(args[0], options);
        List<SourceFile> sources = parse(dir, classpath);

        RecipeRun run = recipe.run(sources, new InMemoryExecutionContext());
        for (Result result : run.getChanges()) {
            String path = result.getBefore().getSourcePath().toString();
            List<String> before = lines(result.getBefore().printAll());
            List<String> after = lines(result.getAfter().printAll());
            // Paths get a/ and b/ prefixes, and each change is shown with 3 lines of context.
            UnifiedDiffUtils.generateUnifiedDiff("a/" + path, "b/" + path, before, DiffUtils.diff(before, after), 3)
                    .forEach(System.out::println);
        }
        // Each table prints its display name, then one indented line per row using the row's
        // toString.
        for (Map.Entry<DataTable<?>, List<Object>> table : run.getDataTables().entrySet()) {
            System.out.println(table.getKey().getDisplayName() + ":");
            table.getValue().forEach(row -> System.out.println("  " + row));
        }
        // The message appears only when there are neither changes nor data tables.
        if (run.getChanges().isEmpty() && run.getDataTables().isEmpty()) {
            System.out.println("No changes.");
        }
    }

    static List<SourceFile> parse(Path dir, List<Path> classpath) throws IOException {
        List<Path> files;
        // The walk stream holds open directory handles, so try-with-resources closes it.
        try (Stream<Path> walk = Files.walk(dir)) {
            // The filter matches target anywhere in the relative path, so src/targets/A.java is
            // left out too; sorting makes the parse order repeatable.
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !dir.relativize(p).toString().contains("target"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        List<SourceFile> sources = new ArrayList<>();
        // A copy, so adding dependency jars leaves the caller's list unchanged.
        List<Path> jars = new ArrayList<>(classpath);
        List<Path> javaFiles = files.stream().filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        // The Java sources are parsed together, so one that doesn't parse alone is left out first.
        com.github.javaparser.JavaParser syntax = new com.github.javaparser.JavaParser(
                new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
        // The check uses Java 17 syntax; a file stays only when it parses without problems, and
        // otherwise its first problem or the read error is printed.
        javaFiles.removeIf(f -> {
            try {
                ParseResult<?> result = syntax.parse(Files.readString(f));
                if (result.isSuccessful()) {
                    return false;
                }
                skipped(dir.relativize(f), result.getProblems().get(0).getMessage());
            } catch (IOException e) {
                skipped(dir.relativize(f), e.getMessage());
            }
            return true;
        });
        // One project marker, named after the directory, is shared by every source built below.
        JavaProject project = new JavaProject(Tree.randomId(), dir.getFileName().toString());
        // As a build plugin would: a pom is resolved, and its jars are the Java parser's classpath
        // and, per source set, the types each dependency provides.
        Xml.Document pom = null;
        try {
            // Any RuntimeException leaves pom null, so no dependency jars are added and the
            // pom.xml branch below adds nothing.
            pom = Files.exists(dir.resolve("pom.xml")) ? new MavenParser().parse(dir.resolve("pom.xml"), dir) : null;
        } catch (RuntimeException e) {
            skipped(Path.of("pom.xml"), e.getMessage());
        }
        // Both source-set maps exist up front, so get("main") and get("test") never return null;
        // the outer Map.of is fixed but the inner HashMaps are filled in place.
        Map<String, Map<String, List<JavaType.FullyQualified>>> typesBySourceSet = Map.of("main", new HashMap<>(), "test", new HashMap<>());
        if (pom != null) {
            // orElseThrow requires the parsed pom to carry a resolution result; without one, parse
            // fails with NoSuchElementException.
            for (Map.Entry<Scope, List<ResolvedDependency>> scoped : pom.getMarkers().findFirst(MavenResolutionResult.class)
                    .orElseThrow().getDependencies().entrySet()) {
                for (ResolvedDependency dep : scoped.getValue()) {
                    // A dependency with no jar path adds neither a classpath entry nor types.
                    if (dep.getJar() != null) {
                        jars.add(dep.getJar());
                        List<JavaType.FullyQualified> types = types(dep.getJar());
                        // Types are keyed by group:artifact:version, so the same coordinates seen
                        // in two scopes overwrite one entry.
                        String gav = dep.getGroupId() + ":" + dep.getArtifactId() + ":" + dep.getVersion();
                        typesBySourceSet.get("test").put(gav, types);
                        // Test receives every scope, main all but Test and Runtime, so a Runtime
                        // dependency's types reach only test.
                        if (scoped.getKey() != Scope.Test && scoped.getKey() != Scope.Runtime) {
                            typesBySourceSet.get("main").put(gav, types);
                        }
                    }
                }
            }
        }
        // All kept Java files are parsed in one call against the classpath option plus the pom's
        // jars.
        for (J.CompilationUnit cu : JavaParser.fromJavaVersion().classpath(jars).build().parse(javaFiles, dir)) {
            // As a build plugin would: the source set follows the path.
            String sourceSet = PathUtils.separatorsToUnix(cu.getSourcePath().toString()).contains("src/test/") ? "test" : "main";
            sources.add(cu.withMarkers(cu.getMarkers().add(project)
                    .add(new JavaSourceSet(Tree.randomId(), sourceSet, typesBySourceSet.get(sourceSet)))));
        }
        // A second pass over the same list picks parsers by name; .java files match no branch
        // here, and build scripts are left to the next loop.
        for (Path file : files) {
            Path path = dir.relativize(file);
            String name = file.getFileName().toString();
            SourceFile source = null;
            // As a build plugin would: a file that can't be read is reported and left out.
            try {
                // Path.endsWith compares whole elements, so only a file named exactly package.json
                // matches, in any folder, with its sibling lock file passed along when present.
                if (path.endsWith("package.json")) {
                    Path lock = file.resolveSibling("package-lock.json");
                    source = JsonParser.parsePackageJson(path, Files.readString(file),
                            Files.exists(lock) ? Files.readString(lock) : null);
                } else if (path.toString().equals("pom.xml")) {
                    source = pom;
                } else if (name.endsWith(".jsp") || name.endsWith(".xml")) {
                    // JSP pages go through the XML parser as well.
                    source = new XmlParser().parse(path, Files.readString(file));
                } else if (name.endsWith(".yml") || name.endsWith(".yaml")) {
                    source = new YamlParser().parse(path, Files.readString(file));
                } else if (name.endsWith(".properties")) {
                    source = new PropertiesParser().parse(path, Files.readString(file));
                }
            } catch (RuntimeException | IOException e) {
                skipped(path, e.getMessage());
            }
            // A file with no matching branch, or one that failed, leaves source null and is not
            // added.
            if (source != null) {
                sources.add(source.withMarkers(source.getMarkers().add(project)));
            }
        }
        // As a build plugin would: a Gradle build script is read with its configurations resolved,
        // and the first one's project marker goes on the other sources too.
        for (Path file : files) {
            // String.matches needs the whole name to match, so only build.gradle and
            // build.gradle.kts qualify.
            if (file.getFileName().toString().matches("build\\.gradle(\\.kts)?")) {
                J.CompilationUnit script;
                try {
                    script = new GradleParser().parse(file, dir);
                } catch (RuntimeException e) {
                    skipped(dir.relativize(file), e.getMessage());
                    continue;
                }
                // orElseThrow expects every parsed script to carry a GradleProject marker.
                GradleProject gradle = script.getMarkers().findFirst(GradleProject.class).orElseThrow();
                // A source that already has a GradleProject keeps it, so a later script changes
                // nothing in sources tagged by an earlier one.
                sources.replaceAll(s -> s.getMarkers().findFirst(GradleProject.class).isPresent() ? s : s.withMarkers(s.getMarkers().add(gradle)));
                sources.add(script.withMarkers(script.getMarkers().add(project)));
            }
        }
        return sources;
    }

    private static void skipped(Path path, @Nullable String why) {
        // String.valueOf turns a null message into the text null, and only the first line is
        // printed, so a multi-line parser error becomes one line.
        System.out.println("Skipped " + path + ": " + String.valueOf(why).lines().findFirst().orElse(""));
    }

    private static List<JavaType.FullyQualified> types(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            // Entries under META-INF and any -info.class are dropped, the six-character .class
            // suffix is cut and slashes become dots, so com/x/A$B.class becomes com.x.A$B.
            return jarFile.stream().map(JarEntry::getName)
                    .filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/") && !n.endsWith("-info.class"))
                    .map(n -> JavaType.ShallowClass.build(n.substring(0, n.length() - 6).replace('/', '.')))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Options go to the recipe's all-arguments constructor, whose parameters follow the order of
     * its instance fields without an initializer.
     */
    static Recipe recipe(String className, Map<String, String> options) throws Exception {
        // Class.forName uses this class's loader, so the recipe must be on the runner's own
        // classpath.
        Class<?> type = Class.forName(className);
        List<Field> fields = new ArrayList<>();
        // Only non-static fields annotated with Option count; their number picks the constructor
        // and their order, as getDeclaredFields returns it, gives the argument order.
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(org.dorlerio.Option.class)) {
                fields.add(f);
            }
        }
        // The first public constructor with that many parameters is used; its parameter types are
        // not compared, so a mismatch surfaces only when newInstance is called.
        for (Constructor<?> ctor : type.getConstructors()) {
            if (ctor.getParameterCount() == fields.size()) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    // remove consumes each matched option, so whatever is left afterwards names no
                    // field.
                    values[i] = convert(options.remove(fields.get(i).getName()), fields.get(i).getType());
                }
                // Unknown options are reported only once a constructor of the right size is found;
                // otherwise the error after the loop is thrown.
                if (!options.isEmpty()) {
                    throw new IllegalArgumentException("Unknown options " + options.keySet());
                }
                return (Recipe) ctor.newInstance(values);
            }
        }
        throw new IllegalArgumentException("No constructor for the options of " + className);
    }

    private static Object convert(String value, Class<?> type) {
        if (value == null) {
            // A missing option gets the default a Java field would have: false for boolean, 0 for
            // other primitives, null otherwise.
            return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        }
        if (type == Integer.class || type == int.class) {
            // Integer.valueOf throws NumberFormatException for text such as 1.5.
            return Integer.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Boolean.valueOf gives true only for true in any case; other text, such as yes, gives
            // false.
            return Boolean.valueOf(value);
        }
        if (type == List.class) {
            // Splitting does not trim and gives a fixed-size list: a, b yields a and a value with
            // a leading space.
            return Arrays.asList(value.split(","));
        }
        // Every other field type receives the raw string.
        return value;
    }

    private static List<String> lines(String text) {
        // A limit of -1 keeps trailing empty strings, so a\n gives a and an empty last line,
        // letting the diff see the final newline.
        return Arrays.asList(text.split("\n", -1));
    }
}
