/*
 * Flags `MessageDigest.getInstance` calls whose literal algorithm name is a plain digest, but only
 * when the call sits directly inside a class or anonymous class that is assignable to Spring's
 * `PasswordEncoder`. `getVisitor` first applies a cheap precondition, so the visitor only runs on
 * sources that reference both the encoder type and the `getInstance` method. For each matching
 * invocation, it checks the first argument against `WEAK_ALGORITHMS`. It then walks up the cursor
 * to the nearest enclosing class body and tests that body's type. Hits are returned wrapped in a
 * `SearchResult` marker, and everything else is returned untouched.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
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
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.marker.SearchResult;

/**
 * Detects weak digest algorithms (MD5, SHA-1, SHA-2 family) requested via
 * {@code MessageDigest.getInstance} inside a class that implements
 * {@code PasswordEncoder}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindWeakDigestInPasswordEncoder extends Recipe {

    String displayName = "Find weak message digests used inside custom `PasswordEncoder` implementations";

    String description = "Finds calls to `MessageDigest.getInstance(\"...\")` whose algorithm is unsuitable for " +
            "password storage, scoped to classes implementing " +
            "`org.springframework.security.crypto.password.PasswordEncoder`. " +
            "Unsalted and non-iterated digests (MD2, MD4, MD5, SHA-1, SHA-224/256/384/512) are unsuitable " +
            "for password hashing regardless of how they are wrapped. " +
            "Delegate to `BCryptPasswordEncoder`, `Argon2PasswordEncoder`, `Pbkdf2PasswordEncoder`, or " +
            "`SCryptPasswordEncoder` instead of implementing `PasswordEncoder` yourself.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-327", "CWE-916", "RSPEC-S5344"));

    /**
     * The fully qualified name serves two purposes: the `UsesType` precondition and the final
     * assignability test on the enclosing class.
     */
    private static final String PASSWORD_ENCODER = "org.springframework.security.crypto.password.PasswordEncoder";

    /**
     * The trailing `..` lets this match both `getInstance(String)` and the overloads that take a
     * provider after the algorithm name.
     */
    private static final MethodMatcher DIGEST_GET_INSTANCE = new MethodMatcher(
            "java.security.MessageDigest getInstance(java.lang.String, ..)");

    /**
     * The set holds upper-case spellings only, because the literal is upper-cased before lookup,
     * so `"md5"` or `"Sha-256"` still match.
     */
    private static final Set<String> WEAK_ALGORITHMS = new HashSet<>(Arrays.asList(
            "MD2", "MD4", "MD5", "SHA", "SHA1", "SHA-1",
            "SHA-224", "SHA224", "SHA-256", "SHA256",
            "SHA-384", "SHA384", "SHA-512", "SHA512"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>(PASSWORD_ENCODER, false),
                        new UsesMethod<>(DIGEST_GET_INSTANCE)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Visiting children first keeps nested invocations processed, and it makes
                        // later checks work on the possibly updated node rather than the original.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        if (!DIGEST_GET_INSTANCE.matches(m)) {
                            return m;
                        }
                        if (m.getArguments().isEmpty()) {
                            return m;
                        }
                        // Only a literal argument is judged, so `getInstance(alg)` with a variable
                        // or constant is never flagged.
                        if (!(m.getArguments().get(0) instanceof J.Literal)) {
                            return m;
                        }
                        J.Literal algorithmLiteral = (J.Literal) m.getArguments().get(0);
                        Object value = algorithmLiteral.getValue();
                        if (!(value instanceof String)) {
                            return m;
                        }
                        // `Locale.ROOT` makes the upper-casing independent of the default locale,
                        // so `"sha-1"` always becomes `"SHA-1"`.
                        String algorithm = ((String) value).toUpperCase(Locale.ROOT);
                        if (!WEAK_ALGORITHMS.contains(algorithm)) {
                            return m;
                        }
                        // This is the nearest enclosing class or anonymous class body, so a call
                        // inside an inner or anonymous class is judged by that class rather than
                        // the outer one.
                        Object enclosing = getCursor().dropParentUntil(v -> v instanceof J.ClassDeclaration ||
                                v instanceof J.NewClass && ((J.NewClass) v).getBody() != null || v instanceof J.CompilationUnit).getValue();
                        // Only a class declaration or an anonymous class body supplies a type; if
                        // the walk stops at the compilation unit, `type` is `null`.
                        JavaType type = enclosing instanceof J.ClassDeclaration ? ((J.ClassDeclaration) enclosing).getType() :
                                enclosing instanceof J.NewClass ? ((J.NewClass) enclosing).getType() : null;
                        // A class passes when its type is assignable to `PasswordEncoder`, whether
                        // it implements the interface directly or inherits it from a supertype.
                        if (!TypeUtils.isAssignableTo(PASSWORD_ENCODER, type)) {
                            return m;
                        }
                        // The message quotes the literal as written in source, not the upper-cased
                        // form used for lookup.
                        return SearchResult.found(m, "Custom PasswordEncoder uses weak digest " + value +
                                "; unsalted/non-iterated digests are unsuitable for password storage (CWE-916)");
                    }
                });
    }
}
