/*
 * Reports npm dependencies that the lookup matches as end-of-life, for JSON documents whose source
 * path ends with package.json and that carry a NodeResolutionResult marker; other documents are
 * returned unchanged. For each such document, visitDocument first writes report rows for the
 * resolved dependency graph and then lets the member traversal mark declared dependencies and
 * write direct rows. The resolution field is shared between the two phases, so visitMember only
 * acts after visitDocument has set it for the current document.
 */
package org.dorlerio.node.dependencies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.javascript.marker.NodeResolutionResult;
import org.dorlerio.json.JsonIsoVisitor;
import org.dorlerio.json.tree.Json;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.node.dependencies.table.EndOfLifeDependencyReport;
import org.dorlerio.node.dependencies.trait.NpmDependency;

/**
 * Reports direct and transitive EOL npm dependencies. Direct dependencies are discovered from
 * {@code package.json} document members; transitive ones are walked depth-first through the
 * {@link NodeResolutionResult} resolved dependency graph, recording the path to each one.
 */
class NpmEolVisitor extends JsonIsoVisitor<ExecutionContext> {
    private final FindEndOfLifeDependencies.Accumulator acc;
    private final EndOfLifeDependencyReport report;

    /**
     * Set per document by visitDocument; while null, visitMember returns every member unchanged.
     */
    private @Nullable NodeResolutionResult resolution;
    /**
     * name@version keys of direct rows already written for the current document, so a package
     * declared twice with the same version yields one row but marks both members.
     */
    private final Set<String> reportedDirect = new HashSet<>();

    NpmEolVisitor(FindEndOfLifeDependencies.Accumulator acc, EndOfLifeDependencyReport report) {
        this.acc = acc;
        this.report = report;
    }

    @Override
    public Json.Document visitDocument(Json.Document document, ExecutionContext ctx) {
        resolution = document.getSourcePath().endsWith("package.json")
                ? document.getMarkers().findFirst(NodeResolutionResult.class).orElse(null)
                : null;
        if (resolution == null) {
            return document;
        }
        // Cleared per document so duplicate suppression never spans two package.json files.
        reportedDirect.clear();
        // Runs before the member traversal, so a document's transitive rows are written ahead of
        // its direct rows.
        reportTransitives(resolution, ctx);
        return super.visitDocument(document, ctx);
    }

    @Override
    public Json.Member visitMember(Json.Member member, ExecutionContext ctx) {
        Json.Member m = super.visitMember(member, ctx);
        if (resolution == null) {
            return m;
        }
        // Members the matcher does not recognise as dependency entries, or that have no match,
        // come back unchanged.
        return new NpmDependency.Matcher().get(getCursor())
                .map(dep -> {
                    FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, dep.getName(), dep.getVersion());
                    if (match == null) {
                        return m;
                    }
                    // A repeated key skips the row, yet the member is still marked below.
                    if (reportedDirect.add(dep.getName() + "@" + dep.getVersion())) {
                        FindEndOfLifeDependencies.insertRow(report, ctx, acc, dep.getName(), dep.getVersion(), match, true, "");
                    }
                    return SearchResult.found(m, FindEndOfLifeDependencies.markerMessage(match, acc));
                })
                .orElse(m);
    }

    private void reportTransitives(NodeResolutionResult npm, ExecutionContext ctx) {
        // Collects every kind of direct dependency from the resolution as starting points for the
        // graph walk.
        List<NodeResolutionResult.Dependency> direct = new ArrayList<>();
        direct.addAll(npm.getDependencies());
        direct.addAll(npm.getDevDependencies());
        direct.addAll(npm.getPeerDependencies());
        direct.addAll(npm.getOptionalDependencies());
        direct.addAll(npm.getBundledDependencies());

        // Seeded with all resolved direct dependencies so the walk neither reports them as
        // transitive nor descends into them a second time; if a depends on b and b is also direct,
        // b is skipped there.
        Set<String> seen = new HashSet<>();
        for (NodeResolutionResult.Dependency d : direct) {
            NodeResolutionResult.ResolvedDependency r = resolve(d, npm);
            if (r != null) {
                seen.add(r.getName() + "@" + r.getVersion());
            }
        }

        // Starts a walk from each child of each direct dependency, using the direct dependency's
        // key as the path, so the direct package itself only gets its row from visitMember.
        for (NodeResolutionResult.Dependency d : direct) {
            NodeResolutionResult.ResolvedDependency r = resolve(d, npm);
            if (r == null) {
                continue;
            }
            String key = r.getName() + "@" + r.getVersion();
            for (NodeResolutionResult.Dependency child : childrenOf(r)) {
                NodeResolutionResult.ResolvedDependency cr = resolve(child, npm);
                if (cr != null) {
                    walkTransitive(cr, key, seen, npm, ctx);
                }
            }
        }
        // Resolved packages the walk never reached, such as nested lockfile versions, are reported
        // with an empty path.
        for (NodeResolutionResult.ResolvedDependency r : npm.getResolvedDependencies()) {
            if (seen.contains(r.getName() + "@" + r.getVersion())) {
                continue;
            }
            FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, r.getName(), r.getVersion());
            if (match != null) {
                FindEndOfLifeDependencies.insertRow(report, ctx, acc, r.getName(), r.getVersion(), match, false, "");
            }
        }
    }

    private void walkTransitive(NodeResolutionResult.ResolvedDependency rd, String parentPath,
                                Set<String> seen, NodeResolutionResult npm, ExecutionContext ctx) {
        String key = rd.getName() + "@" + rd.getVersion();
        // Stops on cycles and repeats; the first depth-first path to a package is the only one
        // recorded.
        if (!seen.add(key)) {
            return;
        }
        FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, rd.getName(), rd.getVersion());
        if (match != null) {
            FindEndOfLifeDependencies.insertRow(report, ctx, acc, rd.getName(), rd.getVersion(), match, false, parentPath);
        }
        String childPath = parentPath + " -> " + key;
        for (NodeResolutionResult.Dependency child : childrenOf(rd)) {
            NodeResolutionResult.ResolvedDependency cr = resolve(child, npm);
            if (cr != null) {
                walkTransitive(cr, childPath, seen, npm, ctx);
            }
        }
    }

    private static NodeResolutionResult.@Nullable ResolvedDependency resolve(
            NodeResolutionResult.Dependency d, NodeResolutionResult npm) {
        // Prefers the dependency's own resolved entry, otherwise looks up by name alone; a null
        // result makes every caller skip that dependency.
        return d.getResolved() != null ? d.getResolved() : npm.getResolvedDependency(d.getName());
    }

    private static List<NodeResolutionResult.Dependency> childrenOf(NodeResolutionResult.ResolvedDependency r) {
        List<NodeResolutionResult.Dependency> children = new ArrayList<>();
        // Null lists count as empty; bundled dependencies are followed only from the document
        // root, not from resolved packages.
        if (r.getDependencies() != null) {
            children.addAll(r.getDependencies());
        }
        if (r.getPeerDependencies() != null) {
            children.addAll(r.getPeerDependencies());
        }
        if (r.getOptionalDependencies() != null) {
            children.addAll(r.getOptionalDependencies());
        }
        return children;
    }
}
