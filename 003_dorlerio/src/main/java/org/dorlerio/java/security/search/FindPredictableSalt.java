/*
 * Flags PBEParameterSpec and PBEKeySpec constructions whose salt is written inline or is shorter
 * than 16 bytes. While walking a compilation unit, the visitor records, for each declared variable
 * with an initializer, whether that initializer is an inline byte source and its byte length when
 * it can be computed. Both are keyed by simple name. At each matching constructor, the salt
 * argument is judged directly first, then by looking up its name in those records. A variable
 * therefore resolves only if its declaration is visited before the constructor call, and the
 * records are cleared at the start of each compilation unit.
 */
package org.dorlerio.java.security.search;

import java.nio.charset.StandardCharsets;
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
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindPredictableSalt extends Recipe {

    /**
     * Compared with "<", so a salt of exactly 16 bytes passes.
     */
    private static final int MIN_SALT_LENGTH_BYTES = 16;

    String displayName = "Find predictable cryptographic salts";

    String description = "Finds `PBEParameterSpec` and `PBEKeySpec` constructed with hardcoded or too-short salt byte arrays. " +
               "A predictable salt undermines the purpose of salting, making rainbow table and precomputation attacks " +
               "feasible; a salt shorter than 16 bytes is below the minimum strength recommended by NIST SP 800-132. " +
               "Salts should be generated randomly using `SecureRandom` and at least 16 bytes long.";

    Set<String> tags = new HashSet<>(Arrays.asList("CWE-760", "RSPEC-S2053"));

    /**
     * Matches every PBEParameterSpec constructor; the salt is always its first argument.
     */
    private static final MethodMatcher PBE_PARAM_SPEC_CONSTRUCTOR =
            new MethodMatcher("javax.crypto.spec.PBEParameterSpec <constructor>(..)");

    /**
     * Only constructors whose first two parameters are char[] and byte[] match, which places the
     * salt at index 1.
     */
    private static final MethodMatcher PBE_KEY_SPEC_CONSTRUCTOR =
            new MethodMatcher("javax.crypto.spec.PBEKeySpec <constructor>(char[], byte[], ..)");

    /**
     * Matches any getBytes overload, with or without a charset argument.
     */
    private static final MethodMatcher STRING_GET_BYTES =
            new MethodMatcher("java.lang.String getBytes(..)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("javax.crypto.spec.PBEParameterSpec", true),
                        new UsesType<>("javax.crypto.spec.PBEKeySpec", true)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    // Both maps are keyed by simple name across the whole compilation unit. A
                    // later declaration with the same name and an initializer overwrites both
                    // entries.
                    private final Map<String, Boolean> hardcodedSaltByVariableName = new HashMap<>();
                    // Unlike the boolean map, which is overwritten on every put, this map has
                    // entries removed when the new initializer has no computable length, so an
                    // older length for the same name is not reused.
                    private final Map<String, Integer> saltByteLengthByVariableName = new HashMap<>();

                    @Override
                    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                        // Clearing here keeps names recorded in one compilation unit from
                        // resolving in the next when the same visitor instance walks several
                        // units.
                        hardcodedSaltByVariableName.clear();
                        saltByteLengthByVariableName.clear();
                        return super.visitCompilationUnit(cu, ctx);
                    }

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations vd, ExecutionContext ctx) {
                        // Entries are recorded after the children are visited, so a constructor
                        // inside this declaration's own initializer cannot see the variable being
                        // declared.
                        J.VariableDeclarations result = super.visitVariableDeclarations(vd, ctx);
                        for (J.VariableDeclarations.NamedVariable nv : result.getVariables()) {
                            Expression init = nv.getInitializer();
                            // A declaration without an initializer, such as "byte[] salt;", leaves
                            // any earlier entry for that name in place.
                            if (init == null) {
                                continue;
                            }
                            hardcodedSaltByVariableName.put(nv.getSimpleName(), isHardcodedByteSource(init));
                            Integer length = byteArrayLength(init);
                            if (length != null) {
                                saltByteLengthByVariableName.put(nv.getSimpleName(), length);
                            } else {
                                saltByteLengthByVariableName.remove(nv.getSimpleName());
                            }
                        }
                        return result;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        J.NewClass nc = super.visitNewClass(newClass, ctx);
                        // Guards the argument indexing below against constructor calls with no
                        // arguments.
                        if (nc.getArguments() == null || nc.getArguments().isEmpty()) {
                            return nc;
                        }
                        if (PBE_PARAM_SPEC_CONSTRUCTOR.matches(nc)) {
                            return flagSaltIfNeeded(nc, nc.getArguments().get(0), "PBEParameterSpec");
                        }
                        if (PBE_KEY_SPEC_CONSTRUCTOR.matches(nc) && nc.getArguments().size() >= 2) {
                            return flagSaltIfNeeded(nc, nc.getArguments().get(1), "PBEKeySpec");
                        }
                        return nc;
                    }

                    private J.NewClass flagSaltIfNeeded(J.NewClass nc, Expression saltArg, String specName) {
                        // The hardcoded check wins. For example, new PBEParameterSpec(new
                        // byte[]{1, 2, 3}, 1000) is reported as hardcoded, not as too short,
                        // because this method returns first.
                        if (isHardcodedExpression(saltArg)) {
                            return SearchResult.found(nc,
                                    "Hardcoded salt in " + specName + ". Use SecureRandom to generate a unique salt.");
                        }
                        // Example: after "byte[] salt = new byte[8];", the call new PBEKeySpec(pw,
                        // salt, 1000, 256) is not hardcoded, since the array has no element list.
                        // Its length resolves to 8 through the map, and 8 < 16 is reported. A
                        // length that cannot be resolved (null) is never reported.
                        Integer length = resolveLength(saltArg);
                        if (length != null && length < MIN_SALT_LENGTH_BYTES) {
                            return SearchResult.found(nc,
                                    "Salt in " + specName + " is shorter than " + MIN_SALT_LENGTH_BYTES
                                            + " bytes. Use a salt of at least " + MIN_SALT_LENGTH_BYTES + " bytes.");
                        }
                        return nc;
                    }

                    private boolean isHardcodedExpression(Expression expr) {
                        if (isHardcodedByteSource(expr)) {
                            return true;
                        }
                        // A name lookup covers both salt and this.salt, since both give the simple
                        // name "salt".
                        String name = simpleNameIfTrackable(expr);
                        return name != null && Boolean.TRUE.equals(hardcodedSaltByVariableName.get(name));
                    }

                    private @Nullable Integer resolveLength(Expression expr) {
                        Integer direct = byteArrayLength(expr);
                        if (direct != null) {
                            return direct;
                        }
                        String name = simpleNameIfTrackable(expr);
                        return name == null ? null : saltByteLengthByVariableName.get(name);
                    }

                    // Any other expression shape, such as a method call result, returns null and
                    // so cannot be resolved through the maps.
                    private @Nullable String simpleNameIfTrackable(Expression expr) {
                        if (expr instanceof J.Identifier) {
                            return ((J.Identifier) expr).getSimpleName();
                        }
                        if (expr instanceof J.FieldAccess) {
                            return ((J.FieldAccess) expr).getSimpleName();
                        }
                        return null;
                    }

                    private boolean isHardcodedByteSource(Expression expr) {
                        if (expr instanceof J.NewArray) {
                            // new byte[]{...} with listed elements counts as inline; new byte[16]
                            // with only a dimension does not.
                            return ((J.NewArray) expr).getInitializer() != null;
                        }
                        // Only getBytes called directly on a string literal counts; calling it on
                        // a variable does not.
                        if (STRING_GET_BYTES.matches(expr) && ((J.MethodInvocation) expr).getSelect() instanceof J.Literal) {
                            return true;
                        }
                        return false;
                    }

                    private @Nullable Integer byteArrayLength(Expression expr) {
                        if (expr instanceof J.NewArray) {
                            J.NewArray na = (J.NewArray) expr;
                            if (na.getInitializer() != null) {
                                // The element count is the byte length; {1, 2, 3} gives 3.
                                return na.getInitializer().size();
                            }
                            if (na.getDimensions() != null && !na.getDimensions().isEmpty()) {
                                Expression dim = na.getDimensions().get(0).getIndex();
                                // Only a numeric literal dimension is read; new byte[SIZE] or new
                                // byte[n] gives null.
                                if (dim instanceof J.Literal && ((J.Literal) dim).getValue() instanceof Number) {
                                    return ((Number) ((J.Literal) dim).getValue()).intValue();
                                }
                            }
                        }
                        if (STRING_GET_BYTES.matches(expr)) {
                            J.MethodInvocation mi = (J.MethodInvocation) expr;
                            if (mi.getSelect() instanceof J.Literal && ((J.Literal) mi.getSelect()).getValue() instanceof String) {
                                // Counts UTF-8 bytes regardless of any charset passed in the
                                // source; "abc".getBytes() gives 3.
                                return ((String) ((J.Literal) mi.getSelect()).getValue()).getBytes(StandardCharsets.UTF_8).length;
                            }
                        }
                        return null;
                    }
                }
        );
    }
}
