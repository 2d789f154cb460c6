/*
 * Reports hashing calls unsuited to passwords across three APIs: `MessageDigest.getInstance` with
 * a literal weak algorithm name, four Commons Codec `DigestUtils` hex methods, and three Guava
 * `Hashing` factories. A precondition runs the visitor only when at least one of these eight
 * methods is used in the source. Each invocation is checked against the matchers in turn, and the
 * first hit returns the node wrapped in a `SearchResult` with a message for that API. Unlike the
 * encoder-scoped variant, this one applies no check on the enclosing class, so every matching call
 * is reported.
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
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindWeakPasswordHashing extends Recipe {

    String displayName = "Find weak password hashing";

    String description = "Finds uses of `MessageDigest.getInstance()` with algorithms unsuitable for password hashing (MD5, SHA-1, SHA-256, SHA-384, SHA-512). " +
            "Passwords should be hashed with a purpose-built password hashing function such as bcrypt, scrypt, Argon2, or PBKDF2 " +
            "that includes a salt and a tunable work factor.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-759", "CWE-916"));

    /**
     * The `..` accepts both the one-argument form and overloads that take a provider after the
     * algorithm name.
     */
    private static final MethodMatcher MESSAGE_DIGEST_GET_INSTANCE =
            new MethodMatcher("java.security.MessageDigest getInstance(String, ..)");

    // DigestUtils methods
    private static final MethodMatcher DIGEST_UTILS_MD5 =
            new MethodMatcher("org.apache.commons.codec.digest.DigestUtils md5Hex(..)");
    /**
     * Only `md5Hex`, `sha1Hex`, `sha256Hex` and `sha512Hex` are matched, so other `DigestUtils`
     * methods are never reported.
     */
    private static final MethodMatcher DIGEST_UTILS_SHA1 =
            new MethodMatcher("org.apache.commons.codec.digest.DigestUtils sha1Hex(..)");
    private static final MethodMatcher DIGEST_UTILS_SHA256 =
            new MethodMatcher("org.apache.commons.codec.digest.DigestUtils sha256Hex(..)");
    private static final MethodMatcher DIGEST_UTILS_SHA512 =
            new MethodMatcher("org.apache.commons.codec.digest.DigestUtils sha512Hex(..)");

    // Guava Hashing methods
    private static final MethodMatcher GUAVA_HASHING_MD5 =
            new MethodMatcher("com.google.common.hash.Hashing md5()");
    /**
     * The empty parameter lists match only the no-argument factory methods, so it is the factory
     * call itself that is flagged.
     */
    private static final MethodMatcher GUAVA_HASHING_SHA1 =
            new MethodMatcher("com.google.common.hash.Hashing sha1()");
    private static final MethodMatcher GUAVA_HASHING_SHA256 =
            new MethodMatcher("com.google.common.hash.Hashing sha256()");

    /**
     * The entries are lower case to match the lowered input. `"SHA-256"` becomes `"sha-256"` and
     * is found, while a name absent from the set, such as `"SHA3-256"`, passes.
     */
    private static final Set<String> WEAK_FOR_PASSWORDS = new HashSet<>(Arrays.asList(
            "md2", "md4", "md5", "sha-1", "sha1", "sha-256", "sha256", "sha-384", "sha384", "sha-512", "sha512"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(MESSAGE_DIGEST_GET_INSTANCE),
                        new UsesMethod<>(DIGEST_UTILS_MD5),
                        new UsesMethod<>(DIGEST_UTILS_SHA1),
                        new UsesMethod<>(DIGEST_UTILS_SHA256),
                        new UsesMethod<>(DIGEST_UTILS_SHA512),
                        new UsesMethod<>(GUAVA_HASHING_MD5),
                        new UsesMethod<>(GUAVA_HASHING_SHA1),
                        new UsesMethod<>(GUAVA_HASHING_SHA256)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so nested calls are handled before this node
                        // is tested.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);

                        if (MESSAGE_DIGEST_GET_INSTANCE.matches(m)) {
                            // Reading index 0 is backed by the matcher, which only matches calls
                            // whose first parameter is a String.
                            String algorithm = extractStringLiteral(m.getArguments().get(0));
                            // A non-literal or non-string argument yields `null` and is skipped,
                            // and the message echoes the algorithm with its original casing. If
                            // this branch does not return, control falls through to the checks
                            // below, which cannot match a `MessageDigest` call.
                            if (algorithm != null && WEAK_FOR_PASSWORDS.contains(algorithm.toLowerCase())) {
                                return SearchResult.found(m,
                                        "Weak password hashing: " + algorithm
                                                + " lacks salt and work factor. Use bcrypt, scrypt, Argon2, or PBKDF2 instead.");
                            }
                        }

                        // DigestUtils methods
                        if (DIGEST_UTILS_MD5.matches(m) ||
                                DIGEST_UTILS_SHA1.matches(m) ||
                                DIGEST_UTILS_SHA256.matches(m) ||
                                DIGEST_UTILS_SHA512.matches(m)) {
                            // The method name fixes the algorithm, so these calls are flagged
                            // whatever arguments they receive.
                            return SearchResult.found(m,
                                    "Weak password hashing: DigestUtils is not suitable for password hashing. " +
                                            "Use bcrypt, scrypt, Argon2, or PBKDF2 instead.");
                        }

                        // Guava Hashing methods
                        if (GUAVA_HASHING_MD5.matches(m) ||
                                GUAVA_HASHING_SHA1.matches(m) ||
                                GUAVA_HASHING_SHA256.matches(m)) {
                            return SearchResult.found(m,
                                    "Weak password hashing: Guava Hashing is not suitable for password hashing. " +
                                            "Use bcrypt, scrypt, Argon2, or PBKDF2 instead.");
                        }

                        // Calls that match none of the checks, including `getInstance` with a
                        // strong or non-literal algorithm, are returned unchanged.
                        return m;
                    }

                    // Returns the raw string of a string literal, and `null` for anything else,
                    // such as a variable, constant or concatenation.
                    private String extractStringLiteral(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                            return (String) ((J.Literal) expr).getValue();
                        }
                        return null;
                    }
                });
    }
}
