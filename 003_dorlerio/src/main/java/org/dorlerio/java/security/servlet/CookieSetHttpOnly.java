package org.dorlerio.java.security.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.taint.SinkContext;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.analysis.java.taint.TaintFlow;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.analysis.java.taint.TaintType;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.JavaTemplate;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesMethod;
import org.dorlerio.java.security.internal.CursorUtil;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;
import org.dorlerio.java.tree.MethodCall;
import org.dorlerio.java.tree.TextComment;
import org.dorlerio.marker.Markers;

@Getter
public class CookieSetHttpOnly extends Recipe {

    final String displayName = "Cookies missing HttpOnly flag";

    final String description = "Check for use of cookies without the HttpOnly flag. " +
            "Cookies should be marked as HttpOnly to prevent client-side scripts from accessing them, " +
            "reducing the risk of cross-site scripting (XSS) attacks.";

    final Set<String> tags = new HashSet<>(Arrays.asList("CWE-1004", "RSPEC-S3330"));

    private static final MethodMatcher NEW_COOKIE = new MethodMatcher(
            "javax.servlet.http.Cookie <constructor>(..)");

    private static final MethodMatcher SET_HTTP_ONLY = new MethodMatcher(
            "javax.servlet.http.Cookie setHttpOnly(boolean)");

