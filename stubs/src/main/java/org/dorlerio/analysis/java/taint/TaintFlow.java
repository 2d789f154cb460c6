// Stand-in for the org.dorlerio taint-analysis library (it can't be had): taint from a source
// tree reaching a sink tree, the very instances of the analyzed tree.
package org.dorlerio.analysis.java.taint;

import lombok.Value;
import org.dorlerio.Tree;

import java.util.List;
import java.util.Set;

@Value
public class TaintFlow {
    Tree source;
    Tree sink;
    Set<TaintType> types;

    /**
     * The local variables the taint passed through on its way, in order.
     */
    List<String> variables;
}
