package org.dorlerio.java.security.marshalling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.Preconditions;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.java.tree.TypeUtils;

/**
 * CWE-502: insecure Java deserialization via JMS {@code ObjectMessage#getObject}.
 * <p>
 * Detects the pattern and patches the factory construction sites:
 * <ol>
 *   <li><b>Scanning phase</b>: sets a run-wide "sink seen" flag when a
 *       {@code javax.jms.ObjectMessage#getObject()} (or
 *       {@code jakarta.jms.ObjectMessage#getObject()}) call appears inside a
 *       {@code MessageListener#onMessage} override.</li>
 *   <li><b>Editing phase</b>: only when the flag is set, looks for a local variable
 *       declaration initialized with a known factory type, or a direct
 *       {@code return new ...} of that type. If no known allowlist call already
 *       exists on that receiver, a guard call is inserted after the declaration;
 *       a direct return is rewritten into a declare-guard-return sequence.</li>
 * </ol>
 * Sink coverage:
 * <ul>
 *   <li>ActiveMQ Classic: {@code org.apache.activemq.ActiveMQConnectionFactory
 *       .setTrustedPackages(java.util.List<String>)} and
 *       {@code setTrustAllPackages(boolean)}.</li>
 *   <li>ActiveMQ Artemis: {@code org.apache.activemq.artemis.jms.client
 *       .ActiveMQConnectionFactory.setDeserializationAllowList(String)}.</li>
 * </ul>
 * IBM MQ's {@code com.ibm.mq.jms.MQConnectionFactory} is not supported.
 * <p>
 * The user-configurable {@code allowedPackages} option is a comma-separated list of
 * package prefixes considered safe. Defaults to {@code java.util} and {@code java.lang}.
 * <p>
 * Not backwards-compatible: inserts new statements that change observable
 * behavior (explicit deserialization allowlist).
 */
@Value
@EqualsAndHashCode(callSuper = false)
public final class FixInsecureJmsDeserialization extends ScanningRecipe<FixInsecureJmsDeserialization.Acc> {

    private static final String ACTIVEMQ_CLASSIC = "org.apache.activemq.ActiveMQConnectionFactory";
    private static final String ACTIVEMQ_ARTEMIS = "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory";

    private static final MethodMatcher GET_OBJECT =
            new MethodMatcher("*.jms.ObjectMessage getObject()");
    /**
     * The second argument makes the matcher also accept methods that override
     * MessageListener.onMessage, which is how listener implementations are recognised.
     */
    private static final MethodMatcher ON_MESSAGE =
            new MethodMatcher("*.jms.MessageListener onMessage(..)", true);

    private static final List<String> DEFAULT_ALLOWED_PACKAGES =
            Arrays.asList("java.util", "java.lang");

    @Option(displayName = "Allowed packages",
            description = "Comma-separated list of package prefixes whose classes are safe to deserialize. " +
                    "Defaults to a minimal safe baseline (`java.util`, `java.lang`) when unspecified.",
            example = "com.acme.dto,java.util,java.lang",
            required = false)
    @Nullable String allowedPackages;

    @Getter
    final String displayName = "Restrict deserialized classes for JMS `ObjectMessage`";

    @Getter
    final String description = "Patches `ActiveMQConnectionFactory` instantiations to install a deserialization " +
            "allowlist when the same compilation run contains a `javax.jms.ObjectMessage#getObject` " +
            "(or `jakarta.jms.ObjectMessage#getObject`) call inside a `MessageListener#onMessage` " +
            "override. Targets ActiveMQ Classic (`org.apache.activemq.ActiveMQConnectionFactory.setTrustedPackages`) " +
            "and ActiveMQ Artemis (`org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory" +
            ".setDeserializationAllowList`). IBM MQ (`com.ibm.mq.jms.MQConnectionFactory`) is not yet " +
            "supported. The recipe handles two factory instantiation shapes: a local variable declaration " +
            "(`ActiveMQConnectionFactory f = new ActiveMQConnectionFactory(...)`) and a direct return " +
            "(`return new ActiveMQConnectionFactory(...)`), the latter refactored into a declare-then-return. " +
            "Skips factories that already configure a trusted-packages / allowlist call.";

