// Stand-in for the org.dorlerio analysis library's control flow (it can't be had): hands the
// executable at the cursor (a method, lambda or initializer, or its body) to the analysis.
package org.dorlerio.analysis.java.controlflow;

import lombok.Value;
import org.dorlerio.Cursor;
import org.dorlerio.java.tree.J;

import java.util.List;
import java.util.function.BiFunction;

public class ControlFlowSupport {
    private ControlFlowSupport() {
    }

    /**
     * The options are accepted as callers pass them; this stand-in has none.
     */
    public static <T> T analyze(Cursor cursor, List<?> options, BiFunction<Cursor, ControlFlow, T> analysis) {
        Object value = cursor.getValue();
        J body = value instanceof J.MethodDeclaration ? ((J.MethodDeclaration) value).getBody() :
                value instanceof J.Lambda ? ((J.Lambda) value).getBody() : (J) value;
        Cursor bodyCursor = body == value ? cursor : new Cursor(cursor, body);
        return analysis.apply(cursor, new ControlFlow(bodyCursor));
    }

    /**
     * The body to analyze, with the cursor to it.
     */
    @Value
    public static class ControlFlow {
        Cursor cursor;
    }
}
