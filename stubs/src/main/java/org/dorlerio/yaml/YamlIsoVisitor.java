// Stand-in for the org.dorlerio framework's YAML visitor (the framework can't be had).
package org.dorlerio.yaml;

import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.yaml.tree.Yaml;

/**
 * Visits YAML files; each visit method returns the node's own type and rebuilds a node only when
 * a child changed.
 */
public class YamlIsoVisitor<P> extends TreeVisitor<Yaml, P> {

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return sourceFile instanceof Yaml.Documents;
    }

    public Yaml.Documents visitDocuments(Yaml.Documents documents, P p) {
        return documents.withDocuments(ListUtils.map(documents.getDocuments(), d -> (Yaml.Document) visit(d, p)));
    }

    public Yaml.Document visitDocument(Yaml.Document document, P p) {
        return document.withScalars(ListUtils.map(document.getScalars(), s -> (Yaml.Scalar) visit(s, p)));
    }

    public Yaml.Scalar visitScalar(Yaml.Scalar scalar, P p) {
        return scalar;
    }
}
