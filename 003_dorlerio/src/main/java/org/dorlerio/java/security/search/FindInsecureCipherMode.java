/*
 * Marks Cipher.getInstance calls whose first argument is a string-literal transformation of the
 * form algorithm/mode/padding that selects ECB for a non-RSA algorithm, or CBC with any padding
 * other than NoPadding. The visitor runs only on sources that use getInstance. It extracts the
 * literal, splits and normalizes its three parts, and turns the first matching rule into a
 * SearchResult message.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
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
 * Detects insecure cipher modes and padding schemes passed to {@code Cipher.getInstance(String)}.
 *
 * <p><strong>Why this matters:</strong> ECB encrypts every block with the same key and no IV, so
 * identical plaintext blocks produce identical ciphertext blocks. CBC with a non-{@code NoPadding}
 * scheme is vulnerable to padding-oracle attacks when an attacker can distinguish padding errors.
 *
 * <p>Use an authenticated mode such as GCM, or CBC with {@code NoPadding}. For RSA, see the
 * separate {@link FindRsaWithoutOaep} recipe.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInsecureCipherMode extends Recipe {

    String displayName = "Find insecure cipher modes and padding schemes";

    String description = "Finds uses of `Cipher.getInstance(...)` whose transformation string selects an insecure mode or padding. " +
            "Flags two patterns: ECB mode for any non-RSA algorithm (repeated plaintext blocks produce identical " +
            "ciphertext blocks), and CBC mode with a padding scheme other than `NoPadding` (vulnerable to padding " +
            "oracle attacks). For AES, prefer an authenticated mode such as GCM; for RSA, see `FindRsaWithoutOaep`.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-327", "RSPEC-S5542"));

    /**
     * The ".." also matches overloads with extra arguments after the transformation string, such
     * as a provider argument.
     */
    private static final MethodMatcher CIPHER_GET_INSTANCE =
            new MethodMatcher("javax.crypto.Cipher getInstance(String, ..)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesMethod<>(CIPHER_GET_INSTANCE),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        if (CIPHER_GET_INSTANCE.matches(m) && !m.getArguments().isEmpty()) {
                            // Transformations built from constants, variables or concatenation are
                            // not string literals, so they yield null and the call is left
                            // unmarked.
                            String transformation = extractStringLiteral(m.getArguments().get(0));
                            if (transformation == null) {
                                return m;
                            }
                            String issue = describeIssue(transformation);
                            if (issue != null) {
                                return SearchResult.found(m, issue);
                            }
                        }
                        return m;
                    }

                    private @Nullable String extractStringLiteral(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                            return (String) ((J.Literal) expr).getValue();
                        }
                        return null;
                    }

                    private @Nullable String describeIssue(String transformation) {
                        // Exactly three slash-separated parts are required. For example, "AES"
                        // alone splits into one part and "AES/GCM" into two, and both return null
                        // without any check.
                        String[] parts = transformation.split("/");
                        if (parts.length != 3) {
                            return null;
                        }
                        // Trimming and upper-casing with Locale.ROOT let " aes / ecb /
                        // pkcs5padding " match the same rules as "AES/ECB/PKCS5Padding",
                        // independent of the default locale's case rules.
                        String algorithm = parts[0].trim().toUpperCase(Locale.ROOT);
                        String mode = parts[1].trim().toUpperCase(Locale.ROOT);
                        String padding = parts[2].trim().toUpperCase(Locale.ROOT);
                        // The ECB rule runs first and excludes RSA. For example,
                        // "DES/ECB/NoPadding" is flagged, while "RSA/ECB/PKCS1Padding" passes both
                        // rules and returns null.
                        if ("ECB".equals(mode) && !"RSA".equals(algorithm)) {
                            return "Insecure cipher mode: \"" + transformation + "\" uses ECB, which leaks plaintext patterns. " +
                                    "Use an authenticated mode such as GCM.";
                        }
                        // For example, "AES/CBC/PKCS5Padding" is flagged, while
                        // "AES/CBC/NoPadding" is not. The message quotes the original,
                        // un-normalized transformation.
                        if ("CBC".equals(mode) && !"NOPADDING".equals(padding)) {
                            return "Insecure padding for CBC mode: \"" + transformation + "\" is vulnerable to padding oracle attacks. " +
                                    "Use an authenticated mode such as GCM, or CBC with `NoPadding`.";
                        }
                        return null;
                    }
                }
        );
    }
}
