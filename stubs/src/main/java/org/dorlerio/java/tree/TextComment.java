// Stand-in for the org.dorlerio framework's Java text comment (the framework can't be had).
package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Markers;

@Value
@With
public class TextComment implements Comment {
    boolean multiline;
    String text;
    String suffix;
    Markers markers;

    @Override
    public String print() {
        return (multiline ? "/*" + text + "*/" : "//" + text) + suffix;
    }
}
