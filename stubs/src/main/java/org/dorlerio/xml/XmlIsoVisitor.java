// Stand-in for the org.dorlerio framework's XML visitor (the framework can't be had).
package org.dorlerio.xml;

import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.xml.tree.Content;
import org.dorlerio.xml.tree.Xml;

import java.util.List;

/**
 * Visits XML and JSP documents; each visit method returns the node's own type and rebuilds a node
 * only when one of its children changed.
 */
public class XmlIsoVisitor<P> extends TreeVisitor<Xml, P> {

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return sourceFile instanceof Xml.Document;
    }

    public Xml.Document visitDocument(Xml.Document document, P p) {
        Xml.Document d = document.withProlog((Xml.Prolog) visitNonNull(document.getProlog(), p));
        return d.withContent(visitAll(d.getContent(), p));
    }

    public Xml.Prolog visitProlog(Xml.Prolog prolog, P p) {
        return prolog.withMisc(visitAll(prolog.getMisc(), p));
    }

    public Xml.JspDirective visitJspDirective(Xml.JspDirective directive, P p) {
        return directive.withAttributes(ListUtils.map(directive.getAttributes(), a -> (Xml.Attribute) visit(a, p)));
    }

    @SuppressWarnings("unchecked")
    public Xml.Tag visitTag(Xml.Tag tag, P p) {
        Xml.Tag t = tag.withAttributes(ListUtils.map(tag.getAttributes(), a -> (Xml.Attribute) visit(a, p)));
        return t.getContent() == null ? t : t.withContent(visitAll((List<Content>) t.getContent(), p));
    }

    public Xml.Attribute visitAttribute(Xml.Attribute attribute, P p) {
        return attribute;
    }

    public Xml.CharData visitCharData(Xml.CharData charData, P p) {
        return charData;
    }

    private List<Content> visitAll(List<Content> content, P p) {
        return ListUtils.map(content, c -> (Content) visit(c, p));
    }
}
