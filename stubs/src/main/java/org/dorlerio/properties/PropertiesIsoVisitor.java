// Stand-in for the org.dorlerio framework's properties visitor (the framework can't be had).
package org.dorlerio.properties;

import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.properties.tree.Properties;

/**
 * Visits properties files; each visit method returns the node's own type and rebuilds a node
 * only when a child changed.
 */
public class PropertiesIsoVisitor<P> extends TreeVisitor<Properties, P> {

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return sourceFile instanceof Properties.File;
    }

    public Properties.File visitFile(Properties.File file, P p) {
        return file.withContent(ListUtils.map(file.getContent(), c -> (Properties.Content) visit(c, p)));
    }

    public Properties.Entry visitEntry(Properties.Entry entry, P p) {
        return entry.withValue((Properties.Value) visitNonNull(entry.getValue(), p));
    }

    public Properties.Value visitValue(Properties.Value value, P p) {
        return value;
    }
}
