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

/**
 * Flags calls to {@code HttpSession.setMaxInactiveInterval(int)} where the integer
 * literal argument exceeds the recommended 30-minute idle timeout, or is zero/negative
 * (which disables session expiration entirely).
 *
 * <p>Overly long or non-expiring sessions widen the window in which a hijacked or
 * replayed session cookie remains valid, increasing the impact of a successful
 * session-hijack attack.</p>
 *
 * <p>CWE-613: Insufficient Session Expiration.</p>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindLongSessionTimeout extends Recipe {

    /**
     * 30 * 60 = 1800 seconds. 1800 itself passes, and 1801 is flagged.
     */
    private static final int MAX_SAFE_SECONDS = 1800; // 30 minutes

    String displayName = "Find long or disabled HTTP session timeout";

    String description = "Finds calls to `HttpSession.setMaxInactiveInterval(int)` whose integer-literal " +
               "argument exceeds 30 minutes or is zero/negative (which disables session expiration). " +
               "Long-lived or non-expiring sessions increase the window for session hijacking and " +
               "replay (CWE-613).";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-613"));

    /**
     * The true argument also matches overrides, so calls through HttpSession subtypes or
     * implementations are caught.
     */
    private static final MethodMatcher SET_MAX_INACTIVE_JAVAX =
            new MethodMatcher("javax.servlet.http.HttpSession setMaxInactiveInterval(int)", true);
    private static final MethodMatcher SET_MAX_INACTIVE_JAKARTA =
            new MethodMatcher("jakarta.servlet.http.HttpSession setMaxInactiveInterval(int)", true);

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Either servlet namespace is enough for a file to be visited. The visitor then rechecks
        // both matchers on each call.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(SET_MAX_INACTIVE_JAVAX),
                        new UsesMethod<>(SET_MAX_INACTIVE_JAKARTA)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        if (!SET_MAX_INACTIVE_JAVAX.matches(m) && !SET_MAX_INACTIVE_JAKARTA.matches(m)) {
                            return m;
                        }
                        List<Expression> args = m.getArguments();
                        // A negative number such as -1 is a unary minus over its literal.
                        boolean negative = args.size() == 1 && args.get(0) instanceof J.Unary &&
                                ((J.Unary) args.get(0)).getOperator() == J.Unary.Type.Negative;
                        Expression argument = negative ? ((J.Unary) args.get(0)).getExpression() : args.isEmpty() ? null : args.get(0);
                        // Only a single (possibly negated) literal is inspected. Named constants and
                        // expressions such as `30 * 60` are not evaluated and are never flagged.
                        if (args.size() != 1 || !(argument instanceof J.Literal)) {
                            return m;
                        }
                        J.Literal arg = (J.Literal) argument;
                        // Literals of any other value type are skipped so that the cast to Integer
                        // below cannot fail.
                        if (!(arg.getValue() instanceof Integer)) {
                            return m;
                        }
                        int seconds = negative ? -(Integer) arg.getValue() : (Integer) arg.getValue();
                        // Zero or below is checked before the upper bound so that it gets its own
                        // "disables expiration" message. Such values can never exceed 1800.
                        if (seconds <= 0) {
                            return SearchResult.found(m, "HttpSession.setMaxInactiveInterval(" + seconds +
                                    ") disables session expiration (CWE-613)");
                        }
                        if (seconds > MAX_SAFE_SECONDS) {
                            return SearchResult.found(m, "HttpSession.setMaxInactiveInterval(" + seconds +
                                    "s) exceeds the recommended 30-minute idle timeout (CWE-613)");
                        }
                        return m;
                    }
                });
    }
}
