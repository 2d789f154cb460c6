/*
 * Marks each construction of `com.nimbusds.jwt.PlainJWT` and each call to its `parse(String)` with
 * a search result. The precondition admits a source only if it uses one of the two matched
 * members. The visitor then applies the same two matchers at each node: constructors in
 * `visitNewClass` and `parse` calls in `visitMethodInvocation`. Both the gate and the visitor read
 * the same two matcher constants, so changing one pattern changes both.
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
 * Finds construction or parsing of Nimbus {@code PlainJWT}, which represents
 * an unsecured JWT with no signature or MAC. Unsecured JWTs allow token forgery
 * because the payload is not integrity-protected.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindUnsignedJwt extends Recipe {

    String displayName = "Find unsigned JWT usage";

    String description = "Finds construction or parsing of Nimbus `PlainJWT` \u2014 an unsecured JWT that has no " +
            "signature or MAC. Unsecured JWTs allow an attacker to forge tokens because their " +
            "payloads are not integrity-protected. Use a signed (`SignedJWT`) or encrypted " +
            "(`EncryptedJWT`) JWT instead.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-347", "RSPEC-S5659"));

    /**
     * The `<constructor>(..)` pattern matches any `PlainJWT` constructor, whatever its parameters.
     */
    private static final MethodMatcher PLAIN_JWT_NEW = new MethodMatcher(
            "com.nimbusds.jwt.PlainJWT <constructor>(..)");

    /**
     * With the single `java.lang.String` parameter, only the one-argument `parse` overload
     * matches.
     */
    private static final MethodMatcher PLAIN_JWT_PARSE = new MethodMatcher(
            "com.nimbusds.jwt.PlainJWT parse(java.lang.String)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(PLAIN_JWT_NEW),
                        new UsesMethod<>(PLAIN_JWT_PARSE)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        // Children are visited first, so a `parse` call nested in the
                        // constructor's arguments is marked too.
                        J.NewClass n = super.visitNewClass(newClass, ctx);
                        if (PLAIN_JWT_NEW.matches(n)) {
                            return SearchResult.found(n, "Unsigned JWT (PlainJWT) lacks integrity protection and can be forged (CWE-347)");
                        }
                        return n;
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Calling `super` first reaches `parse` calls nested in receivers or
                        // arguments before this invocation is tested.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        if (PLAIN_JWT_PARSE.matches(m)) {
                            return SearchResult.found(m, "Parsing an unsigned JWT (PlainJWT) accepts tokens with no integrity protection (CWE-347)");
                        }
                        return m;
                    }
                }
        );
    }
}
