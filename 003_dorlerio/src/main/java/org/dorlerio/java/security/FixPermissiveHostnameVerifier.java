/*
 * Rewrites `HostnameVerifier` implementations that accept every host so that they defer to the
 * JVM's default verifier. The visitor runs only on main-source-set files that use
 * `HostnameVerifier`. It checks both overriding `verify(String, SSLSession)` declarations and
 * lambdas typed as `HostnameVerifier`. A static predicate decides whether a body always yields
 * `true`. The parameter names read from the tree are spliced into replacement source that
 * `JavaTemplate` parses in context. Bodies of any other shape are returned unchanged.
 */
package org.dorlerio.java.security;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.InJavaSourceSet;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.java.tree.TypeUtils;

@Value
public class FixPermissiveHostnameVerifier extends Recipe {

    private static final String HOSTNAME_VERIFIER = "javax.net.ssl.HostnameVerifier";
    private static final String SSL_SESSION = "javax.net.ssl.SSLSession";
    private static final String HTTPS_URL_CONNECTION = "javax.net.ssl.HttpsURLConnection";

    /**
     * The override flag lets `verify` methods declared in implementing classes match, not only the
     * interface method itself.
     */
    private static final MethodMatcher VERIFY =
            new MethodMatcher("javax.net.ssl.HostnameVerifier verify(String, javax.net.ssl.SSLSession)", true);
    /**
     * Only the `boolean` overload is matched, so `Boolean.valueOf("true")` is never treated as
     * always true.
     */
    private static final MethodMatcher BOOLEAN_VALUE_OF =
            new MethodMatcher("java.lang.Boolean valueOf(boolean)");

    String displayName = "Fix permissive `HostnameVerifier` implementations";

