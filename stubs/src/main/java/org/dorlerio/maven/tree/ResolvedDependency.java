// Stand-in for the org.dorlerio framework's resolved Maven dependency (the framework can't be had).
package org.dorlerio.maven.tree;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;

/**
 * A node of a pom's dependency tree after Maven's conflict resolution.
 */
@Value
public class ResolvedDependency {
    ResolvedGroupArtifactVersion gav;

    /**
     * Declared in the pom itself rather than brought in by another dependency.
     */
    boolean direct;

    /**
     * The resolved jar; null for an artifact of another kind, such as a pom.
     */
    @Nullable Path jar;

    /**
     * The dependencies this one brings in, as they stand in the resolved tree.
     */
    List<ResolvedDependency> dependencies;

    public String getGroupId() {
        return gav.getGroupId();
    }

    public String getArtifactId() {
        return gav.getArtifactId();
    }

    public String getVersion() {
        return gav.getVersion();
    }
}
