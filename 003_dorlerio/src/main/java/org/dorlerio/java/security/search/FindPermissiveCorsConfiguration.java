/*
 * Marks Spring CORS settings that let any origin through. The visitor runs only on source files
 * that reference the CrossOrigin annotation type or call either CorsConfiguration origin method.
 * It then checks each annotation and method invocation after their children have been visited. A
 * matching node is returned as a SearchResult-marked copy with a message. No state is kept between
 * visits, so each node is judged on its own.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.AnnotationMatcher;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesMethod;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindPermissiveCorsConfiguration extends Recipe {

    String displayName = "Find permissive CORS configuration";

    String description = "Finds overly permissive CORS configurations that allow all origins, " +
               "which can expose the application to cross-domain attacks.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-942", "RSPEC-S5122"));

    /**
     * Matches the annotation by its fully qualified type, so an unrelated annotation that is also
     * named CrossOrigin is not matched.
     */
    private static final AnnotationMatcher CROSS_ORIGIN =
            new AnnotationMatcher("@org.springframework.web.bind.annotation.CrossOrigin");

    private static final MethodMatcher ADD_ALLOWED_ORIGIN =
            new MethodMatcher("org.springframework.web.cors.CorsConfiguration addAllowedOrigin(String)");

    private static final MethodMatcher ADD_ALLOWED_ORIGIN_PATTERN =
            new MethodMatcher("org.springframework.web.cors.CorsConfiguration addAllowedOriginPattern(String)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The OR of three checks is the gate; the visitor below never sees a file that fails all
        // of them.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("org.springframework.web.bind.annotation.CrossOrigin", false),
                        new UsesMethod<>(ADD_ALLOWED_ORIGIN),
                        new UsesMethod<>(ADD_ALLOWED_ORIGIN_PATTERN)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        // Visiting children first keeps any markers placed inside the annotation
                        // in the node that is checked and returned.
                        J.Annotation a = super.visitAnnotation(annotation, ctx);
                        if (CROSS_ORIGIN.matches(a)) {
                            // A bare @CrossOrigin, or one that sets only other attributes such as
                            // maxAge, is flagged because the annotation allows all origins when none
                            // are listed.
                            if (a.getArguments() == null || a.getArguments().stream().noneMatch(this::listsOrigins)) {
                                return SearchResult.found(a, "Permissive CORS: @CrossOrigin defaults to allowing all origins");
                            }
                            // Reached only when at least one argument lists origins; the first
                            // argument found to be the literal "*" ends the search. For example,
                            // @CrossOrigin("*") is caught by the else branch, and
                            // @CrossOrigin(origins = "*") by the assignment branch.
                            for (Expression arg : a.getArguments()) {
                                if (arg instanceof J.Assignment) {
                                    J.Assignment assignment = (J.Assignment) arg;
                                    // The attribute name is read as an identifier; only origins
                                    // and value are compared against the wildcard here.
                                    String name = ((J.Identifier) assignment.getVariable()).getSimpleName();
                                    if (("origins".equals(name) || "value".equals(name)) && isWildcard(assignment.getAssignment())) {
                                        return SearchResult.found(a, "Permissive CORS: allows all origins");
                                    }
                                } else if (isWildcard(arg)) {
                                    return SearchResult.found(a, "Permissive CORS: allows all origins");
                                }
                            }
                        }
                        return a;
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        // Both matched methods take a single String, so only the first argument is
                        // inspected; addAllowedOrigin("*") is flagged, and any other literal or
                        // non-literal argument is not.
                        if (ADD_ALLOWED_ORIGIN.matches(m) || ADD_ALLOWED_ORIGIN_PATTERN.matches(m)) {
                            // The emptiness check guards the index access before the wildcard
                            // test.
                            if (!m.getArguments().isEmpty() && isWildcard(m.getArguments().get(0))) {
                                return SearchResult.found(m, "Permissive CORS: allows all origins");
                            }
                        }
                        return m;
                    }

                    // A positional argument is the value attribute, an alias of origins.
                    private boolean listsOrigins(Expression arg) {
                        // Used with noneMatch above, so returning true for any positional argument
                        // is enough to skip the default-origins report.
                        if (!(arg instanceof J.Assignment)) {
                            return true;
                        }
                        String name = ((J.Identifier) ((J.Assignment) arg).getVariable()).getSimpleName();
                        return "origins".equals(name) || "value".equals(name) || "originPatterns".equals(name);
                    }

                    // Only a literal whose value is exactly "*" counts; a constant reference or a
                    // concatenation yields false.
                    private boolean isWildcard(Expression expr) {
                        if (expr instanceof J.Literal) {
                            Object value = ((J.Literal) expr).getValue();
                            return "*".equals(value);
                        }
                        return false;
                    }
                }
        );
    }
}
