/*
 * Marks three Spring Security RememberMeConfigurer calls when their argument is a literal with a
 * risky value: useSecureCookie(false), alwaysRemember(true), or tokenValiditySeconds with more
 * than 30 days. The visitor runs only on sources that use one of the three methods. Each visited
 * invocation's first argument is read once as a literal value, and each matcher is then checked
 * against it in turn.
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

/**
 * Detects insecure Spring Security {@code RememberMe} configuration:
 * (1) {@code useSecureCookie(false)} allows cookies to be transmitted over
 * unencrypted HTTP;
 * (2) {@code alwaysRemember(true)} activates the remember-me mechanism even
 * when the user has not explicitly opted in;
 * (3) {@code tokenValiditySeconds(...)} set longer than 30 days extends the
 * window in which a stolen cookie can be replayed.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInsecureRememberMeConfig extends Recipe {

    String displayName = "Find insecure Spring Security RememberMe configuration";

    String description = "Finds Spring Security RememberMe configurations with insecure settings: " +
            "`useSecureCookie(false)` (allows cookie transmission over HTTP), " +
            "`alwaysRemember(true)` (bypasses user opt-in), or " +
            "`tokenValiditySeconds(...)` set longer than 30 days (extends the window in " +
            "which a stolen remember-me cookie can be replayed).";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-384", "CWE-539"));

    /**
     * 30 days × 86,400 seconds per day = 2,592,000 seconds, the upper limit for token validity.
     */
    private static final long MAX_TOKEN_VALIDITY_SECONDS = 2_592_000L;

    private static final MethodMatcher USE_SECURE_COOKIE =
            new MethodMatcher("org.springframework.security.config.annotation.web.configurers.RememberMeConfigurer useSecureCookie(boolean)");

    private static final MethodMatcher ALWAYS_REMEMBER =
            new MethodMatcher("org.springframework.security.config.annotation.web.configurers.RememberMeConfigurer alwaysRemember(boolean)");

    private static final MethodMatcher TOKEN_VALIDITY_SECONDS =
            new MethodMatcher("org.springframework.security.config.annotation.web.configurers.RememberMeConfigurer tokenValiditySeconds(int)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(USE_SECURE_COOKIE),
                        new UsesMethod<>(ALWAYS_REMEMBER),
                        new UsesMethod<>(TOKEN_VALIDITY_SECONDS)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);

                        List<Expression> args = m.getArguments();
                        // This runs for every invocation before any matcher is checked. Calls
                        // without arguments, or whose first argument is a variable or expression
                        // such as useSecureCookie(flag), are returned unmarked.
                        if (args.isEmpty() || !(args.get(0) instanceof J.Literal)) {
                            return m;
                        }
                        // A boolean literal yields a Boolean and an int literal yields an Integer.
                        // Each rule below type-checks the value before using it.
                        Object value = ((J.Literal) args.get(0)).getValue();

                        // Boolean.FALSE.equals returns false for non-Boolean values, so a literal
                        // of another type cannot trigger this rule. The three matchers name
                        // different methods, so at most one rule can apply to a call.
                        if (USE_SECURE_COOKIE.matches(m) && Boolean.FALSE.equals(value)) {
                            return SearchResult.found(m,
                                    "RememberMe cookie permitted over HTTP (CWE-614)");
                        }
                        if (ALWAYS_REMEMBER.matches(m) && Boolean.TRUE.equals(value)) {
                            return SearchResult.found(m,
                                    "RememberMe forced on regardless of user choice (CWE-384)");
                        }
                        // The comparison is strict. For example, tokenValiditySeconds(2592000) is
                        // not flagged, while 31 days (2,678,400 seconds) is. Widening to long
                        // keeps the comparison in long arithmetic.
                        if (TOKEN_VALIDITY_SECONDS.matches(m) && value instanceof Number &&
                                ((Number) value).longValue() > MAX_TOKEN_VALIDITY_SECONDS) {
                            return SearchResult.found(m,
                                    "RememberMe token valid longer than 30 days (CWE-539)");
                        }
                        // No rule matched, so the invocation is returned without a marker.
                        return m;
                    }
                });
    }
}
