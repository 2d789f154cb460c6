// Stand-in for the org.dorlerio framework's Gradle dependency trait (the framework can't be had).
// A build script is the Java tree GradleParser scans it into, where a declaration is a call with one
// literal argument, such as implementation("group:artifact:version").
package org.dorlerio.gradle.trait;

import lombok.Value;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.gradle.marker.GradleDependencyConfiguration;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.jspecify.annotations.Nullable;

import java.util.function.BiFunction;

/**
 * A dependency declaration of a build script with what it resolved to.
 */
@Value
public class GradleDependency {
    Tree tree;
    ResolvedDependency resolvedDependency;

    public static class Matcher {
        /**
         * Visits each declaration whose group and artifact a configuration of the file's
         * {@link GradleProject} resolved directly; what the function gives takes its place.
         */
        public TreeVisitor<?, ExecutionContext> asVisitor(BiFunction<GradleDependency, ExecutionContext, @Nullable Tree> visit) {
            return new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                    J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                    J.CompilationUnit cu = getCursor().firstEnclosing(J.CompilationUnit.class);
                    GradleProject project = cu == null ? null : cu.getMarkers().findFirst(GradleProject.class).orElse(null);
                    ResolvedDependency resolved = project == null ? null : resolved(m, project);
                    return resolved == null ? m : (J.MethodInvocation) visit.apply(new GradleDependency(m, resolved), ctx);
                }
            };
        }

        private static @Nullable ResolvedDependency resolved(J.MethodInvocation m, GradleProject project) {
            if (m.getSelect() != null || m.getArguments().size() != 1 || !(m.getArguments().get(0) instanceof J.Literal) ||
                    !(((J.Literal) m.getArguments().get(0)).getValue() instanceof String)) {
                return null;
            }
            String[] gav = ((String) ((J.Literal) m.getArguments().get(0)).getValue()).split(":");
            for (GradleDependencyConfiguration configuration : project.getConfigurations()) {
                for (ResolvedDependency d : configuration.getDirectResolved()) {
                    if (gav.length >= 2 && d.getGroupId().equals(gav[0]) && d.getArtifactId().equals(gav[1])) {
                        return d;
                    }
                }
            }
            return null;
        }
    }
}
