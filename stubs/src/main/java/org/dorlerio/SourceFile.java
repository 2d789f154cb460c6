// Stand-in for the org.dorlerio framework's source file (the framework can't be had).
package org.dorlerio;

import java.nio.file.Path;

public interface SourceFile extends Tree {
    Path getSourcePath();

    /**
     * The file's text: unchanged input prints back byte for byte.
     */
    String printAll();
}
