/*
 * Runs taint analysis for the executable around a cursor and caches the flows on that executable's
 * cursor under a caller-chosen key. analyze finds the outermost method, lambda or initializer
 * block through CursorUtil, and taintedVariableNames collects the variable names across the
 * resulting flows.
 */
package org.dorlerio.java.security.internal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dorlerio.Cursor;
import org.dorlerio.analysis.java.controlflow.ControlFlowSupport;
import org.dorlerio.analysis.java.taint.TaintAnalysis;
import org.dorlerio.analysis.java.taint.TaintFlow;
import org.dorlerio.analysis.java.taint.TaintFlowSpec;
import org.dorlerio.java.tree.JavaSourceFile;

public final class TaintFlowUtil {

    private TaintFlowUtil() {
    }

    /**
     * The flows of the executable around the cursor, analyzed once and kept on its cursor under
     * the key.
     */
    public static List<TaintFlow> analyze(Cursor cursor, String cacheKey, TaintFlowSpec spec) {
        // Outside any executable block there is nothing to analyze, and the result is an empty
        // list.
        return CursorUtil.findOuterExecutableBlock(cursor).map(executable -> {
            // The cache lives on the block's cursor. Different specs therefore need different
            // keys, or the flows of the first spec come back.
            List<TaintFlow> flows = executable.getMessage(cacheKey);
            if (flows == null) {
                flows = ControlFlowSupport.analyze(executable, Collections.emptyList(), (c, cfg) ->
                        new TaintAnalysis(cfg, spec, c.firstEnclosingOrThrow(JavaSourceFile.class)).analyze().getFlows());
                // Later calls from anywhere inside the same block reuse this result instead of
                // rebuilding the control flow.
                executable.putMessage(cacheKey, flows);
            }
            return flows;
        }).orElse(Collections.emptyList());
    }

    /**
     * The local variables the flows pass through.
     */
    public static Set<String> taintedVariableNames(List<TaintFlow> flows) {
        // Insertion order keeps the names in first-seen order, and a name shared by several flows
        // appears once.
        Set<String> names = new LinkedHashSet<>();
        flows.forEach(flow -> names.addAll(flow.getVariables()));
        return names;
    }
}
