// Stand-in for the org.dorlerio framework's per-file change (the framework can't be had).
package org.dorlerio;

import lombok.Value;

@Value
public class Result {
    SourceFile before;
    SourceFile after;
}
