// Stand-in for the org.dorlerio taint-analysis library (it can't be had): a small
// intra-procedural forward analysis over one body, in source order. Taint starts where the spec's
// matchSource answers, follows local variable initializers and assignments, string concatenation,
// parentheses, casts and calls on a tainted receiver, and is reported where a call's receiver or
// argument carries it and the spec's matchSink answers.
package org.dorlerio.analysis.java.taint;

import lombok.Value;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaintAnalysis {
    private final ControlFlowSupport.ControlFlow cfg;
    private final TaintFlowSpec spec;

    /**
     * The source file is accepted as callers pass it; the analysis needs only the body.
     */
    public TaintAnalysis(ControlFlowSupport.ControlFlow cfg, TaintFlowSpec spec, JavaSourceFile cu) {
        this.cfg = cfg;
        this.spec = spec;
    }

    @Value
    public static class Result {
        List<TaintFlow> flows;
    }

    public Result analyze() {
        // Per tree or variable: each source reaching it, with the variables passed on the way.
        Map<Tree, Map<Tree, List<String>>> taint = new IdentityHashMap<>();
        Map<String, Map<Tree, List<String>>> variables = new HashMap<>();
        Map<Tree, Set<TaintType>> sourceTypes = new IdentityHashMap<>();
        List<TaintFlow> flows = new ArrayList<>();
        Cursor body = cfg.getCursor();
        new JavaIsoVisitor<Integer>() {
            @Override
            public <T extends J> T visitChildren(T tree, Integer p) {
                T t = super.visitChildren(tree, p);
                Map<Tree, List<String>> own = new LinkedHashMap<>();
                if (tree instanceof J.MethodInvocation) {
                    J.MethodInvocation mi = (J.MethodInvocation) tree;
                    sinks(mi, mi.getSelect(), mi.getArguments(), SinkContext.Position.ARGUMENT);
                    own.putAll(of(mi.getSelect()));
                } else if (tree instanceof J.NewClass) {
                    sinks(tree, null, ((J.NewClass) tree).getArguments(), SinkContext.Position.CONSTRUCTOR_ARGUMENT);
                } else if (tree instanceof J.Binary || tree instanceof J.Other && tree instanceof Expression) {
                    tree.parts().forEach(part -> own.putAll(of(part)));
                } else if (tree instanceof J.VariableDeclarations.NamedVariable) {
                    J.VariableDeclarations.NamedVariable v = (J.VariableDeclarations.NamedVariable) tree;
                    variables.put(v.getSimpleName(), through(of(v.getInitializer()), v.getSimpleName()));
                } else if (tree instanceof J.Assignment && ((J.Assignment) tree).getVariable() instanceof J.Identifier) {
                    String name = ((J.Identifier) ((J.Assignment) tree).getVariable()).getSimpleName();
                    variables.put(name, through(of(((J.Assignment) tree).getAssignment()), name));
                }
                Set<TaintType> types = Collections.unmodifiableSet(new LinkedHashSet<>(spec.matchSource(getCursor())));
                if (!types.isEmpty()) {
                    sourceTypes.put(tree, types);
                    own.put(tree, Collections.emptyList());
                }
                taint.put(tree, own);
                return t;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                if (identifier.getFieldType() != null && variables.containsKey(identifier.getSimpleName())) {
                    taint.put(identifier, variables.get(identifier.getSimpleName()));
                }
                return identifier;
            }

            private Map<Tree, List<String>> of(Object tree) {
                return tree == null ? Collections.emptyMap() : taint.getOrDefault(tree, Collections.emptyMap());
            }

            private Map<Tree, List<String>> through(Map<Tree, List<String>> sources, String variable) {
                Map<Tree, List<String>> out = new LinkedHashMap<>();
                sources.forEach((source, path) -> {
                    List<String> longer = new ArrayList<>(path);
                    longer.add(variable);
                    out.put(source, longer);
                });
                return out;
            }

            private void sinks(J call, Expression receiver, List<Expression> arguments, SinkContext.Position position) {
                sink(call, of(receiver), new SinkContext(SinkContext.Position.RECEIVER, -1));
                for (int i = 0; i < arguments.size(); i++) {
                    sink(call, of(arguments.get(i)), new SinkContext(position, i));
                }
            }

            private void sink(J call, Map<Tree, List<String>> arriving, SinkContext context) {
                arriving.forEach((source, path) -> {
                    Set<? extends TaintType> types = spec.matchSink(getCursor(), context, sourceTypes.get(source));
                    if (!types.isEmpty()) {
                        flows.add(new TaintFlow(source, call, new LinkedHashSet<>(types), path));
                    }
                });
            }
        }.visit(body.getValue(), 0, body.getParentOrThrow());
        return new Result(flows);
    }
}
