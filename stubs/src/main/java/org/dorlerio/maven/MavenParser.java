// Stand-in for the org.dorlerio framework's Maven parser (the framework can't be had). Resolution
// hands on to Apache Maven Resolver with the Maven 3 model: the local repository first, then
// Maven Central and the repositories the pom names.
package org.dorlerio.maven;

import lombok.RequiredArgsConstructor;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.dorlerio.Tree;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.xml.XmlParser;
import org.dorlerio.xml.tree.Xml;
import org.eclipse.aether.RepositoryException;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactProperties;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.supplier.SessionBuilderSupplier;
import org.jspecify.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MavenParser {
    private static final RemoteRepository CENTRAL = new RemoteRepository.Builder("central", "default",
            "https://repo.maven.apache.org/maven2/").build();

    /**
     * Reads the pom into the XML tree and adds the result of resolving its dependencies as a
     * marker. The local repository is {@code maven.repo.local}, else {@code ~/.m2/repository}.
     */
    public Xml.Document parse(Path pomFile, Path relativeTo) {
        // In this stub, a failure to read or resolve the pom leaves parse as an exception, whereas
        // the framework's parser reports it as an error result for that pom and goes on.
        try {
            Xml.Document pom = new XmlParser().parse(relativeTo.relativize(pomFile), Files.readString(pomFile));
            return pom.withMarkers(pom.getMarkers().add(resolve(pomFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MavenResolutionResult resolve(Path pomFile) throws IOException {
        Model model;
        try (Reader in = Files.newBufferedReader(pomFile)) {
            model = new MavenXpp3Reader().read(in);
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException(pomFile + ": " + e.getMessage(), e);
        }
        Artifact project = new DefaultArtifact(
                model.getGroupId() != null ? model.getGroupId() : model.getParent().getGroupId(),
                model.getArtifactId(), "pom",
                model.getVersion() != null ? model.getVersion() : model.getParent().getVersion());
        // Resolution is delegated to Maven Resolver with a session opened and closed for each
        // call, whereas the framework's parser downloads and resolves poms itself.
        try (RepositorySystem system = new RepositorySystemSupplier().get();
             RepositorySystemSession.CloseableSession session = session(system, new ProjectPom(project, pomFile))) {
            // The descriptor is the effective model: parents, imported boms and properties applied.
            ArtifactDescriptorResult descriptor = system.readArtifactDescriptor(session,
                    new ArtifactDescriptorRequest(project, List.of(CENTRAL), null));
            Map<String, RemoteRepository> repositories = new LinkedHashMap<>();
            repositories.put(CENTRAL.getId(), CENTRAL);
            descriptor.getRepositories().forEach(r -> repositories.putIfAbsent(r.getId(), r));
            CollectRequest collect = new CollectRequest(descriptor.getDependencies(),
                    descriptor.getManagedDependencies(), new ArrayList<>(repositories.values()));
            collect.setRootArtifact(project);

            Map<String, String> managed = new LinkedHashMap<>();
            for (Dependency d : descriptor.getManagedDependencies()) {
                Artifact a = d.getArtifact();
                managed.putIfAbsent(a.getGroupId() + ":" + a.getArtifactId() + ":" +
                        a.getProperty(ArtifactProperties.TYPE, a.getExtension()) + ":" + a.getClassifier(), a.getVersion());
            }
            Map<Scope, List<ResolvedDependency>> byScope = new EnumMap<>(Scope.class);
            resolve(system, session, collect, byScope);
            return new MavenResolutionResult(Tree.randomId(), new MavenResolutionResult.Pom(
                    gav(project), managed), byScope);
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot resolve the dependencies of " + pomFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * Resolves declared {@code group:artifact:version} coordinates together, as a Gradle
     * configuration is resolved: each with the dependencies it brings in.
     */
    public static List<ResolvedDependency> resolve(List<String> coordinates) {
        List<Dependency> declared = new ArrayList<>();
        coordinates.forEach(c -> declared.add(new Dependency(new DefaultArtifact(c), "compile")));
        try (RepositorySystem system = new RepositorySystemSupplier().get();
             RepositorySystemSession.CloseableSession session = session(system, null)) {
            return resolve(system, session, new CollectRequest(declared, List.of(), List.of(CENTRAL)), new EnumMap<>(Scope.class));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot resolve " + coordinates + ": " + e.getMessage(), e);
        }
    }

    private static RepositorySystemSession.CloseableSession session(RepositorySystem system, @Nullable WorkspaceReader project) {
        Path localRepository = Path.of(System.getProperty("maven.repo.local",
                System.getProperty("user.home") + "/.m2/repository"));
        return new SessionBuilderSupplier(system).get()
                .withLocalRepositoryBaseDirectories(localRepository)
                .setSystemProperties(System.getProperties())
                .setWorkspaceReader(project)
                .build();
    }

    /**
     * Collects and resolves the request's tree; gives its direct dependencies, which with the
     * nodes below them are also listed under their scopes.
     */
    private static List<ResolvedDependency> resolve(RepositorySystem system, RepositorySystemSession session, CollectRequest collect,
                                                    Map<Scope, List<ResolvedDependency>> byScope) throws RepositoryException {
        DependencyNode root = system.collectDependencies(session, collect).getRoot();
        system.resolveDependencies(session, new DependencyRequest(root, null));
        Map<DependencyNode, ResolvedDependency> done = new IdentityHashMap<>();
        List<ResolvedDependency> direct = new ArrayList<>();
        for (DependencyNode node : root.getChildren()) {
            direct.add(resolved(node, true, done, byScope));
        }
        return direct;
    }

    /**
     * Each node once, listed under its scope after the nodes above it.
     */
    private static ResolvedDependency resolved(DependencyNode node, boolean direct,
                                               Map<DependencyNode, ResolvedDependency> done,
                                               Map<Scope, List<ResolvedDependency>> byScope) {
        ResolvedDependency known = done.get(node);
        if (known != null) {
            return known;
        }
        List<ResolvedDependency> scoped = byScope.computeIfAbsent(Scope.fromName(node.getDependency().getScope()), s -> new ArrayList<>());
        int at = scoped.size();
        List<ResolvedDependency> children = new ArrayList<>();
        for (DependencyNode child : node.getChildren()) {
            children.add(resolved(child, false, done, byScope));
        }
        Artifact a = node.getArtifact();
        ResolvedDependency dep = new ResolvedDependency(gav(a), direct,
                "jar".equals(a.getExtension()) ? a.getPath() : null, Collections.unmodifiableList(children));
        scoped.add(at, dep);
        done.put(node, dep);
        return dep;
    }

    private static ResolvedGroupArtifactVersion gav(Artifact a) {
        return new ResolvedGroupArtifactVersion(a.getGroupId(), a.getArtifactId(), a.getVersion());
    }

    /**
     * Serves the project's own pom, which is in no repository.
     */
    @RequiredArgsConstructor
    private static class ProjectPom implements WorkspaceReader {
        private final WorkspaceRepository repository = new WorkspaceRepository("project");
        private final Artifact project;
        private final Path pomFile;

        @Override
        public WorkspaceRepository getRepository() {
            return repository;
        }

        @Override
        public @Nullable File findArtifact(Artifact artifact) {
            return isProject(artifact) ? pomFile.toFile() : null;
        }

        @Override
        public List<String> findVersions(Artifact artifact) {
            return isProject(artifact) ? List.of(project.getVersion()) : List.of();
        }

        private boolean isProject(Artifact a) {
            return a.getGroupId().equals(project.getGroupId()) && a.getArtifactId().equals(project.getArtifactId()) &&
                    a.getVersion().equals(project.getVersion()) && "pom".equals(a.getExtension());
        }
    }
}
