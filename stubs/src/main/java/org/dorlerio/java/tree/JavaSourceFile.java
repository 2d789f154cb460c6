// Stand-in for the org.dorlerio framework's Java source file (the framework can't be had).
package org.dorlerio.java.tree;

import org.dorlerio.SourceFile;
import org.dorlerio.java.internal.TypesInUse;

public interface JavaSourceFile extends SourceFile, J {
    TypesInUse getTypesInUse();
}
