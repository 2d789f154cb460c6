/*
 * Flags Cipher.getInstance calls whose first argument is a string literal naming an RSA
 * transformation without OAEP. The precondition skips files that never call that method. The
 * visitor checks each invocation after its children and reads the literal. The transformation is
 * tested case-insensitively, and a matching call is returned as a marked copy with a message.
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
public class FindRsaWithoutOaep extends Recipe {

    String displayName = "Find RSA encryption without OAEP padding";

    String description = "Finds uses of RSA encryption with PKCS#1 v1.5 padding or no padding specification. " +
               "RSA without OAEP padding is vulnerable to padding oracle attacks. " +
               "Use `RSA/ECB/OAEPWithSHA-256AndMGF1Padding` or equivalent OAEP mode instead.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-327", "CWE-780", "RSPEC-S5542"));

    /**
     * Matches getInstance overloads whose first parameter is a String, whatever parameters follow,
     * such as a provider.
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
                        if (CIPHER_GET_INSTANCE.matches(m)) {
                            // The matcher guarantees a first argument; a non-literal such as a
                            // constant or variable yields null and is not reported.
                            String algorithm = extractStringLiteral(m.getArguments().get(0));
                            if (algorithm != null && isRsaWithoutOaep(algorithm)) {
                                return SearchResult.found(m, "RSA without OAEP: \"" + algorithm +
                                        "\" is vulnerable to padding oracle attacks. " +
                                        "Use RSA/ECB/OAEPWithSHA-256AndMGF1Padding instead.");
                            }
                        }
                        return m;
                    }

                    private String extractStringLiteral(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                            return (String) ((J.Literal) expr).getValue();
                        }
                        return null;
                    }

                    private boolean isRsaWithoutOaep(String algorithm) {
                        // Upper-casing lets "rsa/ecb/pkcs1padding" be judged the same as its
                        // upper-case form.
                        String upper = algorithm.toUpperCase();
                        if (!upper.startsWith("RSA")) {
                            return false;
                        }
                        // A bare "RSA", with no mode or padding given, is reported.
                        if ("RSA".equals(upper)) {
                            return true;
                        }
                        // Examples: "RSA/ECB/PKCS1Padding" and "RSA/ECB/NoPadding" are reported;
                        // "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" is not; "AES/GCM/NoPadding"
                        // already returned false at the prefix test.
                        return !upper.contains("OAEP");
                    }
                }
        );
    }
}
