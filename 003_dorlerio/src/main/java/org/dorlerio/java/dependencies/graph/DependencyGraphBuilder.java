package org.dorlerio.java.dependencies.graph;

import java.util.List;
import java.util.Map;

import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Implementations pick the node type T, so each graph can carry its own node shape.
 */
public interface DependencyGraphBuilder<T extends DependencyGraph.DependencyNode> {
    // Records, per resolved dependency, the paths through which it is reached in the given scope.
    void collectDependencyPaths(
            List<ResolvedDependency> dependencies,
            Map<ResolvedGroupArtifactVersion, List<DependencyGraph.DependencyPath>> dependenciesAndTransitives,
            String scope);

    /**
     * Makes one node of type T for a resolved dependency in the given scope.
     */
    T createNode(ResolvedDependency dependency, String scope);
}
