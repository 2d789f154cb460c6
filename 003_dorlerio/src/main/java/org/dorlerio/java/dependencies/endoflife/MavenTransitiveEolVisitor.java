package org.dorlerio.java.dependencies.endoflife;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.java.dependencies.endoflife.table.EndOfLifeDependencyReport;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;

/**
 * Reports EOL transitive dependencies of a resolved pom, walked depth-first through the
 * {@link MavenResolutionResult} dependency tree, recording the path to each one. Direct
 * dependencies are left to the recipe's {@code MavenDependency} visitor, which marks them.
 */
class MavenTransitiveEolVisitor extends XmlIsoVisitor<ExecutionContext> {
    private final FindEndOfLifeDependencies.Accumulator acc;
    private final EndOfLifeDependencyReport report;

    MavenTransitiveEolVisitor(FindEndOfLifeDependencies.Accumulator acc, EndOfLifeDependencyReport report) {
        this.acc = acc;
        this.report = report;
    }

    @Override
    public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
        return super.isAcceptable(sourceFile, ctx) &&
                sourceFile.getMarkers().findFirst(MavenResolutionResult.class).isPresent();
    }

    @Override
    public Xml.Document visitDocument(Xml.Document document, ExecutionContext ctx) {
        document.getMarkers().findFirst(MavenResolutionResult.class).ifPresent(mrr -> {
            List<ResolvedDependency> direct = new ArrayList<>();
            for (List<ResolvedDependency> scoped : mrr.getDependencies().values()) {
                for (ResolvedDependency d : scoped) {
                    if (d.isDirect()) {
                        direct.add(d);
                    }
                }
            }
            reportTransitives(direct, new HashSet<>(), acc, report, ctx);
        });
        // Only rows are written; the pom itself is not visited.
        return document;
    }

    static void reportTransitives(List<ResolvedDependency> directResolved, Set<String> seen,
                                  FindEndOfLifeDependencies.Accumulator acc, EndOfLifeDependencyReport report,
                                  ExecutionContext ctx) {
        // Seeding with every direct dependency keeps the walk from reporting them as transitive.
        for (ResolvedDependency d : directResolved) {
            seen.add(key(d));
        }
        for (ResolvedDependency d : directResolved) {
            for (ResolvedDependency child : d.getDependencies()) {
                walkTransitive(child, key(d), seen, acc, report, ctx);
            }
        }
    }

    private static void walkTransitive(ResolvedDependency rd, String parentPath, Set<String> seen,
                                       FindEndOfLifeDependencies.Accumulator acc, EndOfLifeDependencyReport report,
                                       ExecutionContext ctx) {
        // A dependency reached by more than one route keeps the first path found depth-first.
        if (!seen.add(key(rd))) {
            return;
        }
        FindEndOfLifeDependencies.Match match = FindEndOfLifeDependencies.lookup(acc, rd.getGroupId(), rd.getArtifactId(), rd.getVersion());
        if (match != null) {
            FindEndOfLifeDependencies.insertRow(report, ctx, acc, rd.getGroupId(), rd.getArtifactId(), rd.getVersion(),
                    match, false, parentPath);
        }
        for (ResolvedDependency child : rd.getDependencies()) {
            walkTransitive(child, parentPath + " -> " + key(rd), seen, acc, report, ctx);
        }
    }

    private static String key(ResolvedDependency d) {
        return d.getGroupId() + ":" + d.getArtifactId() + ":" + d.getVersion();
    }
}
