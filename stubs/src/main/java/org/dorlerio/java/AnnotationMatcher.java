// Stand-in for the org.dorlerio framework's annotation matcher (the framework can't be had):
// matches an annotation by its type, given as "@fully.qualified.Name".
package org.dorlerio.java;

import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeUtils;

public class AnnotationMatcher {
    private final String type;

    public AnnotationMatcher(String signature) {
        this.type = signature.replaceFirst("^@", "").replaceFirst("\\(.*", "");
    }

    public boolean matches(J.Annotation annotation) {
        return TypeUtils.isOfClassType(annotation.getType(), type);
    }
}
