// Stand-in for the org.dorlerio taint-analysis library (it can't be had): what starts taint and
// what receives it. Empty sets mean no.
package org.dorlerio.analysis.java.taint;

import org.dorlerio.Cursor;

import java.util.Set;

public interface TaintFlowSpec {
    Set<? extends TaintType> matchSource(Cursor cursor);

    Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes);
}
