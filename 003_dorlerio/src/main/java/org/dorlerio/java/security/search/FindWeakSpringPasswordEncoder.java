/*
 * Marks, without rewriting them, the places where code obtains one of the weak Spring Security
 * password encoders: the `NoOpPasswordEncoder.getInstance()` factory, and constructor calls for
 * eight encoder classes. `getVisitor` wraps an isolated visitor in a precondition, so only source
 * files that use at least one of the nine matchers are visited. Inside, method invocations are
 * checked against the factory matcher, and `new` expressions go through `weakEncoderReason`. Each
 * hit receives a `SearchResult` marker carrying a reason message. The matchers are shared static
 * constants and hold no per-run state.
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
 * Flags weak or obsolete Spring Security password encoders.
 * <p>
 * Spring Security ships several {@code PasswordEncoder} implementations that are
 * unsuitable for production password storage.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindWeakSpringPasswordEncoder extends Recipe {

    String displayName = "Find weak Spring Security password encoders";

    String description = "Finds uses of Spring Security password encoders that are unsuitable for " +
            "production password storage: `NoOpPasswordEncoder` (plaintext), `StandardPasswordEncoder` " +
            "(deprecated SHA-256), `MessageDigestPasswordEncoder` (raw message digest), " +
            "`Md4PasswordEncoder` (MD4, broken), `LdapShaPasswordEncoder` (deprecated), " +
            "`Md5PasswordEncoder` and `ShaPasswordEncoder` (from the deprecated " +
            "`authentication.encoding` package), and `SCryptPasswordEncoder` " +
            "(deprecated in current Spring Security). Use an adaptive function such as " +
            "`BCryptPasswordEncoder`, `Argon2PasswordEncoder`, or `Pbkdf2PasswordEncoder` instead.";

    Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-256", "CWE-327", "CWE-916", "RSPEC-S5344"));

    /**
     * Matches only the no-argument `getInstance` factory; the `<constructor>(..)` matchers below
     * accept any argument list.
     */
    private static final MethodMatcher NOOP_GET_INSTANCE =
            new MethodMatcher("org.springframework.security.crypto.password.NoOpPasswordEncoder getInstance()");

    private static final MethodMatcher NOOP_NEW =
            new MethodMatcher("org.springframework.security.crypto.password.NoOpPasswordEncoder <constructor>(..)");

    private static final MethodMatcher STANDARD_NEW =
            new MethodMatcher("org.springframework.security.crypto.password.StandardPasswordEncoder <constructor>(..)");

    private static final MethodMatcher MESSAGE_DIGEST_NEW =
            new MethodMatcher("org.springframework.security.crypto.password.MessageDigestPasswordEncoder <constructor>(..)");

    private static final MethodMatcher MD4_NEW =
            new MethodMatcher("org.springframework.security.crypto.password.Md4PasswordEncoder <constructor>(..)");

    private static final MethodMatcher LDAP_SHA_NEW =
            new MethodMatcher("org.springframework.security.crypto.password.LdapShaPasswordEncoder <constructor>(..)");

    /**
     * This matcher and the next point at the `authentication.encoding` package, not
     * `crypto.password`, so same-named classes in the other package do not match.
     */
    private static final MethodMatcher MD5_LEGACY_NEW =
            new MethodMatcher("org.springframework.security.authentication.encoding.Md5PasswordEncoder <constructor>(..)");

    private static final MethodMatcher SHA_LEGACY_NEW =
            new MethodMatcher("org.springframework.security.authentication.encoding.ShaPasswordEncoder <constructor>(..)");

    /**
     * `SCryptPasswordEncoder` lives in its own `crypto.scrypt` package, so it needs a fully
     * qualified pattern of its own.
     */
    private static final MethodMatcher SCRYPT_NEW =
            new MethodMatcher("org.springframework.security.crypto.scrypt.SCryptPasswordEncoder <constructor>(..)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The `or` list must name every matcher the visitor checks. A matcher used in
        // `weakEncoderReason` but left out here would never fire in a file that uses only that
        // encoder, because the precondition skips the file.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(NOOP_GET_INSTANCE),
                        new UsesMethod<>(NOOP_NEW),
                        new UsesMethod<>(STANDARD_NEW),
                        new UsesMethod<>(MESSAGE_DIGEST_NEW),
                        new UsesMethod<>(MD4_NEW),
                        new UsesMethod<>(LDAP_SHA_NEW),
                        new UsesMethod<>(MD5_LEGACY_NEW),
                        new UsesMethod<>(SHA_LEGACY_NEW),
                        new UsesMethod<>(SCRYPT_NEW)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // The superclass visits children first, so invocations nested in the
                        // arguments are already marked before this node is tested.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        // Only the factory is checked here; constructor calls are `J.NewClass`
                        // nodes and reach `visitNewClass` instead.
                        if (NOOP_GET_INSTANCE.matches(m)) {
                            return SearchResult.found(m,
                                    "NoOpPasswordEncoder stores passwords in plaintext and is for testing only (CWE-327)");
                        }
                        return m;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass n = super.visitNewClass(newClass, ctx);
                        // A null result means the constructor is none of the listed encoders.
                        String reason = weakEncoderReason(n);
                        if (reason != null) {
                            // `found` attaches a marker with the reason text and leaves the code
                            // itself unchanged.
                            return SearchResult.found(n, reason);
                        }
                        return n;
                    }

                    // The checks run in sequence and the first match supplies the message. For
                    // example, `new Md4PasswordEncoder()` fails the first three matchers and
                    // returns the MD4 text.
                    private String weakEncoderReason(J.NewClass n) {
                        if (NOOP_NEW.matches(n)) {
                            return "NoOpPasswordEncoder stores passwords in plaintext and is for testing only (CWE-327)";
                        }
                        if (STANDARD_NEW.matches(n)) {
                            return "StandardPasswordEncoder is deprecated and unsuitable for password storage (CWE-916)";
                        }
                        if (MESSAGE_DIGEST_NEW.matches(n)) {
                            return "MessageDigestPasswordEncoder wraps a raw message digest and is unsuitable for password storage (CWE-916)";
                        }
                        if (MD4_NEW.matches(n)) {
                            return "Md4PasswordEncoder uses the broken MD4 hash and is unsuitable for password storage (CWE-327)";
                        }
                        if (LDAP_SHA_NEW.matches(n)) {
                            return "LdapShaPasswordEncoder is deprecated and unsuitable for password storage (CWE-327)";
                        }
                        if (MD5_LEGACY_NEW.matches(n)) {
                            return "Md5PasswordEncoder (from the deprecated authentication.encoding package) uses the broken MD5 hash and is unsuitable for password storage (CWE-327)";
                        }
                        if (SHA_LEGACY_NEW.matches(n)) {
                            return "ShaPasswordEncoder (from the deprecated authentication.encoding package) uses a raw SHA digest and is unsuitable for password storage (CWE-916)";
                        }
                        if (SCRYPT_NEW.matches(n)) {
                            return "SCryptPasswordEncoder is deprecated in current Spring Security; prefer BCryptPasswordEncoder, Argon2PasswordEncoder, or Pbkdf2PasswordEncoder (CWE-916)";
                        }
                        // This is reached for any `new` expression that matches no listed class,
                        // including ordinary objects in files that pass the precondition.
                        return null;
                    }
                });
    }
}
