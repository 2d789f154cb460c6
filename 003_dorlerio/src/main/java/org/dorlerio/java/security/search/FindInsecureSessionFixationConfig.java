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
 * Detects Spring Security configurations that disable session fixation protection
 * by calling {@code SessionManagementConfigurer#sessionFixation(...).none()} on a
 * Spring Security {@code HttpSecurity} DSL chain.
 *
 * <p>Spring Security's default session fixation strategy ({@code changeSessionId()})
 * regenerates the session identifier on authentication. Disabling this with
 * {@code sessionFixation().none()} leaves the session id stable across the
 * authentication boundary, enabling CWE-384 session fixation: an attacker who can
 * plant or predict a session id before the victim authenticates can later hijack
 * the authenticated session.</p>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInsecureSessionFixationConfig extends Recipe {

    String displayName = "Find Spring Security configurations that disable session fixation protection";

    String description = "Finds Spring Security configurations that disable session fixation protection " +
               "by calling `sessionFixation().none()`. Without session fixation protection, an " +
               "attacker who obtains a victim's session identifier before authentication can " +
               "reuse it to hijack the authenticated session. Spring Security defaults to " +
               "`changeSessionId()`; applications should keep that default or use `migrateSession()`.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-384", "RSPEC-S5876"));

    /**
     * `$` names the nested SessionFixationConfigurer class. Only its no-argument none() matches,
     * so changeSessionId() and migrateSession() are never flagged.
     */
    private static final MethodMatcher SESSION_FIXATION_NONE = new MethodMatcher(
            "org.springframework.security.config.annotation.web.configurers." +
            "SessionManagementConfigurer$SessionFixationConfigurer none()");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // UsesMethod skips source files with no call to none(), so the visitor only walks files
        // that can produce a result.
        return Preconditions.check(new UsesMethod<>(SESSION_FIXATION_NONE), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so markers added inside the arguments or select are
                // kept on the tree that gets marked here.
                J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                if (SESSION_FIXATION_NONE.matches(m)) {
                    // In `sessionFixation().none()` the outer invocation is none(), so the marker
                    // covers the whole chain up to that call.
                    return SearchResult.found(m, "Session fixation protection disabled (CWE-384)");
                }
                return m;
            }
        });
    }
}
