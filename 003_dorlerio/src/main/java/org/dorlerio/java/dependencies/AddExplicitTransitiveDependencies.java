/*
 * Finds types and JDBC driver references that come from transitively resolved Maven dependencies
 * and adds those dependencies to each project's pom as direct ones. In the scanning pass,
 * getScanner sends each source file that has a JavaProject marker to an Accumulator method chosen
 * by file kind. Any file with a MavenResolutionResult marker also has its direct and transitive
 * dependency coordinates recorded. In the edit pass, getVisitor changes only files that carry both
 * markers. For those it promotes used GAVs first and then driver libraries found in configuration,
 * skipping any GA that is already direct, already handled or ignored. It writes a data-table row
 * for each promotion that has recorded evidence.
 */
package org.dorlerio.java.dependencies;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Incubating;
import org.dorlerio.Option;
import org.dorlerio.PathUtils;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.dependencies.table.PromotedTransitiveDependencies;
import org.dorlerio.java.internal.TypesInUse;
import org.dorlerio.java.marker.JavaProject;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaSourceFile;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.maven.AddDependencyVisitor;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.properties.PropertiesIsoVisitor;
import org.dorlerio.properties.tree.Properties;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.yaml.YamlIsoVisitor;
import org.dorlerio.yaml.tree.Yaml;

@Getter
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
@Value
@Incubating(since = "2.17.0")
public class AddExplicitTransitiveDependencies extends ScanningRecipe<AddExplicitTransitiveDependencies.Accumulator> {

    /**
     * Data table that receives one row per promoted dependency. It is handed to the Accumulator's
     * evidence methods, which insert the rows.
     */
    transient PromotedTransitiveDependencies promotedDependencies = new PromotedTransitiveDependencies(this);

    String displayName = "Add explicit transitive dependencies";

    String description = "Detects when Java source code or configuration files reference types " +
            "from transitive Maven dependencies and promotes those transitive dependencies to " +
            "explicit direct dependencies in the pom.xml. This ensures the build is resilient " +
            "against changes in transitive dependency trees of upstream libraries.";

    /**
     * Patterns are read by isIgnored. A null or empty list turns filtering off.
     */
    @Option(displayName = "Ignored dependencies",
            description = "A list of `groupId:artifactId` glob patterns for dependencies that should not be promoted, " +
                          "even if they appear to be used transitively. For example, `com.google.*:*` would ignore " +
                          "all Google dependencies, and `*:lombok` would ignore Lombok regardless of group ID.",
            example = "org.projectlombok:lombok,com.google.*:*",
            required = false)
    @Nullable
    List<String> ignoredDependencies;

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Fresh, empty per-run state. The same instance is filled by the scanner and read by the
        // visitor.
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Trees that are not source files carry none of the markers read below, so they
                // pass through unchanged.
                if (!(tree instanceof SourceFile)) {
                    return tree;
                }
                Optional<JavaProject> maybeJp = tree.getMarkers().findFirst(JavaProject.class);
                // Every accumulator map is keyed by JavaProject, so a file without that marker
                // cannot be attributed to a project and is not recorded.
                if (!maybeJp.isPresent()) {
                    return tree;
                }
                JavaProject jp = maybeJp.get();
                // A file matches at most one branch. Other file kinds are skipped here but can
                // still reach the dependency recording below.
                if (tree instanceof JavaSourceFile) {
                    acc.recordTypesInUse(jp, (JavaSourceFile) tree);
                } else if (tree instanceof Yaml.Documents) {
                    acc.recordYamlLibraryReferences(jp, (Yaml.Documents) tree, ctx);
                } else if (tree instanceof Properties) {
                    acc.recordPropertiesLibraryReferences(jp, (Properties) tree, ctx);
                } else if (tree instanceof Xml.Document) {
                    acc.recordXmlLibraryReferences(jp, (Xml.Document) tree, ctx);
                }
                // This runs for any file kind carrying resolution data, independently of the
                // branches above, so the project's direct and transitive GAs are known before the
                // edit pass.
                tree.getMarkers().findFirst(MavenResolutionResult.class)
                        .ifPresent(mrr -> acc.recordDependencyInfo(jp, mrr));
                return tree;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                // Only files carrying both a project marker and resolution data can receive
                // dependencies. All other trees are returned as they are.
                JavaProject jp = tree.getMarkers().findFirst(JavaProject.class).orElse(null);
                if (jp == null) {
                    return tree;
                }
                MavenResolutionResult mrr = tree.getMarkers().findFirst(MavenResolutionResult.class).orElse(null);
                if (mrr == null) {
                    return tree;
                }

