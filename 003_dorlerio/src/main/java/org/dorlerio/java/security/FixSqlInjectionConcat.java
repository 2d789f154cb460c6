package org.dorlerio.java.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.marker.Markers;

/**
 * Companion fix to {@link FindSqlInjection}. Rewrites the four
 * {@code java.sql.Statement} sinks into a {@code PreparedStatement} when the
 * argument is a string concatenation built from a literal SQL prefix and
 * simple variable operands:
 *
 * <pre>
 * // before
 * Statement stmt = conn.createStatement();
 * ResultSet rs = stmt.executeQuery("SELECT * FROM users WHERE name = '" + name + "'");
 *
 * // after
 * PreparedStatement stmt = conn.prepareStatement("SELECT * FROM users WHERE name = ?");
 * stmt.setString(1, name);
 * ResultSet rs = stmt.executeQuery();
 * </pre>
 *
 * Operand cases:
 * <ul>
 *   <li>String / numeric / boolean / BigDecimal / java.sql.Date / Time / Timestamp
 *       operand &rarr; the matching typed setter, otherwise {@code setObject}</li>
 *   <li>LIKE wrapper {@code ... LIKE '%' + q + '%'} &rarr; strips the wildcard
 *       characters and quotes out of the SQL literal, adds {@code LIKE ?}, and
 *       binds the operand as {@code setString(N, "%" + q + "%")}</li>
 *   <li>Single-quoted literal {@code col = '" + var + "'} &rarr; strips the
 *       quotes and inserts {@code ?}</li>
 * </ul>
 *
 * Scope guard (whole-body walk):
 * <ul>
 *   <li>Local {@code Statement} declared with a single initialiser
 *       {@code <conn>.createStatement()}</li>
 *   <li>Exactly one execute / addBatch sink on that variable</li>
 *   <li>No other reference to the variable</li>
 * </ul>
 *
 * Cases not handled:
 * <ul>
 *   <li>A {@code Statement} used for more than one sink call</li>
 *   <li>A first operand that is not a literal containing a SQL keyword</li>
 *   <li>Operands that are not identifiers, field accesses or unchained method
 *       calls of a recognized type</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FixSqlInjectionConcat extends Recipe {

    private static final MethodMatcher EXECUTE_QUERY  = new MethodMatcher("java.sql.Statement executeQuery(String)");
    private static final MethodMatcher EXECUTE_UPDATE = new MethodMatcher("java.sql.Statement executeUpdate(String)");
    private static final MethodMatcher EXECUTE        = new MethodMatcher("java.sql.Statement execute(String)");
    private static final MethodMatcher ADD_BATCH      = new MethodMatcher("java.sql.Statement addBatch(String)");
    private static final MethodMatcher CREATE_STATEMENT = new MethodMatcher("java.sql.Connection createStatement(..)");

    /**
     * Keywords that flag the first literal of a concatenation as SQL.
     */
    private static final Pattern SQL_KEYWORD = Pattern.compile(
            "\\b(SELECT|INSERT|UPDATE|DELETE|MERGE|WITH)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * This is anchored at the end of the SQL built so far. It captures only the % and _ wildcards
     * after LIKE's opening quote.
     */
    private static final Pattern LIKE_OPEN = Pattern.compile(
            "(?i)\\bLIKE\\s+'([%_]*)$");
    /**
     * This is anchored at the start of the following literal. It captures wildcards up to the
     * closing quote.
     */
    private static final Pattern LIKE_CLOSE = Pattern.compile(
            "^([%_]*)'");

    /**
     * Class types mapped to the {@code PreparedStatement} setter used to bind
     * them; primitives are handled in {@link #recognizedSetter}.
     */
    private static final Map<String, String> BOXED_SETTERS = new LinkedHashMap<>();
    static {
        BOXED_SETTERS.put("java.lang.String",      "setString");
        BOXED_SETTERS.put("java.lang.CharSequence","setString");
        BOXED_SETTERS.put("java.lang.Integer",     "setInt");
        BOXED_SETTERS.put("java.lang.Short",       "setInt");
        BOXED_SETTERS.put("java.lang.Byte",        "setInt");
        BOXED_SETTERS.put("java.lang.Long",        "setLong");
        BOXED_SETTERS.put("java.lang.Double",      "setDouble");
        BOXED_SETTERS.put("java.lang.Float",       "setDouble");
        BOXED_SETTERS.put("java.lang.Boolean",     "setBoolean");
        BOXED_SETTERS.put("java.math.BigDecimal",  "setBigDecimal");
        BOXED_SETTERS.put("java.sql.Date",         "setDate");
        BOXED_SETTERS.put("java.sql.Time",         "setTime");
        BOXED_SETTERS.put("java.sql.Timestamp",    "setTimestamp");
    }

    /** Cursor message keys shared between the visitor hooks. */
    private static final String MSG_CANDIDATES = "fixSqlConcat.candidates";
    private static final String MSG_TARGETS    = "fixSqlConcat.targets";

    String displayName = "Replace SQL string concatenation with a `PreparedStatement`";
    String description = "Rewrites JDBC `Statement.executeQuery`/`executeUpdate`/`execute`/`addBatch` "
                       + "calls whose argument is a string concatenation built from a literal SQL "
                       + "prefix plus simple variable operands into a `PreparedStatement` with `?` "
                       + "placeholders and `setX(i, ...)` bindings. Only fixes the narrow safe subset "
                       + "where the `Statement` is a local variable from `Connection.createStatement()` "
                       + "used for a single SQL execution; other cases are left for the "
                       + "`FindSqlInjection` recipe to surface.";
    Set<String> tags = new HashSet<>(Arrays.asList("CWE-89", "RSPEC-S2077"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Source files that never reference java.sql.Statement are skipped without being visited.
        return Preconditions.check(new UsesType<>("java.sql.Statement", true),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Abstract and interface methods have no body and are left as they are.
                        if (method.getBody() == null) {
                            return super.visitMethodDeclaration(method, ctx);
                        }
                        List<Candidate> candidates = analyze(method.getBody());
                        if (candidates.isEmpty()) {
                            return super.visitMethodDeclaration(method, ctx);
                        }
                        // Each candidate is stored under both its declaration id and its sink-call
                        // id, so either visitor hook finds it with one lookup. The hooks then
                        // check which role the id plays, so a declaration id is never treated as a
                        // sink call.
                        Map<UUID, Candidate> byId = new HashMap<>();
                        for (Candidate c : candidates) {
                            byId.put(c.decl.getId(), c);
                            byId.put(c.executeCall.getId(), c);
                        }
                        // Stored on the method-declaration cursor; lookupCandidate reads it with
                        // getNearestMessage from any node nested inside this method.
                        getCursor().putMessage(MSG_CANDIDATES, byId);
                        // Import changes are queued only when at least one candidate was found, so
                        // untouched files keep their imports.
                        maybeRemoveImport("java.sql.Statement");
                        maybeAddImport("java.sql.PreparedStatement");
                        return super.visitMethodDeclaration(method, ctx);
                    }

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVar, ExecutionContext ctx) {
                        // The children are visited first, then the whole declaration is replaced.
                        J.VariableDeclarations vd = super.visitVariableDeclarations(multiVar, ctx);
                        Candidate c = lookupCandidate(vd.getId());
                        if (c == null || c.decl.getId() != vd.getId()) {
                            return vd;
                        }
                        // These casts hold because analyze only admits single-variable
                        // declarations whose initializer is a createStatement invocation. The
                        // select is the connection expression that is carried over into
                        // prepareStatement, and so are the result-set type, concurrency and
                        // holdability arguments, which prepareStatement takes after the SQL.
                        J.MethodInvocation create = (J.MethodInvocation) vd.getVariables().get(0).getInitializer();
                        List<Object> params = new ArrayList<>(create.getArguments());
                        params.add(0, create.getSelect());
                        // The variable name is kept, so the rewritten sink call still refers to
                        // the new PreparedStatement. The SQL is escaped because it is spliced into
                        // Java source text.
                        String src = "PreparedStatement " + c.name + " = #{any(java.sql.Connection)}.prepareStatement(\""
                                   + escape(c.plan.sql) + "\"" + ", #{any(int)}".repeat(create.getArguments().size()) + ");";
                        return JavaTemplate.builder(src)
                                .contextSensitive()
                                .imports("java.sql.PreparedStatement")
                                .build()
                                .apply(getCursor(), vd.getCoordinates().replace(), params.toArray());
                    }

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation mi, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(mi, ctx);
                        Candidate c = lookupCandidate(m.getId());
                        if (c == null || c.executeCall.getId() != m.getId()) {
                            return m;
                        }
                        // This has to run before the call is rewritten, while the cursor still
                        // sits on the invocation, so the enclosing block statement can be found.
                        recordTarget(c);
                        // The String argument is dropped and the method type's parameter list is
                        // cleared to match, so the call type-checks as the no-arg
                        // PreparedStatement form. The name's type is updated too so it stays
                        // consistent with the invocation.
                        JavaType.Method newType = m.getMethodType() == null ? null :
                                m.getMethodType()
                                        .withParameterTypes(Collections.emptyList())
                                        .withParameterNames(Collections.emptyList());
                        return m.withArguments(Collections.emptyList())
                                .withMethodType(newType)
                                .withName(m.getName().withType(newType));
                    }

                    @Override
                    public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                        J.Block b = super.visitBlock(block, ctx);
                        // recordTarget left this message on this block's cursor while the children
                        // were visited. Polling removes it so it is handled exactly once.
                        Map<UUID, Candidate> targets = getCursor().pollMessage(MSG_TARGETS);
                        if (targets == null || targets.isEmpty()) {
                            return b;
                        }
                        Cursor blockCursor = getCursor();
                        JavaType.ShallowClass sc = JavaType.ShallowClass.build("java.sql.PreparedStatement");
                        // This loops over the statement list captured before any insertions. The
                        // target statements keep their ids in the updated block, so their
                        // coordinates still resolve.
                        for (Statement target : b.getStatements()) {
                            Candidate c = targets.get(target.getId());
                            if (c == null) {
                                continue;
                            }
                            // A fresh identifier carrying the candidate's name and a
                            // PreparedStatement type becomes the receiver argument of each setter
                            // template.
                            J.Identifier stmtRef = new J.Identifier(Tree.randomId(), Space.EMPTY,
                                    Markers.EMPTY, Collections.emptyList(), c.name, sc, null);
                            List<Bind> binds = c.plan.binds;
                            // Parameter indexes are 1-based, as JDBC requires. Each setter is
                            // inserted immediately before the target statement, so successive
                            // inserts come out in ascending order: setX(1), setX(2), then the sink
                            // statement.
                            for (int i = 0; i < binds.size(); i++) {
                                Bind bind = binds.get(i);
                                String tmpl = setterTemplate(i + 1, bind);
                                b = JavaTemplate.builder(tmpl)
                                        .contextSensitive()
                                        .build()
                                        .apply(new Cursor(blockCursor.getParent(), b),
                                               target.getCoordinates().before(),
                                               stmtRef,
                                               bind.expression);
                            }
                        }
                        return b;
                    }

                    @SuppressWarnings("unchecked")
                    private @Nullable Candidate lookupCandidate(UUID id) {
                        Map<UUID, Candidate> byId = getCursor().getNearestMessage(MSG_CANDIDATES);
                        return byId == null ? null : byId.get(id);
                    }

                    private void recordTarget(Candidate c) {
                        // This walks up from the invocation to the nearest block. The last
                        // Statement seen before reaching the block is the block's direct child.
                        // For `ResultSet rs = stmt.executeQuery()`, the invocation is seen first
                        // and is then overwritten by the enclosing variable declaration.
                        Cursor blockCursor = getCursor().dropParentUntil(v -> v instanceof J.Block);
                        Statement stmtInBlock = null;
                        for (Cursor cur = getCursor(); cur != blockCursor; cur = cur.getParentOrThrow()) {
                            Object v = cur.getValue();
                            if (v instanceof Statement) {
                                stmtInBlock = (Statement) v;
                            }
                        }
                        if (stmtInBlock != null) {
                            @SuppressWarnings("unchecked")
                            Map<UUID, Candidate> targets = blockCursor.computeMessageIfAbsent(
                                    MSG_TARGETS, k -> new HashMap<UUID, Candidate>());
                            targets.put(stmtInBlock.getId(), c);
                        }
                    }
                });
    }

    /**
     * Single-pass walk that collects Statement vars, sink calls, and any
     * other identifier references so the "no other references" scope
     * constraint can be checked.
     */
    private static List<Candidate> analyze(J.Block body) {
        // Insertion-ordered so candidates come out in declaration order.
        Map<String, J.VariableDeclarations> decls = new LinkedHashMap<>();
        Map<String, List<J.MethodInvocation>> execs = new HashMap<>();
        Map<String, Integer> otherRefs = new HashMap<>();

        new JavaIsoVisitor<Integer>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVar, Integer counter) {
                J.VariableDeclarations vd = super.visitVariableDeclarations(multiVar, counter);
                // Only single-variable declarations whose declared type is java.sql.Statement are
                // tracked.
                if (vd.getVariables().size() != 1 ||
                        !TypeUtils.isOfClassType(vd.getType(), "java.sql.Statement")) {
                    return vd;
                }
                J.VariableDeclarations.NamedVariable nv = vd.getVariables().get(0);
                Expression init = nv.getInitializer();
                if (!(init instanceof J.MethodInvocation) ||
                        !CREATE_STATEMENT.matches((J.MethodInvocation) init)) {
                    return vd;
                }
                // Entries are seeded here so a Statement with no sink ends up with zero calls and
                // is rejected below.
                decls.put(nv.getSimpleName(), vd);
                execs.computeIfAbsent(nv.getSimpleName(), k -> new ArrayList<>());
                otherRefs.putIfAbsent(nv.getSimpleName(), 0);
                return vd;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation mi, Integer counter) {
                // Only sinks invoked directly on the variable's identifier are counted.
                if (mi.getSelect() instanceof J.Identifier) {
                    String name = ((J.Identifier) mi.getSelect()).getSimpleName();
                    if (decls.containsKey(name) && isExecuteSink(mi)) {
                        execs.computeIfAbsent(name, k -> new ArrayList<>()).add(mi);
                    }
                }
                // The children are visited afterwards, so the select identifier still reaches
                // visitIdentifier, which exempts it as a sink receiver.
                return super.visitMethodInvocation(mi, counter);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer counter) {
                String name = identifier.getSimpleName();
                if (!decls.containsKey(name)) {
                    return identifier;
                }
                // This takes the nearest J ancestor, skipping non-J cursor entries between the
                // identifier and its owning node.
                Object parent = getCursor().dropParentUntil(v -> v instanceof J).getValue();
                if (parent instanceof J.VariableDeclarations.NamedVariable &&
                        ((J.VariableDeclarations.NamedVariable) parent).getName() == identifier) {
                    return identifier; // declaration, not a use
                }
                if (parent instanceof J.MethodInvocation) {
                    J.MethodInvocation parentMi = (J.MethodInvocation) parent;
                    // Only the receiver of a sink call is exempt. Any other use, such as
                    // `stmt.close()` or passing stmt as an argument, counts as a reference.
                    if (parentMi.getSelect() == identifier && isExecuteSink(parentMi)) {
                        return identifier; // sink we'll handle
                    }
                }
                otherRefs.merge(name, 1, Integer::sum);
                return identifier;
            }
        }.visit(body, 0);

        List<Candidate> result = new ArrayList<>();
        for (Map.Entry<String, J.VariableDeclarations> e : decls.entrySet()) {
            String name = e.getKey();
            List<J.MethodInvocation> calls = execs.getOrDefault(name, Collections.emptyList());
            // A rewrite requires exactly one sink and no other reference. For example, one
            // executeQuery plus a `stmt.close()` gives an otherRefs count of 1, so the variable is
            // skipped. Two sinks give calls.size() == 2.
            if (calls.size() != 1 || otherRefs.getOrDefault(name, 0) != 0) {
                continue;
            }
            // Every sink matcher takes exactly one String argument, so index 0 exists.
            ConcatPlan plan = buildPlan(calls.get(0).getArguments().get(0));
            if (plan == null) {
                continue;
            }
            result.add(new Candidate(name, e.getValue(), calls.get(0), plan));
        }
        return result;
    }

    private static boolean isExecuteSink(J.MethodInvocation mi) {
        return EXECUTE_QUERY.matches(mi) || EXECUTE_UPDATE.matches(mi)
            || EXECUTE.matches(mi)       || ADD_BATCH.matches(mi);
    }

    /**
     * Decompose {@code "lit1" + op1 + "lit2" + op2 ...} into a SQL string
     * with {@code ?} placeholders and a list of binds. Returns {@code null}
     * if the shape isn't one we know how to bind.
     *
     * Per-operand logic:
     * <ul>
     *   <li>If the SQL so far ends in {@code LIKE '<wildcards>} and the next
     *       literal starts with {@code <wildcards>'}, strip both sides and bind
     *       the operand wrapped in those wildcards.</li>
     *   <li>Otherwise drop a quote directly before and after the operand and
     *       replace the operand with {@code ?}.</li>
     * </ul>
     */
    private static @Nullable ConcatPlan buildPlan(Expression sqlArg) {
        // The top level must be a `+`. A lone literal or a lone variable argument is not
        // rewritten.
        if (!(sqlArg instanceof J.Binary) ||
                ((J.Binary) sqlArg).getOperator() != J.Binary.Type.Addition) {
            return null;
        }
        List<Expression> operands = new ArrayList<>();
        // A parenthesised sub-concatenation stays a single operand. It is not an identifier, field
        // access or call, so isBindable rejects it.
        flatten(sqlArg, operands);

        // Require a SQL keyword in the first literal — also rules out
        // concats that don't start with a string literal.
        String firstLit = literalString(operands.get(0));
        if (firstLit == null || !SQL_KEYWORD.matcher(firstLit).find()) {
            return null;
        }

        // Any non-literal operand that can't be bound aborts the rewrite.
        boolean hasInterpolation = false;
        // All operands are validated before any SQL is built, so a rejected shape never yields a
        // partial plan.
        for (Expression op : operands) {
            if (literalString(op) != null) continue;
            hasInterpolation = true;
            if (!isBindable(op)) return null;
        }
        if (!hasInterpolation) {
            return null; // pure literal concat — nothing to parameterize
        }

        StringBuilder sql = new StringBuilder();
        List<Bind> binds = new ArrayList<>();
        // Worked example: ["SELECT * FROM users WHERE name = '", name, "'"]. The first literal is
        // copied, and at name there is no LIKE, so the trailing quote is removed and ? appended.
        // The next literal "'" is trimmed to "", giving "SELECT * FROM users WHERE name = ?".
        for (int i = 0; i < operands.size(); i++) {
            String lit = literalString(operands.get(i));
            if (lit != null) {
                sql.append(lit);
                continue;
            }
            String nextLit = i + 1 < operands.size() ? literalString(operands.get(i + 1)) : null;
            // LIKE handling is tried only when a literal follows the operand. An operand that ends
            // the concatenation always takes the plain path.
            LikeMatch like = nextLit == null ? null : detectLike(sql, nextLit);
            if (like != null) {
                // Strip the prefix wildcards plus the opening quote from the SQL tail.
                sql.setLength(sql.length() - like.prefix.length() - 1);
                sql.append('?');
                binds.add(new Bind(operands.get(i), like.prefix, like.suffix));
                // Trim the leading <suffix><quote> from the next literal.
                operands.set(i + 1, withLeadingCharsTrimmed(
                        (J.Literal) operands.get(i + 1), like.suffix.length() + 1));
            } else {
                // Single literal wrap: col = '" + v + "' → col = ?
                int len = sql.length();
                boolean quoted = len > 0 && sql.charAt(len - 1) == '\'';
                // Without a preceding quote, as in `id = " + id`, ? is appended with nothing
                // removed. An operand inside quotes after other text, as in `'Mr. " + v + "'`,
                // can't become a placeholder, so the rewrite is given up.
                if (quoted) {
                    sql.setLength(len - 1);
                } else if (sql.chars().filter(ch -> ch == '\'').count() % 2 != 0) {
                    return null;
                }
                sql.append('?');
                binds.add(new Bind(operands.get(i), "", ""));
                // Drop the next literal's leading quote if present; an opened quote must close
                // right after the operand.
                if (i + 1 < operands.size()) {
                    String next = literalString(operands.get(i + 1));
                    if (next != null && next.startsWith("'")) {
                        operands.set(i + 1, withLeadingCharTrimmed((J.Literal) operands.get(i + 1)));
                    } else if (quoted) {
                        return null;
                    }
                }
            }
        }
        return new ConcatPlan(sql.toString(), binds);
    }

    private static @Nullable LikeMatch detectLike(StringBuilder sql, String nextLiteral) {
        Matcher openMatch = LIKE_OPEN.matcher(sql);
        // An empty wildcard group also matches. `LIKE '" + q + "'` gives empty prefix and suffix,
        // so the bind uses the operand's typed setter.
        if (!openMatch.find()) return null;
        Matcher closeMatch = LIKE_CLOSE.matcher(nextLiteral);
        if (!closeMatch.find()) return null;
        return new LikeMatch(openMatch.group(1), closeMatch.group(1));
    }

    private static J.Literal withLeadingCharsTrimmed(J.Literal lit, int charsToTrim) {
        String v = lit.getValue() instanceof String ? (String) lit.getValue() : "";
        String trimmed = v.length() < charsToTrim ? "" : v.substring(charsToTrim);
        // The value source is rebuilt so the printed literal matches the trimmed value.
        return lit.withValue(trimmed).withValueSource("\"" + escape(trimmed) + "\"");
    }

    private static J.Literal withLeadingCharTrimmed(J.Literal lit) {
        String v = lit.getValue() instanceof String ? (String) lit.getValue() : "";
        String trimmed = v.isEmpty() ? v : v.substring(1);
        return lit.withValue(trimmed).withValueSource("\"" + escape(trimmed) + "\"");
    }

    /** In-order left-to-right flatten of a {@code Binary.Addition} tree. */
    private static void flatten(Expression e, List<Expression> out) {
        // `a + b + c` parses as ((a + b) + c). An in-order walk yields [a, b, c], which is source
        // order.
        if (e instanceof J.Binary && ((J.Binary) e).getOperator() == J.Binary.Type.Addition) {
            J.Binary b = (J.Binary) e;
            flatten(b.getLeft(), out);
            flatten(b.getRight(), out);
        } else {
            out.add(e);
        }
    }

    private static @Nullable String literalString(Expression e) {
        if (e instanceof J.Literal) {
            J.Literal lit = (J.Literal) e;
            // Only String literals count. A char or numeric literal is neither a literal here nor
            // bindable, so the whole plan is rejected.
            if (lit.getType() == JavaType.Primitive.String && lit.getValue() instanceof String) {
                return (String) lit.getValue();
            }
        }
        return null;
    }

    private static boolean isBindable(Expression op) {
        // Identifiers and field accesses are accepted whatever their type. Those without a
        // recognized setter fall back to setObject.
        if (op instanceof J.Identifier || op instanceof J.FieldAccess) {
            return true;
        }
        if (op instanceof J.MethodInvocation) {
            J.MethodInvocation mi = (J.MethodInvocation) op;
            // Chained method calls are left alone; a call must also return a
            // type with a recognized setter.
            return !(mi.getSelect() instanceof J.MethodInvocation) &&
                    recognizedSetter(op.getType()) != null;
        }
        return false;
    }

    private static String setterFor(Expression op) {
        String s = recognizedSetter(op.getType());
        return s != null ? s : "setObject";
    }

    /**
     * Build the setX(i, ...) template for a single bind:
     *
     * <ul>
     *   <li>no wildcards &rarr; the setter for the operand's type,
     *       {@code stmt.setX(N, expr)}</li>
     *   <li>prefix wildcard only &rarr; {@code stmt.setString(N, "%" + expr)}</li>
     *   <li>suffix wildcard only &rarr; {@code stmt.setString(N, expr + "%")}</li>
     *   <li>both &rarr; {@code stmt.setString(N, "%" + expr + "%")}</li>
     * </ul>
     *
     * The wildcard strings are escaped via {@link #escape}.
     */
    private static String setterTemplate(int paramIndex, Bind bind) {
        if (bind.prefixWildcard.isEmpty() && bind.suffixWildcard.isEmpty()) {
            return "#{any(java.sql.PreparedStatement)}." + setterFor(bind.expression)
                    + "(" + paramIndex + ", #{any()});";
        }
        StringBuilder t = new StringBuilder();
        t.append("#{any(java.sql.PreparedStatement)}.setString(").append(paramIndex).append(", ");
        if (!bind.prefixWildcard.isEmpty()) {
            t.append('"').append(escape(bind.prefixWildcard)).append("\" + ");
        }
        t.append("#{any()}");
        if (!bind.suffixWildcard.isEmpty()) {
            t.append(" + \"").append(escape(bind.suffixWildcard)).append('"');
        }
        t.append(");");
        return t.toString();
    }

    private static @Nullable String recognizedSetter(@Nullable JavaType t) {
        if (t instanceof JavaType.Primitive) {
            switch ((JavaType.Primitive) t) {
                // Narrower and floating types widen to the setter named here: short and byte use
                // setInt, float uses setDouble. char and other primitives return null.
                case Int: case Short: case Byte: return "setInt";
                case Long: return "setLong";
                case Double: case Float: return "setDouble";
                case Boolean: return "setBoolean";
                default: return null;
            }
        }
        if (t == null) {
            return null;
        }
        // Insertion order makes the first matching entry win deterministically.
        for (Map.Entry<String, String> e : BOXED_SETTERS.entrySet()) {
            if (TypeUtils.isOfClassType(t, e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Minimal escape for use inside a Java string literal: double quote,
     * backslash, newline, carriage return and tab.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    @Value
    private static class Bind {
        Expression expression;
        String prefixWildcard;
        String suffixWildcard;
    }

    @Value
    private static class ConcatPlan {
        String sql;
        List<Bind> binds;
    }

    @Value
    private static class Candidate {
        String name;
        J.VariableDeclarations decl;
        J.MethodInvocation executeCall;
        ConcatPlan plan;
    }

    @Value
    private static class LikeMatch {
        String prefix; // wildcard chars between LIKE's opening quote and the operand, e.g. "%"
        String suffix; // wildcard chars between the operand and the closing quote, e.g. "%"
    }
}