    @Getter
    final Set<String> tags = new HashSet<>(Arrays.asList("security", "CWE-502"));

    @Override
    public Acc getInitialValue(ExecutionContext ctx) {
        return new Acc();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Acc acc) {
        // Only sources that reference an ObjectMessage type are scanned, which keeps the scanning
        // phase cheap.
        return Preconditions.check(new UsesType<>("*.jms.ObjectMessage", true),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // The flag only ever goes from false to true, so once it is set, further
                        // scanning can add nothing and is skipped.
                        if (acc.anySinkSeen) {
                            return method;
                        }
                        if (GET_OBJECT.matches(method)) {
                            // Only the nearest enclosing method declaration is checked. A
                            // getObject() inside a lambda in onMessage counts, but one in a helper
                            // method called from onMessage does not.
                            J.MethodDeclaration enclosing = getCursor().firstEnclosing(J.MethodDeclaration.class);
                            if (enclosing != null && enclosing.getMethodType() != null &&
                                    ON_MESSAGE.matches(enclosing.getMethodType())) {
                                acc.anySinkSeen = true;
                            }
                        }
                        return super.visitMethodInvocation(method, ctx);
                    }
                });
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Acc acc) {
        // getVisitor runs only after the scanner has seen every source. A single listener sink
        // anywhere in the run therefore enables patching of factories in every source, related or
        // not.
        if (!acc.anySinkSeen) {
            return TreeVisitor.noop();
        }
        List<String> packages = parsePackages();

        // Sources that never reference an ActiveMQ type are not visited at all.
        return Preconditions.check(new UsesType<>("org.apache.activemq..*", true),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                        // Visits nested blocks first, so inner declarations and returns are
                        // patched before this block's own statements are examined.
                        J.Block b = super.visitBlock(block, ctx);

                        // Pre-scan the block for guard statements already present.
                        // Once a guard (Classic setTrustedPackages / setTrustAllPackages,
                        // Artemis setDeserializationAllowList) is in place, any subsequent
                        // rerun against the same receiver skips insertion.
                        Set<String> alreadyGuarded = collectGuardedVariables(b.getStatements());

                        // Walks the statements backwards because each edit only inserts after
                        // index i or replaces the statement at i, so the earlier indices still to
                        // be visited stay valid in the rebuilt block.
                        for (int i = b.getStatements().size() - 1; i >= 0; i--) {
                            Statement stmt = b.getStatements().get(i);

                            // Pattern A: local variable declaration
                            //   ActiveMQConnectionFactory <name> = new ActiveMQConnectionFactory(...);
                            if (stmt instanceof J.VariableDeclarations) {
                                J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                                // A multi-variable declaration is skipped, so the guard always
                                // targets exactly one name.
                                if (vd.getVariables().size() != 1) {
                                    continue;
                                }
                                J.VariableDeclarations.NamedVariable nv = vd.getVariables().get(0);
                                if (!(nv.getInitializer() instanceof J.NewClass)) {
                                    continue;
                                }
                                FactoryKind kind = factoryKind(((J.NewClass) nv.getInitializer()).getType());
                                if (kind == null) {
                                    continue;
                                }
                                // The template is rebuilt for each declaration because the guard
                                // text embeds the variable name.
                                String guard = guardCallSource(kind, nv.getSimpleName(), packages);
                                JavaTemplate guardTemplate = JavaTemplate.builder(guard)
                                        .contextSensitive()
                                        .imports("java.util.Arrays")
                                        .build();

                                // Idempotency: skip if receiver already guarded (pre-scan hit) OR
                                // if any later statement in the block already matches the guard.
                                if (alreadyGuarded.contains(nv.getSimpleName())) {
                                    continue;
                                }
                                // Matches only later statements with exactly this guard text, the
                                // same receiver and package list. A guard with a different package
                                // list is not caught here.
                                if (subsequentStatementMatchesTemplate(b, i, guardTemplate)) {
                                    continue;
                                }

                                maybeAddImport("java.util.Arrays");
                                // The cursor is rebuilt around the current b rather than the
                                // original block, because earlier iterations may already have
                                // replaced it.
                                b = guardTemplate.apply(
                                        new Cursor(getCursor().getParent(), b),
                                        stmt.getCoordinates().after());
                                continue;
                            }

                            // Pattern B: direct return
                            //   return new ActiveMQConnectionFactory(...);
                            // Refactored to a declare-then-return so the guard has a named target:
                            //   ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(...);
                            //   factory.setTrustedPackages(Arrays.asList("java.util", "java.lang"));
                            //   return factory;
                            if (stmt instanceof J.Return) {
                                J.Return ret = (J.Return) stmt;
                                if (!(ret.getExpression() instanceof J.NewClass)) {
                                    continue;
                                }
                                J.NewClass nc = (J.NewClass) ret.getExpression();
                                FactoryKind kind = factoryKind(nc.getType());
                                if (kind == null) {
                                    continue;
                                }
                                // The FQN follows the matched kind, so the simple type name in the
                                // template and the added import always agree.
                                String fqn = kind == FactoryKind.CLASSIC ? ACTIVEMQ_CLASSIC : ACTIVEMQ_ARTEMIS;
                                // Pattern B skips the alreadyGuarded check because a returned
                                // expression has no name to key on. The name is chosen fresh:
                                // "factory", or "factory2", "factory3" and so on if taken.
                                String varName = uniqueLocal(getCursor(), "factory");
                                String guard = guardCallSource(kind, varName, packages);

                                maybeAddImport(fqn);
                                maybeAddImport("java.util.Arrays");

                                // #{any(...)} is filled with the original new-expression, so
                                // constructor arguments carry over. For Classic the first line
                                // reads "ActiveMQConnectionFactory factory = new
                                // ActiveMQConnectionFactory(...);".
                                JavaTemplate tmpl = JavaTemplate.builder(
                                                fqn.substring(fqn.lastIndexOf('.') + 1) + " " + varName + " = #{any(" + fqn + ")};\n" +
                                                        guard + "\n" +
                                                        "return " + varName + ";")
                                        .contextSensitive()
                                        .imports(fqn, "java.util.Arrays")
                                        .build();
                                b = tmpl.apply(
                                        new Cursor(getCursor().getParent(), b),
                                        stmt.getCoordinates().replace(), nc);
                            }
                        }
                        return b;
                    }

                    private boolean subsequentStatementMatchesTemplate(J.Block block, int afterIndex, JavaTemplate template) {
                        for (int j = afterIndex + 1; j < block.getStatements().size(); j++) {
                            Statement candidate = block.getStatements().get(j);
                            Cursor candidateCursor = new Cursor(
                                    new Cursor(getCursor().getParent(), block), candidate);
                            if (template.matches(candidateCursor)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    private static @Nullable FactoryKind factoryKind(@Nullable JavaType type) {
        if (TypeUtils.isOfClassType(type, ACTIVEMQ_CLASSIC)) {
            return FactoryKind.CLASSIC;
        }
        if (TypeUtils.isOfClassType(type, ACTIVEMQ_ARTEMIS)) {
            return FactoryKind.ARTEMIS;
        }
        return null;
    }

    /**
     * Classic with the defaults yields f.setTrustedPackages(Arrays.asList("java.util",
     * "java.lang")). Artemis yields f.setDeserializationAllowList("java.util.*;java.lang.*;!*").
     */
    private static String guardCallSource(FactoryKind kind, String var, List<String> packages) {
        switch (kind) {
            case CLASSIC: {
                String list = packages.stream()
                        .map(p -> "\"" + p + "\"")
                        .collect(Collectors.joining(", "));
                return var + ".setTrustedPackages(Arrays.asList(" + list + "));";
            }
            // Reached only for ARTEMIS, since factoryKind returns no other non-null kind.
            default: {
                String pattern = packages.stream()
                        .map(p -> p + ".*")
                        .collect(Collectors.joining(";")) + ";!*";
                return var + ".setDeserializationAllowList(\"" + pattern + "\");";
            }
        }
    }

    /**
     * Walks a block's statements and collects the names of local variables that
     * already have a deserialization-guard call somewhere in the block. Covers
     * {@code setTrustedPackages}, {@code setTrustAllPackages}, and Artemis
     * {@code setDeserializationAllowList} when the receiver is a bare identifier.
     */
    private static Set<String> collectGuardedVariables(List<Statement> statements) {
        // Only direct statements of this block are inspected, regardless of position, and they are
        // keyed by method simple name plus receiver name alone. A guard inside a nested block or
        // on a chained or field receiver is not recorded.
        Set<String> guarded = new HashSet<>();
        for (Statement stmt : statements) {
            if (!(stmt instanceof J.MethodInvocation)) {
                continue;
            }
            J.MethodInvocation mi = (J.MethodInvocation) stmt;
            if (!GUARD_METHOD_NAMES.contains(mi.getSimpleName())) {
                continue;
            }
            if (mi.getSelect() instanceof J.Identifier) {
                guarded.add(((J.Identifier) mi.getSelect()).getSimpleName());
            }
        }
        return guarded;
    }

    /**
     * Read only from methods, so declaring it after its first textual use is fine. Static
     * initialization completes before any call.
     */
    private static final Set<String> GUARD_METHOD_NAMES = new HashSet<>(Arrays.asList(
            "setTrustedPackages",
            "setTrustAllPackages",
            "setDeserializationAllowList"
    ));

    private List<String> parsePackages() {
        // Null, empty or whitespace-only input falls back to the defaults.
        if (StringUtils.isBlank(allowedPackages)) {
            return DEFAULT_ALLOWED_PACKAGES;
        }
        List<String> out = new ArrayList<>();
        // Entries are trimmed and blanks dropped: " com.acme , ,java.util" gives [com.acme,
        // java.util]. Input with no non-blank entry, such as ",,", also falls back to the
        // defaults.
        for (String p : allowedPackages.split(",")) {
            String trimmed = p.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out.isEmpty() ? DEFAULT_ALLOWED_PACKAGES : out;
    }

    private static String uniqueLocal(Cursor cursor, String base) {
        // Collects every variable name declared anywhere in the enclosing method, including nested
        // scopes. This is stricter than needed, but it guarantees the new local shadows nothing.
        Set<String> taken = new JavaIsoVisitor<Set<String>>() {
            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable nv, Set<String> names) {
                names.add(nv.getSimpleName());
                return super.visitVariable(nv, names);
            }
        }.reduce(cursor.firstEnclosing(J.MethodDeclaration.class), new HashSet<>());
        if (!taken.contains(base)) {
            return base;
        }
        // Always terminates, since the set of taken names is finite. Numbering starts at 2 so the
        // first alternative reads "factory2".
        for (int i = 2; ; i++) {
            String candidate = base + i;
            if (!taken.contains(candidate)) {
                return candidate;
            }
        }
    }

    private enum FactoryKind {
        CLASSIC, ARTEMIS
    }

    /**
     * Scanning-phase accumulator: set once an {@code ObjectMessage.getObject()}
     * call has been observed in any {@code onMessage}.
     */
    public static class Acc {
        /**
         * Written only by the scanner and read by getVisitor after scanning completes.
         */
        boolean anySinkSeen;
    }
}