                // Normalised to forward slashes so data-table rows look the same on every OS.
                String pomPath = PathUtils.separatorsToUnix(((SourceFile) tree).getSourcePath().toString());
                Set<String> directGAs = acc.projectToDirectGAs.getOrDefault(jp, Collections.emptySet());

                Map<String, Set<String>> sourceSetToUsedGavs = acc.projectSourceSetToUsedGavs.getOrDefault(jp, Collections.emptyMap());
                // Only the "main" and "test" source sets are read. GAVs recorded under any other
                // source-set name are never promoted.
                Set<String> mainGavs = sourceSetToUsedGavs.getOrDefault("main", Collections.emptySet());
                Set<String> testGavs = sourceSetToUsedGavs.getOrDefault("test", Collections.emptySet());

                Set<GroupArtifact> libraryRefs = acc.propertiesToLibrary.getOrDefault(jp, Collections.emptySet());

                // Collect all used GAVs from both source sets
                Set<String> allUsedGavs = new HashSet<>();
                allUsedGavs.addAll(mainGavs);
                allUsedGavs.addAll(testGavs);

                // Holds the GAs already handled for this tree, so each GA gets at most one
                // AddDependencyVisitor run. For example, if both "g:a:1" and "g:a:2" are used,
                // only whichever the HashSet yields first is added. The same set also stops the
                // library loop below from adding a GA again.
                Set<String> processedGAs = new HashSet<>();
                for (String gavString : allUsedGavs) {
                    // Entries are expected as "group:artifact:version". Entries with fewer than
                    // three parts are skipped, and any parts after the third are not used.
                    String[] parts = gavString.split(":");
                    if (parts.length < 3) {
                        continue;
                    }
                    String groupId = parts[0];
                    String artifactId = parts[1];
                    String version = parts[2];
                    String ga = groupId + ":" + artifactId;

                    if (directGAs.contains(ga) || processedGAs.contains(ga)) {
                        continue;
                    }
                    // The GA is marked before the ignore check, so an ignored GA is also passed
                    // over by the library loop.
                    processedGAs.add(ga);

                    if (isIgnored(groupId, artifactId)) {
                        continue;
                    }

                    GroupArtifactVersion gav = new GroupArtifactVersion(groupId, artifactId, version);

                    // A null scope leaves the choice to AddDependencyVisitor. "test" is used only
                    // when this exact GAV string was never seen in main. For example, "g:a:1" used
                    // only from test code is added with the test scope.
                    String scope = null;
                    if (!mainGavs.contains(gavString)) {
                        scope = "test";
                    }

                    // A version from the pom's dependency management takes precedence over the
                    // version taken from the type-to-GAV mapping.
                    String managedVersion = mrr.getPom().getManagedVersion(groupId, artifactId, null, null);
                    String versionToUse = managedVersion != null ? managedVersion : version;

                    // The result is fed back into tree, so each later addition applies on top of
                    // the earlier ones.
                    tree = new AddDependencyVisitor(groupId, artifactId, versionToUse,
                            null, scope, null, null, null, null, null)
                            .visitNonNull(tree, ctx);

                    // Evidence is looked up by "group:artifact:version" rebuilt from gav. The row
                    // reports this GAV's version, not versionToUse.
                    acc.recordPromotionEvidence(jp, gav, scope, pomPath, promotedDependencies, ctx);
                }

