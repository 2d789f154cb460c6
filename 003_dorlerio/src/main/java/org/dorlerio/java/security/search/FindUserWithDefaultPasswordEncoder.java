/*
 * Marks each call to Spring Security's `User.withDefaultPasswordEncoder()` with a search result.
 * `getVisitor` gates the visitor on `UsesMethod` with the same matcher it later tests. Sources
 * that never call the factory are skipped, and in those that do, `visitMethodInvocation` marks
 * each matching invocation.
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
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesMethod;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

/**
 * Finds usages of {@code org.springframework.security.core.userdetails.User.withDefaultPasswordEncoder()}.
 * The factory is documented as being for non-production use only because it stores
 * credentials in memory with a fixed encoder.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindUserWithDefaultPasswordEncoder extends Recipe {

    String displayName = "Find `User.withDefaultPasswordEncoder()` usage";

    String description = "Flags any call to `User.withDefaultPasswordEncoder()` from Spring Security. " +
            "The factory is documented as for non-production demos only: it stores credentials " +
            "in memory with a fixed encoder and is unsafe for real workloads.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-259"));

    /**
     * The empty parentheses match only the zero-argument `withDefaultPasswordEncoder` declared on
     * `User`.
     */
    private static final MethodMatcher WITH_DEFAULT_PASSWORD_ENCODER = new MethodMatcher(
            "org.springframework.security.core.userdetails.User withDefaultPasswordEncoder()"
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(WITH_DEFAULT_PASSWORD_ENCODER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // In a builder chain such as
                        // `User.withDefaultPasswordEncoder().username("u").build()`, the factory
                        // call sits in the select of the outer calls, and `super` is what descends
                        // into it.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        // Only the factory invocation itself gets the marker; the chained calls
                        // around it come back unchanged.
                        if (WITH_DEFAULT_PASSWORD_ENCODER.matches(m)) {
                            return SearchResult.found(m, "User.withDefaultPasswordEncoder() stores credentials in memory and is for non-production use only (CWE-259)");
                        }
                        return m;
                    }
                }
        );
    }
}
