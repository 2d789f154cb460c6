/*
 * Flags key-generation calls in Java sources whose key size or named curve is below a floor,
 * marking each offending call or constructor with a SearchResult. Sources are only visited when at
 * least one of the five matched calls appears. While walking a compilation unit, the visitor
 * records which local variables were initialized from a getInstance call with a recognized
 * algorithm, and later initialize calls on those variables look that algorithm up to pick the
 * matching floor from KeyStrength. Only literal arguments are judged.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
import org.dorlerio.java.security.KeyStrength;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.SearchResult;

/**
 * Detects cryptographic key generation with inadequate key sizes.
 * <p>
 * Flagged patterns:
 * <ul>
 *   <li>{@code KeyGenerator.init(N)} with {@code N < 128} (symmetric)</li>
 *   <li>{@code KeyPairGenerator.initialize(N)} with {@code N < 2048} when the algorithm is unknown, or
 *       below the algorithm's own floor when it can be resolved</li>
 *   <li>{@code RSAKeyGenParameterSpec(N, ...)} with {@code N} below the RSA floor</li>
 *   <li>{@code DHGenParameterSpec(N, ...)} with {@code N} below the DH floor</li>
 *   <li>{@code ECGenParameterSpec("<named-curve>")} where the curve is a known weak curve
 *       (e.g. {@code secp112r1}, {@code prime192v1})</li>
 * </ul>
 * <p>
 * Symbolic key size expressions (e.g. constant fields) are skipped — only numeric literals are checked.
 * Local-variable initializers of the form {@code KeyPairGenerator.getInstance("<algorithm>")} are resolved
 * so {@code initialize(N)} can be judged against the right algorithm threshold.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInadequateKeySize extends Recipe {

    String displayName = "Find inadequate cryptographic key sizes";

    String description = "Finds cryptographic key generation with inadequate key sizes. " +
            "RSA and DSA keys should be at least 2048 bits, EC keys at least 224 bits, " +
            "and symmetric keys (AES) at least 128 bits. " +
            "Weak named EC curves (e.g. `secp112r1`, `prime192v1`) are also flagged. " +
            "NIST SP 800-131A Rev 2 requires RSA/DSA 2048+, EC 224+, AES 128+.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-326", "RSPEC-S4426"));

    /**
     * The trailing ".." lets the matcher accept overloads that take more arguments after the int,
     * so argument 0 is the key size in every match.
     */
    private static final MethodMatcher KEY_GENERATOR_INIT =
            new MethodMatcher("javax.crypto.KeyGenerator init(int, ..)");

    private static final MethodMatcher KEY_PAIR_GENERATOR_INITIALIZE_INT =
            new MethodMatcher("java.security.KeyPairGenerator initialize(int, ..)");

    private static final MethodMatcher RSA_KEY_GEN_PARAMETER_SPEC_CTOR =
            new MethodMatcher("java.security.spec.RSAKeyGenParameterSpec <constructor>(int, java.math.BigInteger)");

    private static final MethodMatcher EC_GEN_PARAMETER_SPEC_CTOR =
            new MethodMatcher("java.security.spec.ECGenParameterSpec <constructor>(String)");

    private static final MethodMatcher DH_GEN_PARAMETER_SPEC_CTOR =
            new MethodMatcher("javax.crypto.spec.DHGenParameterSpec <constructor>(int, int)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Preconditions.check runs the inner visitor only on sources where UsesMethod finds at
        // least one of the five matchers, so unrelated files are not walked.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(KEY_GENERATOR_INIT),
                        new UsesMethod<>(KEY_PAIR_GENERATOR_INITIALIZE_INT),
                        new UsesMethod<>(RSA_KEY_GEN_PARAMETER_SPEC_CTOR),
                        new UsesMethod<>(EC_GEN_PARAMETER_SPEC_CTOR),
                        new UsesMethod<>(DH_GEN_PARAMETER_SPEC_CTOR)),
                new JavaIsoVisitor<ExecutionContext>() {
                    /**
                     * Tracks {@code Type name = KeyXxxGenerator.getInstance("<algorithm>")} declarations so
                     * a later {@code kpg.initialize(N)} on the same variable can be checked against the
                     * algorithm's threshold.
                     */
                    private final Map<JavaType.Variable, String> algorithmByVariable = new HashMap<>();

                    // The map is cleared per compilation unit so variable bindings recorded in one
                    // source file are never looked up while visiting another.
                    @Override
                    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                        algorithmByVariable.clear();
                        return super.visitCompilationUnit(cu, ctx);
                    }

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations vd, ExecutionContext ctx) {
                        // Children are visited first and recording happens afterwards. A lookup
                        // only hits when the declaration was visited before the initialize call,
                        // so an initialize call that comes earlier in the walk falls back to the
                        // 2048 default.
                        J.VariableDeclarations result = super.visitVariableDeclarations(vd, ctx);
                        for (J.VariableDeclarations.NamedVariable nv : result.getVariables()) {
                            // A null result means the initializer is not a getInstance call with a
                            // resolvable algorithm, and such variables are never stored.
                            // Reassignments are not tracked, only the declaration's initializer.
                            String algorithm = KeyStrength.algorithmOfGetInstance(nv.getInitializer());
                            JavaType.Variable binding = nv.getVariableType();
                            if (algorithm != null && binding != null) {
                                algorithmByVariable.put(binding, algorithm);
                            }
                        }
                        return result;
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);

                        // Matching is done on the already-visited node m. Returning
                        // SearchResult.found replaces the invocation with a marked copy, and the
                        // later checks are then skipped.
                        if (KEY_GENERATOR_INIT.matches(m)) {
                            Expression keySizeArg = m.getArguments().get(0);
                            // Only numeric literals are compared. For example, init(64) gives 64 <
                            // 128 and is flagged, while init(KEY_BITS) is left unmarked.
                            if (isKeySizeBelow(keySizeArg, 128)) {
                                return SearchResult.found(m, "Inadequate symmetric key size: " +
                                        literalValue(keySizeArg) + " bits. Use at least " +
                                        128 + " bits.");
                            }
                        }

                        if (KEY_PAIR_GENERATOR_INITIALIZE_INT.matches(m)) {
                            Expression keySizeArg = m.getArguments().get(0);
                            String algorithm = resolveAlgorithm(m);
                            // Worked cases: an unresolved algorithm uses 2048, so initialize(1024)
                            // is flagged. A resolved "RSA" uses the RSA entry in KeyStrength. A
                            // resolved algorithm with no map entry also falls back to 2048.
                            int threshold = algorithm == null
                                    ? 2048
                                    : KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.getOrDefault(algorithm, 2048);
                            if (isKeySizeBelow(keySizeArg, threshold)) {
                                String algorithmLabel = algorithm == null ? "asymmetric" : algorithm;
                                // When the algorithm is unknown the message cannot tell RSA from
                                // EC, so it adds the EC floor as an alternative.
                                String suffix = algorithm == null
                                        ? " bits for RSA/DSA (or " + KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("EC") + "+ for EC)."
                                        : " bits.";
                                return SearchResult.found(m, "Inadequate " + algorithmLabel + " key size: " +
                                        literalValue(keySizeArg) + " bits. Use at least " + threshold + suffix);
                            }
                        }

                        return m;
                    }

                    // Two forms are resolved: a chained call such as
                    // KeyPairGenerator.getInstance("RSA").initialize(1024), where the select
                    // itself is the getInstance call, and a bare identifier looked up by its
                    // variable binding. Field accesses, method-call results and identifiers
                    // without type attribution return null, which selects the 2048 default.
                    private @Nullable String resolveAlgorithm(J.MethodInvocation initializeCall) {
                        Expression select = initializeCall.getSelect();
                        String fromChain = KeyStrength.algorithmOfGetInstance(select);
                        if (fromChain != null) {
                            return fromChain;
                        }
                        if (select instanceof J.Identifier) {
                            JavaType.Variable binding = ((J.Identifier) select).getFieldType();
                            return binding == null ? null : algorithmByVariable.get(binding);
                        }
                        return null;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass nc = super.visitNewClass(newClass, ctx);
                        // This guard keeps the get(0) calls below from running on no-argument
                        // constructors.
                        if (nc.getArguments().isEmpty()) {
                            return nc;
                        }

                        if (RSA_KEY_GEN_PARAMETER_SPEC_CTOR.matches(nc)) {
                            Expression keySizeArg = nc.getArguments().get(0);
                            // The RSA floor is read from KeyStrength rather than hard-coded, so
                            // the check and its message use the same figure.
                            if (isKeySizeBelow(keySizeArg, KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("RSA"))) {
                                return SearchResult.found(nc, "Inadequate RSA key size: " +
                                        literalValue(keySizeArg) + " bits. Use at least " +
                                        KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("RSA") + " bits.");
                            }
                        }

                        // The first DHGenParameterSpec argument is the prime size, which is
                        // compared against the DH entry in KeyStrength.
                        if (DH_GEN_PARAMETER_SPEC_CTOR.matches(nc)) {
                            Expression keySizeArg = nc.getArguments().get(0);
                            if (isKeySizeBelow(keySizeArg, KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("DH"))) {
                                return SearchResult.found(nc, "Inadequate DH prime size: " +
                                        literalValue(keySizeArg) + " bits. Use at least " +
                                        KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("DH") + " bits.");
                            }
                        }

                        if (EC_GEN_PARAMETER_SPEC_CTOR.matches(nc)) {
                            Expression curveArg = nc.getArguments().get(0);
                            // Only string-literal curve names are checked. A name held in a
                            // variable or constant is skipped, and the lookup is an exact-string
                            // membership test against WEAK_EC_CURVES.
                            if (curveArg instanceof J.Literal && ((J.Literal) curveArg).getValue() instanceof String) {
                                String curve = (String) ((J.Literal) curveArg).getValue();
                                if (KeyStrength.WEAK_EC_CURVES.contains(curve)) {
                                    return SearchResult.found(nc, "Inadequate EC curve: '" + curve +
                                            "' is below " + KeyStrength.MIN_KEY_SIZE_BY_ALGORITHM.get("EC") +
                                            " bits. Use a curve such as 'secp256r1' or 'secp384r1'.");
                                }
                            }
                        }

                        return nc;
                    }

                    // Non-literals and non-numeric literals such as strings or chars yield false,
                    // so they are never flagged. intValue() narrows a long literal before the
                    // comparison.
                    private boolean isKeySizeBelow(Expression expr, int minimum) {
                        return literalValue(expr) instanceof Number &&
                                ((Number) literalValue(expr)).intValue() < minimum;
                    }

                    // Returns null for anything that is not a literal. The messages call it only
                    // after isKeySizeBelow returned true, so there it always yields the literal's
                    // number.
                    private @Nullable Object literalValue(Expression expr) {
                        return expr instanceof J.Literal ? ((J.Literal) expr).getValue() : null;
                    }
                }
        );
    }
}