                // Second pass covers driver libraries inferred from configuration values, which
                // have no version of their own.
                for (GroupArtifact library : libraryRefs) {
                    String ga = library.getGroupId() + ":" + library.getArtifactId();

                    if (directGAs.contains(ga) || processedGAs.contains(ga)) {
                        continue;
                    }
                    processedGAs.add(ga);

                    // Only libraries that are present as transitive dependencies get promoted
                    Map<String, ResolvedGroupArtifactVersion> transitiveInfo = acc.projectToTransitiveInfo.getOrDefault(jp, Collections.emptyMap());
                    // A library is promoted only when the project already resolves it
                    // transitively. The version comes from the first transitive match recorded for
                    // that GA.
                    ResolvedGroupArtifactVersion gav = transitiveInfo.get(ga);
                    if (gav == null) {
                        continue;
                    }

                    // The ignore check uses the resolved coordinates, which share their GA with
                    // the library, so the patterns apply the same way as in the first loop.
                    if (isIgnored(gav.getGroupId(), gav.getArtifactId())) {
                        continue;
                    }

                    // Library references from configuration files are added without an explicit scope
                    String managedVersion = mrr.getPom().getManagedVersion(library.getGroupId(), library.getArtifactId(), null, null);
                    String versionToUse = managedVersion != null ? managedVersion : gav.getVersion();

                    // No scope is passed, so these additions get AddDependencyVisitor's default.
                    tree = new AddDependencyVisitor(library.getGroupId(), library.getArtifactId(), versionToUse,
                            null, null, null, null, null, null, null)
                            .visitNonNull(tree, ctx);

                    // Unlike the first loop, the row records versionToUse, so a managed version
                    // shows up in the table.
                    acc.recordLibraryPromotionEvidence(jp, library, versionToUse, pomPath, promotedDependencies, ctx);
                }

