/*
 * Flags JCA factory calls whose algorithm argument is a string literal naming a weak family, and
 * every construction of `javax.crypto.NullCipher`. A precondition admits only sources that call
 * one of the five `getInstance` matchers or use the `NullCipher` type. `visitMethodInvocation`
 * reads the first argument through `extractAlgorithm` and tests it with `isWeak`. `isWeak` reduces
 * a transformation such as `"DES/CBC/PKCS5Padding"` to its lowercase family before looking it up
 * in `WEAK_ALGORITHMS`. `visitNewClass` flags `NullCipher` constructors without looking at their
 * arguments.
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
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

/**
 * Finds uses of broken or risky cryptographic algorithms (MD5, SHA-1, DES, 3DES,
 * RC2, RC4, Blowfish, and the null cipher) in standard JCA APIs.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindWeakCryptoAlgorithm extends Recipe {

    String displayName = "Find weak cryptographic algorithms";

    String description = "Finds uses of broken or risky cryptographic algorithms such as MD5, SHA-1, DES, " +
            "DESede (3DES), RC2, RC4, and Blowfish in calls to `Cipher.getInstance()`, " +
            "`MessageDigest.getInstance()`, `Mac.getInstance()`, `KeyGenerator.getInstance()`, " +
            "and `SecretKeyFactory.getInstance()`. Also flags instantiation of " +
            "`javax.crypto.NullCipher`, which performs no encryption.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-327", "CWE-328", "RSPEC-S5547"));

    /**
     * Each `getInstance` pattern requires a `String` first parameter and allows trailing ones such
     * as a provider name, so the algorithm is argument 0 for all five.
     */
    private static final MethodMatcher CIPHER_GET_INSTANCE = new MethodMatcher(
            "javax.crypto.Cipher getInstance(String, ..)");

    private static final MethodMatcher MESSAGE_DIGEST_GET_INSTANCE = new MethodMatcher(
            "java.security.MessageDigest getInstance(String, ..)");

    private static final MethodMatcher MAC_GET_INSTANCE = new MethodMatcher(
            "javax.crypto.Mac getInstance(String, ..)");

    private static final MethodMatcher KEY_GENERATOR_GET_INSTANCE = new MethodMatcher(
            "javax.crypto.KeyGenerator getInstance(String, ..)");

    private static final MethodMatcher SECRET_KEY_FACTORY_GET_INSTANCE = new MethodMatcher(
            "javax.crypto.SecretKeyFactory getInstance(String, ..)");

    private static final MethodMatcher NULL_CIPHER_NEW = new MethodMatcher(
            "javax.crypto.NullCipher <constructor>(..)");

    /**
     * Entries must be lowercase, because isWeak lowercases the name before the lookup. Both
     * spellings of a family are listed, e.g. "sha-1", "sha1" and the bare "sha", because lookup is
     * exact.
     */
    private static final Set<String> WEAK_ALGORITHMS = new HashSet<>(Arrays.asList(
            "md2", "md4", "md5",
            "sha-1", "sha1", "sha",
            "des", "desede", "3des",
            "rc2", "rc4", "arcfour",
            "blowfish",
            "hmacmd5", "hmacsha1"
    ));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // `NullCipher` is gated by type use rather than by its constructor matcher, so any
        // reference to the type passes the gate; the visitor still marks only actual
        // constructions.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(CIPHER_GET_INSTANCE),
                        new UsesMethod<>(MESSAGE_DIGEST_GET_INSTANCE),
                        new UsesMethod<>(MAC_GET_INSTANCE),
                        new UsesMethod<>(KEY_GENERATOR_GET_INSTANCE),
                        new UsesMethod<>(SECRET_KEY_FACTORY_GET_INSTANCE),
                        new UsesType<>("javax.crypto.NullCipher", false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        // The five matchers share one branch because each puts the algorithm name
                        // first.
                        if (CIPHER_GET_INSTANCE.matches(m) || MESSAGE_DIGEST_GET_INSTANCE.matches(m)
                                || MAC_GET_INSTANCE.matches(m) || KEY_GENERATOR_GET_INSTANCE.matches(m)
                                || SECRET_KEY_FACTORY_GET_INSTANCE.matches(m)) {
                            // `get(0)` depends on the patterns above: each one demands a first
                            // `String` parameter, so a match implies the argument exists.
                            String algorithm = extractAlgorithm(m.getArguments().get(0));
                            // A null from `extractAlgorithm` leaves the call unmarked. The message
                            // echoes the literal as written, e.g. `"Weak cryptographic algorithm:
                            // MD5"`.
                            if (algorithm != null && isWeak(algorithm)) {
                                return SearchResult.found(m, "Weak cryptographic algorithm: " + algorithm);
                            }
                        }
                        return m;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass n = super.visitNewClass(newClass, ctx);
                        // Any constructor call matches, with no inspection of its arguments.
                        if (NULL_CIPHER_NEW.matches(n)) {
                            return SearchResult.found(n, "NullCipher performs no encryption and leaves data in plaintext");
                        }
                        return n;
                    }

                    // Only a `J.Literal` whose value is a `String` yields a name. A constant, a
                    // variable, a concatenation or the `null` literal returns null.
                    private String extractAlgorithm(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                            return (String) ((J.Literal) expr).getValue();
                        }
                        return null;
                    }

                    // Trace: `"DESede/ECB/PKCS5Padding"` splits to `"DESede"`, becomes `"desede"`
                    // and is found. `" AES/GCM/NoPadding"` trims and lowercases to `"aes"` and is
                    // not found.
                    private boolean isWeak(String algorithm) {
                        // Strip mode/padding, compare algorithm family
                        String base = algorithm.split("/")[0].trim().toLowerCase();
                        // Membership is exact, so `"SHA-256"` (`sha-256`) and `"HmacSHA256"`
                        // (`hmacsha256`) are not flagged, while `"HmacSHA1"` (`hmacsha1`) is.
                        return WEAK_ALGORITHMS.contains(base);
                    }
                }
        );
    }
}
