/*
 * Makes `X509TrustManager` and `X509ExtendedTrustManager` check methods that do nothing fail
 * instead of accepting every certificate. The visitor runs only on main-source-set files that use
 * either type. It targets method declarations that match one of the
 * checkClientTrusted/checkServerTrusted signatures and whose body is empty or a bare `return;`.
 * There it puts `throw new CertificateException("Not trusted")` into the body, then makes sure
 * `CertificateException` is declared in the throws clause and imported.
 */
package org.dorlerio.java.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.InJavaSourceSet;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.NameTree;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.marker.Markers;

@Value
public class FixPermissiveTrustManager extends Recipe {

    private static final String X509_TRUST_MANAGER = "javax.net.ssl.X509TrustManager";
    private static final String X509_EXTENDED_TRUST_MANAGER = "javax.net.ssl.X509ExtendedTrustManager";
    private static final String CERTIFICATE_EXCEPTION = "java.security.cert.CertificateException";

    /**
     * Covers the two-argument methods plus the `Socket` and `SSLEngine` overloads. The override
     * flag matches implementations in subclasses rather than only the declaring types.
     */
    private static final MethodMatcher[] PERMISSIVE_METHODS = {
            new MethodMatcher(X509_TRUST_MANAGER + " checkClientTrusted(java.security.cert.X509Certificate[], String)", true),
            new MethodMatcher(X509_TRUST_MANAGER + " checkServerTrusted(java.security.cert.X509Certificate[], String)", true),
            new MethodMatcher(X509_EXTENDED_TRUST_MANAGER + " checkClientTrusted(java.security.cert.X509Certificate[], String, java.net.Socket)", true),
            new MethodMatcher(X509_EXTENDED_TRUST_MANAGER + " checkServerTrusted(java.security.cert.X509Certificate[], String, java.net.Socket)", true),
            new MethodMatcher(X509_EXTENDED_TRUST_MANAGER + " checkClientTrusted(java.security.cert.X509Certificate[], String, javax.net.ssl.SSLEngine)", true),
            new MethodMatcher(X509_EXTENDED_TRUST_MANAGER + " checkServerTrusted(java.security.cert.X509Certificate[], String, javax.net.ssl.SSLEngine)", true)
    };

    String displayName = "Fix permissive `X509TrustManager` implementations";

    String description = "Replaces empty `checkClientTrusted` and `checkServerTrusted` method bodies on " +
               "`javax.net.ssl.X509TrustManager` implementations with a " +
               "`throw new CertificateException(\"Not trusted\")` so the trust manager " +
               "fails closed instead of accepting any certificate.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-295", "RSPEC-S4830"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A file referring to either trust manager type qualifies, but test sources never do.
        return Preconditions.check(
                Preconditions.and(
                        new InJavaSourceSet("main"),
                        Preconditions.or(
                                new UsesType(X509_TRUST_MANAGER, true),
                                new UsesType(X509_EXTENDED_TRUST_MANAGER, true)
                        )
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(
                            J.MethodDeclaration method, ExecutionContext ctx) {
                        // Nested declarations, such as anonymous trust managers inside this
                        // method, are rewritten first.
                        J.MethodDeclaration m = super.visitMethodDeclaration(method, ctx);
                        // A null method type means attribution failed, and such methods are
                        // skipped.
                        if (m.getMethodType() == null
                                || !matchesPermissiveMethod(m.getMethodType())) {
                            return m;
                        }
                        J.Block body = m.getBody();
                        // Abstract methods have no body. Bodies doing real work, such as logging
                        // or delegating, are not touched.
                        if (body == null || !isTrivialBody(body)) {
                            return m;
                        }
                        maybeAddImport(CERTIFICATE_EXCEPTION);
                        JavaTemplate template = JavaTemplate.builder(
                                        "throw new CertificateException(\"Not trusted\");")
                                .contextSensitive()
                                .imports(CERTIFICATE_EXCEPTION)
                                .build();
                        J.MethodDeclaration withThrowStatement;
                        // An empty block has no statement to replace, so the throw is inserted as
                        // the first statement. Otherwise the lone `return;` found by
                        // `isTrivialBody` is replaced, so no return is left before the throw.
                        if (body.getStatements().isEmpty()) {
                            withThrowStatement = template.apply(getCursor(), body.getCoordinates().firstStatement());
                        } else {
                            Statement existing = body.getStatements().get(0);
                            withThrowStatement = template.apply(getCursor(), existing.getCoordinates().replace());
                        }
                        // The template returns the whole declaration, so the throws clause is
                        // fixed on that result, not on `m`.
                        return ensureThrowsCertificateException(withThrowStatement);
                    }
                }
        );
    }

    /**
     * True as soon as any one of the six signatures matches.
     */
    private static boolean matchesPermissiveMethod(JavaType.Method methodType) {
        for (MethodMatcher matcher : PERMISSIVE_METHODS) {
            if (matcher.matches(methodType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trivial means no statements, or exactly one `return` with no expression.
     */
    private static boolean isTrivialBody(J.Block body) {
        List<Statement> statements = body.getStatements();
        if (statements.isEmpty()) {
            return true;
        }
        if (statements.size() == 1 && statements.get(0) instanceof J.Return) {
            return ((J.Return) statements.get(0)).getExpression() == null;
        }
        return false;
    }

    /**
     * Leaves the method unchanged when `CertificateException` is already listed. The check is by
     * exact class type, so `throws GeneralSecurityException` still gets `CertificateException`
     * appended.
     */
    private static J.MethodDeclaration ensureThrowsCertificateException(J.MethodDeclaration m) {
        List<NameTree> existing = m.getThrows();
        if (existing != null) {
            for (NameTree nt : existing) {
                if (TypeUtils.isOfClassType(nt.getType(), CERTIFICATE_EXCEPTION)) {
                    return m;
                }
            }
        }
        // The synthesized name carries a shallow `CertificateException` type and a single leading
        // space.
        J.Identifier id = new J.Identifier(
                Tree.randomId(),
                Space.SINGLE_SPACE,
                Markers.EMPTY,
                Collections.emptyList(),
                "CertificateException",
                JavaType.ShallowClass.build(CERTIFICATE_EXCEPTION),
                null);
        // A missing throws clause becomes a one-element list; an existing one gets the exception
        // appended last, e.g. `IOException` becomes `IOException, CertificateException`.
        return m.withThrows(existing == null
                ? Collections.singletonList(id)
                : ListUtils.concat(existing, id));
    }
}