                return tree;
            }
        };
    }

    /**
     * A pattern with a colon is split at its first colon into a group glob and an artifact glob,
     * and both must match. For example, "com.google.*:*" becomes "com.google.*" for the group and
     * "*" for the artifact. A pattern without a colon, such as "lombok", is tested against the
     * artifactId alone. A null groupId is matched as the empty string.
     */
    private boolean isIgnored(@Nullable String groupId, String artifactId) {
        if (ignoredDependencies == null || ignoredDependencies.isEmpty()) {
            return false;
        }
        String g = groupId == null ? "" : groupId;
        for (String pattern : ignoredDependencies) {
            int colonIndex = pattern.indexOf(':');
            if (colonIndex == -1) {
                if (StringUtils.matchesGlob(artifactId, pattern)) {
                    return true;
                }
            } else if (StringUtils.matchesGlob(g, pattern.substring(0, colonIndex)) &&
                       StringUtils.matchesGlob(artifactId, pattern.substring(colonIndex + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-project facts collected during scanning and read during editing. All of them are held in
     * plain HashMaps keyed by JavaProject, except typeFqnToGav.
     */
    public static class Accumulator {
        /**
         * Per project, the GAVs whose types are used in each source set.
         */
        private final Map<JavaProject, Map<String, Set<String>>> projectSourceSetToUsedGavs = new HashMap<>();

        /**
         * Maps a fully qualified type name to the "group:artifact:version" string of the artifact
         * that provides it. It is shared across all projects and source sets, and a later put for
         * the same name replaces the earlier one.
         */
        private final Map<String, String> typeFqnToGav = new HashMap<>();

        /**
         * Direct GAs are "group:artifact" strings used only as an exclusion set. The transitive
         * map keeps, for each GA, the first resolved GAV seen.
         */
        private final Map<JavaProject, Set<String>> projectToDirectGAs = new HashMap<>();
        private final Map<JavaProject, Map<String, ResolvedGroupArtifactVersion>> projectToTransitiveInfo = new HashMap<>();

        /**
         * Library GAs inferred from YAML, properties and XML values, not only from properties
         * files.
         */
        private final Map<JavaProject, Set<GroupArtifact>> propertiesToLibrary = new HashMap<>();

        /**
         * For each GAV string or library GA, the first reference seen. Later sightings are dropped
         * by putIfAbsent, so each promotion reports a single example.
         */
        private final Map<JavaProject, Map<String, Evidence>> projectToGavEvidence = new HashMap<>();
        private final Map<JavaProject, Map<GroupArtifact, Evidence>> projectToLibraryEvidence = new HashMap<>();

        @Value
        static class Evidence {
            String typeFqnOrReference;
            String sourcePath;
        }

        /**
         * Extends the type-to-GAV mapping from the unit's source set, then records the GAV of
         * every used type that has a mapping, under the source set's name.
         */
        public void recordTypesInUse(JavaProject jp, JavaSourceFile cu) {
            TypesInUse types = cu.getTypesInUse();

            JavaSourceSet javaSourceSet = cu.getMarkers().findFirst(JavaSourceSet.class).orElse(null);
            // A unit without a source-set marker contributes nothing, not even its type mapping.
            if (javaSourceSet == null) {
                return;
            }

            String sourceSetName = javaSourceSet.getName();

            String sourcePath = PathUtils.separatorsToUnix(cu.getSourcePath().toString());
            // Each unit re-merges its whole source set's mapping. Repeated entries overwrite with
            // the same value, so the result does not depend on how many units a set has.
            for (Map.Entry<String, List<JavaType.FullyQualified>> gavToTypes : javaSourceSet.getGavToTypes().entrySet()) {
                for (JavaType.FullyQualified type : gavToTypes.getValue()) {
                    typeFqnToGav.put(type.getFullyQualifiedName(), gavToTypes.getKey());
                }
            }

            // Used names come from three places: referenced fully qualified types, the declaring
            // types of called methods, and the owners of used variables when those owners are
            // fully qualified types. The set removes duplicates.
            Set<String> typesInUse = new HashSet<>();
            types.getTypesInUse().stream()
                    .filter(JavaType.FullyQualified.class::isInstance)
                    .map(JavaType.FullyQualified.class::cast)
                    .map(JavaType.FullyQualified::getFullyQualifiedName)
                    .forEach(typesInUse::add);
            types.getUsedMethods().stream()
                    .map(JavaType.Method::getDeclaringType)
                    .map(JavaType.FullyQualified::getFullyQualifiedName)
                    .forEach(typesInUse::add);
            types.getVariables().stream()
                    .map(JavaType.Variable::getOwner)
                    .filter(JavaType.FullyQualified.class::isInstance)
                    .map(JavaType.FullyQualified.class::cast)
                    .map(JavaType.FullyQualified::getFullyQualifiedName)
                    .forEach(typesInUse::add);

            Map<String, Evidence> gavEvidence = projectToGavEvidence.computeIfAbsent(jp, k -> new HashMap<>());

            // Names with no mapping, such as types that no mapped artifact provides, are skipped.
            for (String fqn : typesInUse) {
                String gavString = typeFqnToGav.get(fqn);
                if (gavString != null) {
                    projectSourceSetToUsedGavs
                            .computeIfAbsent(jp, k -> new HashMap<>())
                            .computeIfAbsent(sourceSetName, k -> new HashSet<>())
                            .add(gavString);
                    gavEvidence.putIfAbsent(gavString, new Evidence(fqn, sourcePath));
                }
            }
        }

        /**
         * Reads every scope's resolved dependencies. A GA that is direct in one scope and
         * transitive in another lands in both maps, and since the visitor checks the direct set
         * first, it is never promoted.
         */
        public void recordDependencyInfo(JavaProject jp, MavenResolutionResult mrr) {
            Set<String> directGAs = projectToDirectGAs.computeIfAbsent(jp, k -> new HashSet<>());
            Map<String, ResolvedGroupArtifactVersion> transitiveInfo = projectToTransitiveInfo.computeIfAbsent(jp, k -> new HashMap<>());

            for (Map.Entry<Scope, List<ResolvedDependency>> entry : mrr.getDependencies().entrySet()) {
                for (ResolvedDependency dep : entry.getValue()) {
                    String ga = dep.getGav().getGroupId() + ":" + dep.getGav().getArtifactId();
                    if (dep.isDirect()) {
                        directGAs.add(ga);
                    } else {
                        transitiveInfo.putIfAbsent(ga, dep.getGav());
                    }
                }
            }
        }

        /**
         * Treats a configuration value as a possible class name. A hit is filed under "main", so
         * it is promoted without a test scope. It is found only if a Java unit scanned earlier has
         * already put the name into typeFqnToGav.
         */
        public void maybeRecordTypeInUse(JavaProject jp, String maybeFullyQualifiedName, String sourcePath) {
            if (!possibleJavaFqn(maybeFullyQualifiedName)) {
                return;
            }
            String gavString = typeFqnToGav.get(maybeFullyQualifiedName);
            if (gavString != null) {
                projectSourceSetToUsedGavs
                        .computeIfAbsent(jp, k -> new HashMap<>())
                        .computeIfAbsent("main", k -> new HashSet<>())
                        .add(gavString);
                projectToGavEvidence.computeIfAbsent(jp, k -> new HashMap<>())
                        .putIfAbsent(gavString, new Evidence(maybeFullyQualifiedName, sourcePath));
            }
        }

        /**
         * Every YAML scalar is checked against the driver patterns and also as a possible type
         * name.
         */
        public void recordYamlLibraryReferences(JavaProject jp, Yaml.Documents tree, ExecutionContext ctx) {
            Set<GroupArtifact> groupArtifacts = propertiesToLibrary.computeIfAbsent(jp, __ -> new HashSet<>());
            String sourcePath = tree.getSourcePath().toString();
            Map<GroupArtifact, Evidence> libraryEvidence = projectToLibraryEvidence.computeIfAbsent(jp, __ -> new HashMap<>());
            new YamlIsoVisitor<ExecutionContext>() {
                @Override
                public Yaml.Scalar visitScalar(Yaml.Scalar scalar, ExecutionContext ctx) {
                    String value = scalar.getValue();
                    // Every matching reference contributes its GAs, so a single value can bring in
                    // more than one library.
                    Arrays.stream(LibraryReference.values())
                            .filter(reference -> reference.getApplies().test(value))
                            .forEach(reference -> {
                                for (GroupArtifact lib : reference.getDependencies()) {
                                    groupArtifacts.add(lib);
                                    libraryEvidence.putIfAbsent(lib, new Evidence(value, sourcePath));
                                }
                            });
                    maybeRecordTypeInUse(jp, value, sourcePath);
                    return scalar;
                }
            }.visit(tree, ctx);
        }

        /**
         * The same two checks as for YAML, applied to each property value's text.
         */
        public void recordPropertiesLibraryReferences(JavaProject jp, Properties tree, ExecutionContext ctx) {
            Set<GroupArtifact> groupArtifacts = propertiesToLibrary.computeIfAbsent(jp, __ -> new HashSet<>());
            String sourcePath = ((SourceFile) tree).getSourcePath().toString();
            Map<GroupArtifact, Evidence> libraryEvidence = projectToLibraryEvidence.computeIfAbsent(jp, __ -> new HashMap<>());
            new PropertiesIsoVisitor<ExecutionContext>() {
                @Override
                public Properties.Value visitValue(Properties.Value value, ExecutionContext ctx) {
                    String text = value.getText();
                    Arrays.stream(LibraryReference.values())
                            .filter(reference -> reference.getApplies().test(text))
                            .forEach(reference -> {
                                for (GroupArtifact lib : reference.getDependencies()) {
                                    groupArtifacts.add(lib);
                                    libraryEvidence.putIfAbsent(lib, new Evidence(text, sourcePath));
                                }
                            });
                    maybeRecordTypeInUse(jp, text, sourcePath);
                    return value;
                }
            }.visit(tree, ctx);
        }

        /**
         * For XML, both attribute values and element character data are checked.
         */
        public void recordXmlLibraryReferences(JavaProject jp, Xml.Document tree, ExecutionContext ctx) {
            Set<GroupArtifact> groupArtifacts = propertiesToLibrary.computeIfAbsent(jp, __ -> new HashSet<>());
            String sourcePath = PathUtils.separatorsToUnix(tree.getSourcePath().toString());
            Map<GroupArtifact, Evidence> libraryEvidence = projectToLibraryEvidence.computeIfAbsent(jp, __ -> new HashMap<>());
            new XmlIsoVisitor<ExecutionContext>() {
                @Override
                public Xml.Attribute visitAttribute(Xml.Attribute attribute, ExecutionContext ctx) {
                    checkValue(attribute.getValueAsString());
                    // Calling super keeps the default traversal going, so the rest of the document
                    // is still visited.
                    return super.visitAttribute(attribute, ctx);
                }

                @Override
                public Xml.CharData visitCharData(Xml.CharData charData, ExecutionContext ctx) {
                    checkValue(charData.getText());
                    return super.visitCharData(charData, ctx);
                }

                // Shared by both XML hooks: the driver-pattern match plus the type-name lookup, as
                // in the YAML and properties versions.
                private void checkValue(String text) {
                    Arrays.stream(LibraryReference.values())
                            .filter(reference -> reference.getApplies().test(text))
                            .forEach(reference -> {
                                for (GroupArtifact lib : reference.getDependencies()) {
                                    groupArtifacts.add(lib);
                                    libraryEvidence.putIfAbsent(lib, new Evidence(text, sourcePath));
                                }
                            });
                    maybeRecordTypeInUse(jp, text, sourcePath);
                }
            }.visit(tree, ctx);
        }

        /**
         * A row is written only when evidence was recorded for this exact GAV string. A null scope
         * is reported as "compile", and a null group or version as "".
         */
        public void recordPromotionEvidence(JavaProject jp, GroupArtifactVersion gav, @Nullable String scope, String pomPath, PromotedTransitiveDependencies dataTable, ExecutionContext ctx) {
            String gavString = gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion();
            Evidence evidence = projectToGavEvidence
                    .getOrDefault(jp, Collections.emptyMap())
                    .get(gavString);
            if (evidence != null) {
                dataTable.insertRow(ctx, PromotedTransitiveDependencies.Row.builder()
                        .groupId(gav.getGroupId() != null ? gav.getGroupId() : "")
                        .artifactId(gav.getArtifactId())
                        .version(gav.getVersion() != null ? gav.getVersion() : "")
                        .scope(scope != null ? scope : "compile")
                        .pomPath(pomPath)
                        .evidence(evidence.getTypeFqnOrReference())
                        .sourcePath(evidence.getSourcePath())
                        .build());
            }
        }

        /**
         * Rows are written only for libraries that have evidence from configuration files. The
         * scope is always reported as "compile".
         */
        public void recordLibraryPromotionEvidence(JavaProject jp, GroupArtifact library, String version, String pomPath, PromotedTransitiveDependencies dataTable, ExecutionContext ctx) {
            Evidence evidence = projectToLibraryEvidence
                    .getOrDefault(jp, Collections.emptyMap())
                    .get(library);
            if (evidence != null) {
                dataTable.insertRow(ctx, PromotedTransitiveDependencies.Row.builder()
                        .groupId(library.getGroupId())
                        .artifactId(library.getArtifactId())
                        .version(version)
                        .scope("compile")
                        .pomPath(pomPath)
                        .evidence(evidence.getTypeFqnOrReference())
                        .sourcePath(evidence.getSourcePath())
                        .build());
            }
        }

        /**
         * Accepts dotted names whose segments are all identifiers. "com.example.Foo" passes. "Foo"
         * has one segment and fails. "jdbc:h2:mem" has no dot and fails. "1.2.3" fails on "1".
         * "a..b" fails on its empty middle segment. "a.b." passes, because split drops the
         * trailing empty string.
         */
        private static boolean possibleJavaFqn(@Nullable String value) {
            if (StringUtils.isNullOrEmpty(value)) {
                return false;
            }
            String[] segments = value.split("\\.");
            if (segments.length <= 1) {
                return false;
            }
            for (String s : segments) {
                if (!isValidJavaIdentifier(s)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Checks only the character classes, so keywords such as "class" are accepted as
         * identifiers.
         */
        private static boolean isValidJavaIdentifier(String s) {
            if (s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
                return false;
            }
            for (char c : s.toCharArray()) {
                if (!Character.isJavaIdentifierPart(c)) {
                    return false;
                }
            }
            return true;
        }

        @RequiredArgsConstructor
        @Getter
        private enum LibraryReference {
            /**
             * Each constant pairs a substring test for a JDBC URL prefix with the driver artifact
             * to promote. The test matches anywhere in the value, so "url=jdbc:h2:mem:test"
             * matches H2.
             */
            H2(string -> string.contains("jdbc:h2"), Collections.singletonList(new GroupArtifact("com.h2database", "h2"))),
            POSTGRESQL(string -> string.contains("jdbc:postgresql"), Collections.singletonList(new GroupArtifact("org.postgresql", "postgresql"))),
            MYSQL(string -> string.contains("jdbc:mysql"), Collections.singletonList(new GroupArtifact("com.mysql", "mysql-connector-j"))),
            MARIADB(string -> string.contains("jdbc:mariadb"), Collections.singletonList(new GroupArtifact("org.mariadb.jdbc", "mariadb-java-client"))),
            ORACLE(string -> string.contains("jdbc:oracle"), Collections.singletonList(new GroupArtifact("com.oracle.database.jdbc", "ojdbc11"))),
            SQL_SERVER(string -> string.contains("jdbc:sqlserver"), Collections.singletonList(new GroupArtifact("com.microsoft.sqlserver", "mssql-jdbc")));

            /**
             * Tested against each configuration value.
             */
            private final Predicate<String> applies;
            /**
             * GAs added to the library set on a match. They are promoted only if the project also
             * resolves them transitively.
             */
            private final List<GroupArtifact> dependencies;
        }
    }
}