    String description = "Replaces `javax.net.ssl.HostnameVerifier` implementations whose " +
               "`verify(String, SSLSession)` method unconditionally returns `true` (matching " +
               "`return true;`, `return Boolean.TRUE;`, or `return Boolean.valueOf(true);`) " +
               "with a delegation to `HttpsURLConnection.getDefaultHostnameVerifier()`, " +
               "restoring proper hostname verification.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-295", "RSPEC-S5527"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Files outside the main source set, or with no reference to `HostnameVerifier`, are
        // skipped entirely, so test code keeps its permissive verifiers.
        return Preconditions.check(
                Preconditions.and(
                        new InJavaSourceSet("main"),
                        new UsesType(HOSTNAME_VERIFIER, true)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Children are visited first, so verifiers nested inside this method are
                        // rewritten before this declaration is examined.
                        J.MethodDeclaration m = super.visitMethodDeclaration(method, ctx);
                        // Methods whose type could not be attributed have a null method type and
                        // are left alone.
                        if (m.getMethodType() != null
                                && VERIFY.matches(m.getMethodType())) {
                            // A null body means an abstract or interface method, which has nothing
                            // to replace.
                            if (m.getBody() != null && returnsAlwaysTrue(m.getBody())) {
                                // Indexes 0 and 1 exist because `VERIFY` only matches the
                                // two-parameter signature; a parameter that yields no name aborts
                                // the rewrite.
                                String hostnameParam = firstVariableName(m.getParameters().get(0));
                                String sessionParam = firstVariableName(m.getParameters().get(1));
                                if (hostnameParam == null || sessionParam == null) {
                                    return m;
                                }
                                // `returnsAlwaysTrue` guaranteed exactly one statement, so index 0
                                // is the lone `return`.
                                Statement existing = m.getBody().getStatements().get(0);
                                // The import is only added if the rewritten file really references
                                // `HttpsURLConnection`.
                                maybeAddImport(HTTPS_URL_CONNECTION);
                                // For parameters (h, s), the sole return becomes "return
                                // HttpsURLConnection.getDefaultHostnameVerifier() != this &&
                                // HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s);": a
                                // verifier installed as the default would otherwise call itself.
                                return JavaTemplate.builder("return HttpsURLConnection.getDefaultHostnameVerifier() != this && " +
                                                delegatingCall(hostnameParam, sessionParam) + ";")
                                        .contextSensitive()
                                        .imports(HTTPS_URL_CONNECTION)
                                        .build()
                                        .apply(getCursor(), existing.getCoordinates().replace());
                            }
                        }
                        return m;
                    }

                    @Override
                    public J.Lambda visitLambda(J.Lambda lambda, ExecutionContext ctx) {
                        J.Lambda l = super.visitLambda(lambda, ctx);
                        // Lambdas bound to any other functional interface, even with a matching
                        // `(String, X)` shape, are skipped.
                        if (!TypeUtils.isAssignableTo(HOSTNAME_VERIFIER, l.getType())) {
                            return l;
                        }
                        List<J> params = l.getParameters().getParameters();
                        // Besides matching `verify`'s arity, this guards the two `get` calls
                        // below.
                        if (params.size() != 2) {
                            return l;
                        }
                        String hostnameParam = firstVariableName(params.get(0));
                        String sessionParam = firstVariableName(params.get(1));
                        if (hostnameParam == null || sessionParam == null) {
                            return l;
                        }
                        J.Lambda rebuilt;
                        // An expression body is replaced in place, e.g. `(h, s) -> true` becomes
                        // `(h, s) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(h,
                        // s)`.
                        if (l.getBody() instanceof Expression && isAlwaysTrue((Expression) l.getBody())) {
                            Expression body = (Expression) l.getBody();
                            maybeAddImport(HTTPS_URL_CONNECTION);
                            rebuilt = JavaTemplate.builder(delegatingCall(hostnameParam, sessionParam))
                                    .contextSensitive()
                                    .imports(HTTPS_URL_CONNECTION)
                                    .build()
                                    .apply(getCursor(), body.getCoordinates().replace());
                        } else if (l.getBody() instanceof J.Block && returnsAlwaysTrue((J.Block) l.getBody())) {
                            // `returnsAlwaysTrue` ensured the block holds just this one `return`,
                            // which the template replaces whole.
                            Statement existing = ((J.Block) l.getBody()).getStatements().get(0);
                            maybeAddImport(HTTPS_URL_CONNECTION);
                            rebuilt = JavaTemplate.builder("return " + delegatingCall(hostnameParam, sessionParam) + ";")
                                    .contextSensitive()
                                    .imports(HTTPS_URL_CONNECTION)
                                    .build()
                                    .apply(getCursor(), existing.getCoordinates().replace());
                        } else {
                            // Any other lambda body, including multi-statement blocks that end in
                            // `return true`, stays as written.
                            return l;
                        }
                        // Identifiers named after the lambda parameters that were left without a
                        // resolved type get the String / SSLSession types of those parameters.
                        return (J.Lambda) new JavaIsoVisitor<Integer>() {
                            @Override
                            public J.Identifier visitIdentifier(J.Identifier id, Integer p) {
                                // Identifiers that already carry a real type are kept, so only
                                // null or `Unknown` types are patched.
                                if (id.getType() != null && !(id.getType() instanceof JavaType.Unknown)) {
                                    return id;
                                }
                                // Matching is by simple name only, e.g. for `(host, session)`, any
                                // untyped `host` in the rebuilt lambda becomes `java.lang.String`.
                                if (hostnameParam.equals(id.getSimpleName())) {
                                    return id.withType(JavaType.ShallowClass.build("java.lang.String"));
                                }
                                if (sessionParam.equals(id.getSimpleName())) {
                                    return id.withType(JavaType.ShallowClass.build(SSL_SESSION));
                                }
                                return id;
                            }
                        }.visit(rebuilt, 0);
                    }
                }
        );
    }

    /**
     * For ("h", "s") this yields `HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s)`.
     * The names are inserted verbatim, and the class is written by simple name, which is why
     * callers also add the import.
     */
    private static String delegatingCall(String hostnameParam, String sessionParam) {
        return "HttpsURLConnection.getDefaultHostnameVerifier()" +
                ".verify(" + hostnameParam + ", " + sessionParam + ")";
    }

    /**
     * Returns the first declared variable's name. A tree that is not a declaration, or has no
     * variables, yields null, which every caller treats as a reason to leave the code unchanged.
     */
    private static @Nullable String firstVariableName(J tree) {
        if (!(tree instanceof J.VariableDeclarations)) {
            return null;
        }
        List<J.VariableDeclarations.NamedVariable> vars = ((J.VariableDeclarations) tree).getVariables();
        return vars.isEmpty() ? null : vars.get(0).getSimpleName();
    }

    /**
     * Only a body made of a single `return` counts, so `log(h); return true;` is not matched.
     */
    private static boolean returnsAlwaysTrue(J.Block body) {
        List<Statement> statements = body.getStatements();
        if (statements.size() != 1 || !(statements.get(0) instanceof J.Return)) {
            return false;
        }
        return isAlwaysTrue(((J.Return) statements.get(0)).getExpression());
    }

    /**
     * Recognizes `true`, `Boolean.TRUE` and `Boolean.valueOf(true)`. Everything else, including a
     * null expression from a bare `return;`, falls through to false.
     */
    private static boolean isAlwaysTrue(@Nullable Expression expr) {
        // `Boolean.TRUE.equals` rejects `false`, null and literals of other types in one check.
        if (expr instanceof J.Literal) {
            return Boolean.TRUE.equals(((J.Literal) expr).getValue());
        }
        // Requires both the name `TRUE` and a `java.lang.Boolean` target type, so a same-named
        // field on another class does not count.
        if (expr instanceof J.FieldAccess) {
            J.FieldAccess fa = (J.FieldAccess) expr;
            return "TRUE".equals(fa.getName().getSimpleName()) &&
                    TypeUtils.isOfClassType(fa.getTarget().getType(), "java.lang.Boolean");
        }
        // Only a literal argument counts; `Boolean.valueOf(flag)` is not considered always true.
        if (expr instanceof J.MethodInvocation && BOOLEAN_VALUE_OF.matches((J.MethodInvocation) expr)) {
            List<Expression> args = ((J.MethodInvocation) expr).getArguments();
            return args.size() == 1 && args.get(0) instanceof J.Literal &&
                    Boolean.TRUE.equals(((J.Literal) args.get(0)).getValue());
        }
        return false;
    }
}
