// Stand-in for the org.dorlerio framework's Maven dependency trait (the framework can't be had).
package org.dorlerio.maven.trait;

import lombok.Value;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;
import org.jspecify.annotations.Nullable;

import java.util.List;
import java.util.function.BiFunction;

/**
 * A {@code <dependency>} tag of a resolved pom's {@code <dependencies>} with what it resolved to.
 */
@Value
public class MavenDependency {
    Tree tree;
    ResolvedDependency resolvedDependency;

    /**
     * This Matcher takes no groupId or artifactId filter, so every dependency tag that resolves
     * matches; the framework's Matcher can be narrowed by group and artifact patterns.
     */
    public static class Matcher {
        /**
         * Visits each dependency tag of a resolved pom; what the function gives takes the tag's
         * place, null drops it.
         */
        public TreeVisitor<?, ExecutionContext> asVisitor(BiFunction<MavenDependency, ExecutionContext, @Nullable Tree> visit) {
            return new XmlIsoVisitor<ExecutionContext>() {
                @Override
                public Xml.Tag visitTag(Xml.Tag tag, ExecutionContext ctx) {
                    Xml.Tag t = super.visitTag(tag, ctx);
                    ResolvedDependency resolved = resolved(t, getCursor());
                    return resolved == null ? t : (Xml.Tag) visit.apply(new MavenDependency(t, resolved), ctx);
                }
            };
        }

        private static @Nullable ResolvedDependency resolved(Xml.Tag tag, Cursor cursor) {
            if (!"dependency".equals(tag.getName())) {
                return null;
            }
            Cursor deps = cursor.getParentOrThrow();
            Object project = deps.getParentOrThrow().getValue();
            Xml.Document pom = cursor.firstEnclosing(Xml.Document.class);
            if (pom == null || !(deps.getValue() instanceof Xml.Tag) ||
                    !"dependencies".equals(((Xml.Tag) deps.getValue()).getName()) ||
                    !(project instanceof Xml.Tag) || !"project".equals(((Xml.Tag) project).getName())) {
                return null;
            }
            MavenResolutionResult mrr = pom.getMarkers().findFirst(MavenResolutionResult.class).orElse(null);
            for (List<ResolvedDependency> scoped : mrr == null ? List.<List<ResolvedDependency>>of() : mrr.getDependencies().values()) {
                for (ResolvedDependency d : scoped) {
                    if (d.isDirect() && d.getGroupId().equals(tag.getChildValue("groupId")) &&
                            d.getArtifactId().equals(tag.getChildValue("artifactId"))) {
                        return d;
                    }
                }
            }
            return null;
        }
    }
}
