/*
 * Rewrites Java source so that a java.net.URL built from servlet request input is checked before
 * use. The visitor runs only in files that call one of the six request getters. During the walk,
 * visitNewClass records each tainted URL declaration on its enclosing block. visitBlock then
 * inserts a guard call after each recorded declaration and flags the enclosing class, and
 * visitClassDeclaration appends the helper method once that flag is set. This works because each
 * visit method calls super first, so inner nodes report to outer cursors before the outer node
 * acts.
 */
package org.dorlerio.java.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesMethod;
import org.dorlerio.java.security.internal.CursorUtil;
import org.dorlerio.java.security.internal.MethodMatcherUtil;
import org.dorlerio.java.security.internal.TaintFlowUtil;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.MethodCall;
import org.dorlerio.java.tree.Statement;

/**
 * CWE-918: Server-Side Request Forgery (SSRF). Targets the common shape where a
 * servlet reads user input from {@code HttpServletRequest#getParameter},
 * {@code getHeader}, or {@code getQueryString} and passes it to {@code new URL(...)}.
 * Inserts a call to a guard helper right after the URL declaration; the helper
 * resolves every address for the host and rejects the IANA-reserved IPv4 / IPv6
 * ranges (loopback, link-local, private, unique-local, multicast, documentation,
 * NAT64, 6to4, Teredo, …).
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FixCwe918 extends Recipe {

    /**
     * Serves as the helper's name, the inserted call's name, and the name checked by
     * visitClassDeclaration and guarded, so it must stay equal to the method name written in
     * HELPER_SOURCE.
     */
    private static final String GUARD_NAME = "ssrfGuardValidateUrl";

    private static final MethodMatcher GET_PARAMETER = new MethodMatcher(
            "javax.servlet.ServletRequest getParameter(String)");
    private static final MethodMatcher GET_HEADER = new MethodMatcher(
            "javax.servlet.http.HttpServletRequest getHeader(String)");
    private static final MethodMatcher GET_QUERY_STRING = new MethodMatcher(
            "javax.servlet.http.HttpServletRequest getQueryString()");

    private static final MethodMatcher JAKARTA_GET_PARAMETER = new MethodMatcher(
            "jakarta.servlet.ServletRequest getParameter(String)");
    private static final MethodMatcher JAKARTA_GET_HEADER = new MethodMatcher(
            "jakarta.servlet.http.HttpServletRequest getHeader(String)");
    private static final MethodMatcher JAKARTA_GET_QUERY_STRING = new MethodMatcher(
            "jakarta.servlet.http.HttpServletRequest getQueryString()");

    /**
     * Used by matchSource and by the tainted-expression visitor; the precondition in getVisitor
     * lists the same six matchers separately, so adding a source means editing both places.
     */
    private static final List<MethodMatcher> SOURCE = Arrays.asList(
            GET_PARAMETER, GET_HEADER, GET_QUERY_STRING,
            JAKARTA_GET_PARAMETER, JAKARTA_GET_HEADER, JAKARTA_GET_QUERY_STRING);

    /**
     * Only the single-String constructor matches, so URLs built with the multi-argument or
     * URL-plus-String constructors are neither sinks nor rewritten.
     */
    private static final MethodMatcher URL_CONSTRUCTOR = new MethodMatcher(
            "java.net.URL <constructor>(java.lang.String)");

    /**
     * Name handed to TaintFlowUtil.analyze together with the flow spec below.
     */
    private static final String SSRF_FLOWS = "SSRF_REQUEST_TO_URL_FLOWS";
    /**
     * Cursor message key for the cache on the outer executable's cursor, so the analysis runs once
     * per executable body rather than once per URL constructor.
     */
    private static final String SSRF_TAINTED_EXPRESSIONS = "SSRF_TAINTED_EXPRESSIONS";

    /**
     * Defines the flow: each source call yields REQUEST_INPUT, and the sink passes on whatever
     * types reach the first argument of new URL(String).
     */
    @SuppressWarnings("java:S1192")
    private static final TaintFlowSpec REQUEST_INPUT_TO_URL = new TaintFlowSpec() {
        @SuppressWarnings("unchecked")
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            // A cursor whose value is a call matching any SOURCE matcher starts a flow; any other
            // node starts none.
            return cursor.getValue() instanceof MethodCall && MethodMatcherUtil.anyMatch(SOURCE, (MethodCall) cursor.getValue()) ?
                    Collections.singleton(SsrfTaint.REQUEST_INPUT) :
                    Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // Only argument 0 of a matching URL constructor is a sink, and it returns the incoming
            // types unchanged, so any flowing type is reported; everywhere else the empty set
            // means no sink.
            return context.isConstructorArgumentIndex(0) &&
                   cursor.getValue() instanceof MethodCall &&
                   URL_CONSTRUCTOR.matches((MethodCall) cursor.getValue()) ?
                    flowingTypes :
                    Collections.emptySet();
        }
    };

    private static final String HELPER_SOURCE =
            "private static void ssrfGuardValidateUrl(java.net.URL url) {\n" +
            "    String[] blockedCidrs = {\n" +
            "            \"0.0.0.0/8\",\n" +
            "            \"10.0.0.0/8\",\n" +
            "            \"100.64.0.0/10\",\n" +
            "            \"127.0.0.0/8\",\n" +
            "            \"169.254.0.0/16\",\n" +
            "            \"172.16.0.0/12\",\n" +
            "            \"192.0.0.0/24\",\n" +
            "            \"192.0.2.0/24\",\n" +
            "            \"192.168.0.0/16\",\n" +
            "            \"198.18.0.0/15\",\n" +
            "            \"198.51.100.0/24\",\n" +
            "            \"203.0.113.0/24\",\n" +
            "            \"224.0.0.0/3\",\n" +
            "            \"::/128\",\n" +
            "            \"::1/128\",\n" +
            "            \"::ffff:0:0/96\",\n" +
            "            \"64:ff9b::/96\",\n" +
            "            \"100::/64\",\n" +
            "            \"2001::/32\",\n" +
            "            \"2001:10::/28\",\n" +
            "            \"2001:db8::/32\",\n" +
            "            \"2002::/16\",\n" +
            "            \"fc00::/7\",\n" +
            "            \"fe80::/10\",\n" +
            "            \"fec0::/10\",\n" +
            "            \"ff00::/8\"\n" +
            "    };\n" +
            "    try {\n" +
            "        for (java.net.InetAddress addr : java.net.InetAddress.getAllByName(url.getHost())) {\n" +
            "            byte[] addrBytes = addr.getAddress();\n" +
            "            for (String cidr : blockedCidrs) {\n" +
            "                int slash = cidr.indexOf('/');\n" +
            "                byte[] prefixBytes = java.net.InetAddress.getByName(cidr.substring(0, slash)).getAddress();\n" +
            "                if (prefixBytes.length != addrBytes.length) {\n" +
            "                    continue;\n" +
            "                }\n" +
            "                int prefixLen = Integer.parseInt(cidr.substring(slash + 1));\n" +
            "                int fullBytes = prefixLen >>> 3;\n" +
            "                int remainingBits = prefixLen & 7;\n" +
            "                boolean match = true;\n" +
            "                for (int i = 0; i < fullBytes && match; i++) {\n" +
            "                    if (addrBytes[i] != prefixBytes[i]) {\n" +
            "                        match = false;\n" +
            "                    }\n" +
            "                }\n" +
            "                if (match && remainingBits > 0) {\n" +
            "                    int mask = 0xFF << (8 - remainingBits);\n" +
            "                    if ((addrBytes[fullBytes] & mask) != (prefixBytes[fullBytes] & mask)) {\n" +
            "                        match = false;\n" +
            "                    }\n" +
            "                }\n" +
            "                if (match) {\n" +
            "                    throw new SecurityException(\"Blocked request to internal address\");\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    } catch (java.net.UnknownHostException e) {\n" +
            "        throw new SecurityException(\"Unable to resolve host\", e);\n" +
            "    }\n" +
            "}";

    @Getter
    final String displayName = "Remediate server-side request forgery (SSRF)";

    @Getter
    final String description = "Inserts a guard that validates URLs constructed from user-controlled input do " +
                               "not resolve to internal, reserved, or otherwise unsafe network addresses, " +
                               "blocking server-side request forgery (SSRF) attacks. The block list covers " +
                               "IPv4 and IPv6, including IPv4-mapped IPv6 (`::ffff:0:0/96`), IPv6 ULA " +
                               "(`fc00::/7`), NAT64 (`64:ff9b::/96`), 6to4 (`2002::/16`), and Teredo " +
                               "(`2001::/32`) \u2014 all of which embed or translate to addresses that would " +
                               "otherwise bypass a na\u00efve `isSiteLocalAddress` / `isLoopbackAddress` check." +
                               "\n\n" +
                               "The guard does not by itself prevent DNS rebinding. `URL.openConnection()` " +
                               "re-resolves the host at connect time, so a rapidly shifting authoritative " +
                               "DNS response can answer with a public IP during validation and an internal " +
                               "IP at connect time. Closing this time-of-check / time-of-use window " +
                               "requires binding the TCP connection to the validated IP literal \u2014 " +
                               "typically via a hardened HTTP client with a custom DNS resolver " +
                               "(`HttpClient.Builder`, Apache HttpClient's `DnsResolver`, OkHttp's `Dns`, " +
                               "etc.) \u2014 and is HTTP-client-specific, so it is out of scope for this recipe." +
                               "\n\n" +
                               "The block list reflects IANA special-use registries at the time of this " +
                               "recipe's release and is not, and cannot be, permanently complete. New " +
                               "special-use ranges are assigned periodically \u2014 `3fff::/20` was added as " +
                               "IPv6 documentation space in 2024 (RFC 9637), for example \u2014 so the list " +
                               "will need ongoing maintenance to keep pace with the IANA IPv4 and IPv6 " +
                               "Special-Purpose Address Registries.";

    @Getter
    final Set<String> tags = Collections.singleton("CWE-918");

    @SuppressWarnings("java:S1192")
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Preconditions.check skips any source file that calls none of the six getters, so neither
        // the visitor nor the taint analysis runs there.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(GET_PARAMETER),
                        new UsesMethod<>(GET_HEADER),
                        new UsesMethod<>(GET_QUERY_STRING),
                        new UsesMethod<>(JAKARTA_GET_PARAMETER),
                        new UsesMethod<>(JAKARTA_GET_HEADER),
                        new UsesMethod<>(JAKARTA_GET_QUERY_STRING)
                ),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // Visiting the body first lets visitBlock, for blocks in this class, set
                        // needsHelper on this class's cursor before it is read here; because that
                        // message goes to the innermost enclosing class, a nested class gets its
                        // own helper.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                        Boolean needsHelper = getCursor().getMessage("needsHelper");
                        if (Boolean.TRUE.equals(needsHelper)) {
                            // Any method with the guard's simple name, whatever its parameters,
                            // counts as present, so the helper is added at most once per class and
                            // a repeated run leaves it alone.
                            for (Statement s : cd.getBody().getStatements()) {
                                if (s instanceof J.MethodDeclaration &&
                                    GUARD_NAME.equals(((J.MethodDeclaration) s).getSimpleName())) {
                                    // Helper already exists at class level; nothing to do.
                                    return cd;
                                }
                            }
                            // The cursor is rebuilt as class parent, updated class, body, so the
                            // context-sensitive template sees the current class; the helper lands
                            // after the body's last statement.
                            cd = cd.withBody(JavaTemplate.builder(HELPER_SOURCE)
                                    .contextSensitive()
                                    .build()
                                    .apply(new Cursor(new Cursor(getCursor().getParent(), cd), cd.getBody()),
                                            cd.getBody().getCoordinates().lastStatement()));
                        }
                        return cd;
                    }

                    @Override
                    public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                        // super runs first so that visitNewClass, reached while walking this
                        // block's statements, has already stored its list under taintedUrl on this
                        // block's cursor.
                        J.Block b = super.visitBlock(block, ctx);

                        // visitNewClass sets this message on the enclosing block during
                        // super.visitBlock. It holds the declarations whose URL argument is
                        // tainted and that no guard call follows yet.
                        List<J.VariableDeclarations> taintedUrlDecls = getCursor().getMessage("taintedUrl");
                        // No list means no unguarded tainted URL was declared directly in this
                        // block; nested blocks handle their own.
                        if (taintedUrlDecls == null) {
                            return b;
                        }

                        // Flags the innermost enclosing class so its visitClassDeclaration appends
                        // the helper after its body has been walked.
                        getCursor().putMessageOnFirstEnclosing(J.ClassDeclaration.class, "needsHelper", true);
                        // Inserts the call right after each declaration and passes the first
                        // variable declared there. Only that one variable of a multi-variable
                        // declaration is guarded.
                        for (J.VariableDeclarations taintedUrlDecl : taintedUrlDecls) {
                            // Each application returns a new block that the next iteration builds
                            // on, so several declarations in one block each get their own call;
                            // the any(java.net.URL) placeholder is filled with the variable's
                            // name.
                            b = JavaTemplate.builder(GUARD_NAME + "(#{any(java.net.URL)});")
                                    .contextSensitive()
                                    .build()
                                    .apply(new Cursor(getCursor().getParent(), b), taintedUrlDecl.getCoordinates().after(),
                                            taintedUrlDecl.getVariables().get(0).getName());
                        }
                        return b;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        if (URL_CONSTRUCTOR.matches(newClass)) {
                            // Only a URL created inside a variable declaration is handled; one
                            // passed straight to a call or assigned to an existing variable has no
                            // declaration to insert after and stays as is.
                            if (getCursor().firstEnclosing(J.VariableDeclarations.class) != null) {
                                // The set is computed lazily, only once a URL constructor inside a
                                // declaration is reached.
                                Set<Expression> taintedExpressions = computeTaintedExpressions();
                                Expression arg = newClass.getArguments().get(0);
                                // The argument must be a source call or a tainted identifier used
                                // directly. A composed expression such as base + input is never in
                                // the set.
                                // A declaration already guarded is not recorded, so the block's
                                // list holds those still to guard.
                                J.VariableDeclarations decl = getCursor().firstEnclosingOrThrow(J.VariableDeclarations.class);
                                if (taintedExpressions.contains(arg) &&
                                    !guarded(getCursor().firstEnclosingOrThrow(J.Block.class).getStatements(), decl)) {
                                    // dropParentUntil reaches the nearest block cursor, the same
                                    // one visitBlock reads after its super call;
                                    // computeMessageIfAbsent creates the list on first use so
                                    // later declarations in that block append to it.
                                    getCursor().dropParentUntil(J.Block.class::isInstance)
                                            .<List<J.VariableDeclarations>>computeMessageIfAbsent("taintedUrl", k -> new ArrayList<>()).add(decl);
                                }
                            }
                        }
                        // super still visits the arguments, so URL constructors nested inside this
                        // one's argument are examined as well.
                        return super.visitNewClass(newClass, ctx);
                    }

                    private Set<Expression> computeTaintedExpressions() {
                        // When findOuterExecutableBlock finds no enclosing executable body, the
                        // result is empty and nothing in that spot is rewritten.
                        return CursorUtil.findOuterExecutableBlock(getCursor())
                                .map(outerExecutable -> {
                                    // A set cached by an earlier URL constructor in the same body
                                    // is reused, even though it was built against the tree as it
                                    // stood then.
                                    Set<Expression> cached = outerExecutable.getMessage(SSRF_TAINTED_EXPRESSIONS);
                                    if (cached != null) {
                                        return cached;
                                    }

                                    // The analysis result is reduced to variable names, so
                                    // matching is by name: any identifier in the body whose name
                                    // equals a tainted variable is collected.
                                    Set<String> taintedVariables = TaintFlowUtil.taintedVariableNames(
                                            TaintFlowUtil.analyze(getCursor(), SSRF_FLOWS, REQUEST_INPUT_TO_URL));

                                    Set<Expression> tainted = new HashSet<>();
                                    new JavaIsoVisitor<Set<Expression>>() {
                                        @Override
                                        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Set<Expression> set) {
                                            // Source calls themselves go into the set, so new
                                            // URL(request.getParameter("u")) qualifies without an
                                            // intermediate variable.
                                            if (MethodMatcherUtil.anyMatch(SOURCE, method)) {
                                                set.add(method);
                                            }
                                            return super.visitMethodInvocation(method, set);
                                        }

                                        @Override
                                        public J.Identifier visitIdentifier(J.Identifier identifier, Set<Expression> set) {
                                            // A non-null field type limits this to identifiers
                                            // that refer to variables, so method or type names
                                            // equal to a tainted name are not added.
                                            if (identifier.getFieldType() != null &&
                                                taintedVariables.contains(identifier.getSimpleName())) {
                                                set.add(identifier);
                                            }
                                            return super.visitIdentifier(identifier, set);
                                        }
                                    }.visit(outerExecutable.getValue(), tainted, outerExecutable.getParentOrThrow());

                                    outerExecutable.putMessage(SSRF_TAINTED_EXPRESSIONS, tainted);
                                    return tainted;
                                })
                                .orElse(Collections.emptySet());
                    }
                }
        );
    }

    /**
     * A guard call directly after the declaration means an earlier pass already handled it. The
     * declaration is compared by reference, so it must be the same instance that sits in the block.
     */
    private static boolean guarded(List<Statement> stmts, J.VariableDeclarations decl) {
        // The bound of size() - 1 keeps i + 1 in range.
        for (int i = 0; i < stmts.size() - 1; i++) {
            // Identity comparison succeeds only when the decl taken from the cursor is the very
            // instance held in stmts.
            if (stmts.get(i) == decl &&
                stmts.get(i + 1) instanceof J.MethodInvocation &&
                GUARD_NAME.equals(((J.MethodInvocation) stmts.get(i + 1)).getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only taint type: matchSource emits it and matchSink passes it through unchanged.
     */
    private enum SsrfTaint implements TaintType {REQUEST_INPUT}
}
