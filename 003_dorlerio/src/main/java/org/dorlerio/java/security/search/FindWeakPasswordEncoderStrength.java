/*
 * Flags `new BCryptPasswordEncoder(...)` calls whose strength argument is an integer literal below
 * 10. A precondition runs the visitor only on sources that call one of the four constructor
 * overloads that take a strength. For each `new` expression, `strengthArgument` picks the argument
 * position from the matching overload, and `literalInt` reads it. A low value wraps the node in a
 * `SearchResult`.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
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
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindWeakPasswordEncoderStrength extends Recipe {

    String displayName = "Find weak password encoder strength";

    String description = "Finds Spring Security `BCryptPasswordEncoder` instantiations with a strength (work factor) below 10. " +
            "The default and OWASP-recommended minimum is 10; lower values make stolen password hashes substantially cheaper to brute-force.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-521", "CWE-916"));

    /**
     * The comparison is strict, so a strength of 9 is flagged and 10 is not.
     */
    private static final int MIN_BCRYPT_STRENGTH = 10;

    /**
     * Only overloads with an explicit strength are matched, so the no-argument constructor is
     * never reported.
     */
    private static final MethodMatcher BCRYPT_INT =
            new MethodMatcher("org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder <constructor>(int)");
    private static final MethodMatcher BCRYPT_INT_RANDOM =
            new MethodMatcher("org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder <constructor>(int, java.security.SecureRandom)");
    private static final MethodMatcher BCRYPT_VERSION_INT =
            new MethodMatcher("org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder <constructor>(org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder$BCryptVersion, int)");
    private static final MethodMatcher BCRYPT_VERSION_INT_RANDOM =
            new MethodMatcher("org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder <constructor>(org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder$BCryptVersion, int, java.security.SecureRandom)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(BCRYPT_INT),
                        new UsesMethod<>(BCRYPT_INT_RANDOM),
                        new UsesMethod<>(BCRYPT_VERSION_INT),
                        new UsesMethod<>(BCRYPT_VERSION_INT_RANDOM)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        // Children are visited first, so the check runs on the already visited
                        // node.
                        J.NewClass n = super.visitNewClass(newClass, ctx);
                        Integer strength = strengthArgument(n);
                        // A `null` strength means either that no overload matched or that the
                        // argument is not an integer literal; both cases pass unflagged.
                        if (strength != null && strength < MIN_BCRYPT_STRENGTH) {
                            return SearchResult.found(n, "BCrypt strength " + strength +
                                    " below recommended minimum of " + MIN_BCRYPT_STRENGTH + " (CWE-521)");
                        }
                        return n;
                    }

                    // The strength is the first argument in the `(int)` and `(int, SecureRandom)`
                    // overloads and the second when a `BCryptVersion` leads. For example, `new
                    // BCryptPasswordEncoder(version, 4)` reads `args.get(1)`, which is 4, and is
                    // flagged.
                    private Integer strengthArgument(J.NewClass n) {
                        List<Expression> args = n.getArguments();
                        if (BCRYPT_INT.matches(n) || BCRYPT_INT_RANDOM.matches(n)) {
                            return literalInt(args.get(0));
                        }
                        if (BCRYPT_VERSION_INT.matches(n) || BCRYPT_VERSION_INT_RANDOM.matches(n)) {
                            return literalInt(args.get(1));
                        }
                        return null;
                    }

                    // Only an `Integer` literal is read, so a named constant or an expression such
                    // as `2 * 4` yields `null` and is not reported.
                    private Integer literalInt(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof Integer) {
                            return (Integer) ((J.Literal) expr).getValue();
                        }
                        return null;
                    }
                });
    }
}