    /**
     * The literal comment text embedded to flag cookies that cannot be auto-fixed.
     */
    static final String TODO_COMMENT = " TODO CWE-1004: Cookie HttpOnly cannot be auto-applied here; " +
            "call setHttpOnly(true) manually ";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(NEW_COOKIE), new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Abstract and interface methods have no body, so there is no control flow to
                // analyze.
                if (method.getBody() == null) {
                    return method;
                }
                // Computes taint flows from each new Cookie to the receiver of setHttpOnly within
                // this method. visitNewClass reads them through getNearestMessage under the key
                // "cookieFlows".
                List<TaintFlow> flows = ControlFlowSupport.analyze(
                        getCursor(),
                        Collections.emptyList(),
                        (cursor, cfg) -> {
                            JavaSourceFile cu = cursor.firstEnclosingOrThrow(JavaSourceFile.class);
                            TaintAnalysis analysis = new TaintAnalysis(cfg, COOKIE_FLOW_SPEC, cu);
                            return analysis.analyze().getFlows();
                        }
                );
                getCursor().putMessage("cookieFlows", flows);
                return super.visitMethodDeclaration(method, ctx);
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                // Static and instance initializer blocks are not part of any method declaration,
                // so their cookie flows are analyzed here.
                if (J.Block.isStaticOrInitBlock(getCursor())) {
                    List<TaintFlow> flows = ControlFlowSupport.analyze(
                            getCursor(),
                            Collections.emptyList(),
                            (cursor, cfg) -> {
                                JavaSourceFile cu = cursor.firstEnclosingOrThrow(JavaSourceFile.class);
                                TaintAnalysis analysis = new TaintAnalysis(cfg, COOKIE_FLOW_SPEC, cu);
                                return analysis.analyze().getFlows();
                            }
                    );
                    // The message goes on the initializer block's own cursor, so constructors
                    // inside it find these flows first.
                    getCursor().putMessage("cookieFlows", flows);
                }
                J.Block b = super.visitBlock(block, ctx);
                // visitNewClass stores "noHttpOnly" on the nearest enclosing block during
                // super.visitBlock: each declaration with its non-true setHttpOnly call, or null.
                // That is why it can only be read after that call.
                Map<J.VariableDeclarations, J.MethodInvocation> noHttpOnly = getCursor().getMessage("noHttpOnly");
                if (noHttpOnly != null) {
                    for (Map.Entry<J.VariableDeclarations, J.MethodInvocation> cookie : noHttpOnly.entrySet()) {
                        J.MethodInvocation setHttpOnlyFalse = cookie.getValue();
                        // Without an existing non-true setHttpOnly call, a new statement is inserted
                        // after the declaration. Otherwise that call's argument is replaced, so no
                        // second call is added.
                        if (setHttpOnlyFalse == null) {
                            // The javaee-api classpath lets the template attribute types to
                            // javax.servlet.http.Cookie.
                            JavaTemplate setHttpOnlyCall = JavaTemplate.builder("#{any(javax.servlet.http.Cookie)}.setHttpOnly(true);")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "javaee-api"))
                                    .build();
                            // The first declared variable's name becomes the receiver, for example "c"
                            // in Cookie c = new Cookie(...).
                            b = setHttpOnlyCall.apply(new Cursor(getCursor().getParent(), b), cookie.getKey().getCoordinates().after(),
                                            cookie.getKey().getVariables().get(0).getName());
                        } else {
                            b = JavaTemplate.apply(
                                    "true", new Cursor(getCursor().getParent(), b), setHttpOnlyFalse.getCoordinates().replaceArguments());
                        }
                    }
                }
                return b;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                if (!NEW_COOKIE.matches(newClass)) {
                    return super.visitNewClass(newClass, ctx);
                }
                // new Cookie(...) instances inside array initializers like new Cookie[] {} are flagged with a TODO comment
                if (getCursor().firstEnclosing(J.NewArray.class) != null) {
                    return addTodoComment(newClass);
                }
                // Only handle the simple case where the Cookie instance is assigned to a local variable.
                // Cookie assignments to fields, arrays, array indexes, or instance variables are complex and would require
                // tracking subsequent usages of the Cookie (which may be done in various ways) to determine if setHttpOnly was called.
                // If not covering the simple case, add a TODO comment to flag the cookie.
                if (!CursorUtil.isLocalVariableInitializer(getCursor())) {
                    return addTodoComment(newClass);
                }
                // This is null when no enclosing method or initializer stored flows. The cookie
                // then counts as not HttpOnly.
                List<TaintFlow> flows = getCursor().getNearestMessage("cookieFlows");
                boolean isSecure = false;
                J.MethodInvocation setHttpOnlyFalse = null;
                if (flows != null) {
                    for (TaintFlow flow : flows) {
                        Tree source = flow.getSource();
                        // Identity comparison works because the flows point at the same tree
                        // instances being visited. Only flows starting at this constructor count.
                        if (source != newClass) {
                            continue;
                        }
                        Tree sink = flow.getSink();
                        if (sink instanceof J.MethodInvocation) {
                            J.MethodInvocation mi = (J.MethodInvocation) sink;
                            if (SET_HTTP_ONLY.matches(mi)) {
                                Expression arg = mi.getArguments().get(0);
                                // Only the literal true counts. A variable or expression holding
                                // true is treated like any other argument and gets rewritten.
                                if (arg instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) arg).getValue())) {
                                    // setHttpOnly(true) — cookie is already secure
                                    isSecure = true;
                                    continue;
                                }
                                // any other argument — note for later fixing
                                setHttpOnlyFalse = mi;
                            }
                        }
                    }
                }
                // Records the declaration with its own non-true call, so the enclosing visitBlock
                // can replace that call's argument or insert setHttpOnly(true) after it.
                if (!isSecure) {
                    getCursor().dropParentUntil(J.Block.class::isInstance).<Map<J.VariableDeclarations, J.MethodInvocation>>computeMessageIfAbsent(
                            "noHttpOnly", k -> new LinkedHashMap<>()).put(getCursor().firstEnclosingOrThrow(J.VariableDeclarations.class), setHttpOnlyFalse);
                }
                return super.visitNewClass(newClass, ctx);
            }
        });
    }

    /**
     * Adds a TODO block comment in front of the given {@code new javax.servlet.http.Cookie(...)}
     * expression, unless that comment is already present.
     */
    static J.NewClass addTodoComment(J.NewClass newClass) {
        // If this cookie has already been commented, then we don't want to add a duplicate comment here.
        boolean alreadyTodoed = newClass.getPrefix().getComments().stream()
                .filter(TextComment.class::isInstance)
                .map(c -> ((TextComment) c).getText().trim())
                .anyMatch(TODO_COMMENT.trim()::equals);
        // Comparing trimmed text keeps repeated runs from stacking identical comments.
        if (alreadyTodoed) {
            return newClass;
        }
        // The true flag makes this a block comment, and the " " suffix separates it from the
        // expression.
        TextComment comment = new TextComment(
                true, TODO_COMMENT, " ", Markers.EMPTY);
        return newClass.withPrefix(newClass.getPrefix().withComments(ListUtils.concat(
                newClass.getPrefix().getComments(), comment
        )));
    }

    /**
     * Sources are every new Cookie expression. Sinks are setHttpOnly calls whose receiver the
     * cookie reaches.
     */
    private static final TaintFlowSpec COOKIE_FLOW_SPEC = new TaintFlowSpec() {
        @Override
        public Set<? extends TaintType> matchSource(Cursor cursor) {
            if (cursor.getValue() instanceof J.NewClass && NEW_COOKIE.matches((MethodCall) cursor.getValue())) {
                return Collections.singleton(CookieTaint.INSTANCE);
            }
            return Collections.emptySet();
        }

        @Override
        public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
            // The cookie must be the call's target; passing it as an argument does not count.
            if (context.isReceiver() && cursor.getValue() instanceof MethodCall) {
                if (SET_HTTP_ONLY.matches((MethodCall) cursor.getValue())) {
                    return flowingTypes;
                }
            }
            return Collections.emptySet();
        }
    };

    /**
     * Cookies use a single taint type, so the flowing set is either this one value or empty.
     */
    private enum CookieTaint implements TaintType { INSTANCE }
}
