// Stand-in for the org.dorlerio taint-analysis library (it can't be had): where on a call the
// taint arrives.
package org.dorlerio.analysis.java.taint;

import lombok.Value;

@Value
public class SinkContext {
    public enum Position {
        RECEIVER, ARGUMENT, CONSTRUCTOR_ARGUMENT
    }

    Position position;
    int index;

    public boolean isReceiver() {
        return position == Position.RECEIVER;
    }

    public boolean isConstructorArgumentIndex(int i) {
        return position == Position.CONSTRUCTOR_ARGUMENT && index == i;
    }
}
