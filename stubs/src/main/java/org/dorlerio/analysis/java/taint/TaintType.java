// Stand-in for the org.dorlerio taint-analysis library (it can't be had): a kind of taint a
// source gives and a sink takes.
package org.dorlerio.analysis.java.taint;

public interface TaintType {
}
