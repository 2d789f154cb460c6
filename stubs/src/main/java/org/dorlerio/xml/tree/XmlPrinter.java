// Stand-in for the org.dorlerio framework's XML/JSP printer (the framework can't be had).
package org.dorlerio.xml.tree;

import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.SearchResult;

import java.util.List;

/**
 * Prints what the tree holds, each node after its prefix; search results show as a comment just
 * before the node.
 */
final class XmlPrinter {
    private final StringBuilder out = new StringBuilder();

    private XmlPrinter() {
    }

    static String print(Xml.Document document) {
        XmlPrinter printer = new XmlPrinter();
        printer.markers(document.getMarkers());
        printer.markers(document.getProlog().getMarkers());
        printer.all(document.getProlog().getMisc());
        printer.all(document.getContent());
        return printer.out.append(document.getEof()).toString();
    }

    private void all(List<? extends Xml> nodes) {
        nodes.forEach(this::node);
    }

    private void start(String prefix, Markers markers) {
        out.append(prefix);
        markers(markers);
    }

    private void markers(Markers markers) {
        for (Marker m : markers.getMarkers()) {
            if (m instanceof SearchResult) {
                out.append("<!--").append(((SearchResult) m).print()).append("-->");
            }
        }
    }

    private void node(Xml x) {
        if (x instanceof Xml.Tag) {
            Xml.Tag t = (Xml.Tag) x;
            start(t.getPrefix(), t.getMarkers());
            out.append('<').append(t.getName());
            all(t.getAttributes());
            out.append(t.getBeforeTagDelimiterPrefix());
            if (t.getContent() == null) {
                out.append("/>");
                return;
            }
            out.append('>');
            all(t.getContent());
            Xml.Tag.Closing c = t.getClosing();
            if (c != null) {
                start(c.getPrefix(), c.getMarkers());
                out.append("</").append(c.getName()).append(c.getBeforeTagDelimiterPrefix()).append('>');
            }
        } else if (x instanceof Xml.Attribute) {
            Xml.Attribute a = (Xml.Attribute) x;
            start(a.getPrefix(), a.getMarkers());
            start(a.getKey().getPrefix(), a.getKey().getMarkers());
            out.append(a.getKeyAsString()).append(a.getBeforeEquals()).append('=');
            Xml.Attribute.Value v = a.getValue();
            start(v.getPrefix(), v.getMarkers());
            char quote = v.getQuote() == Xml.Attribute.Value.Quote.Double ? '"' : '\'';
            out.append(quote).append(v.getValue()).append(quote);
        } else if (x instanceof Xml.JspDirective) {
            Xml.JspDirective d = (Xml.JspDirective) x;
            start(d.getPrefix(), d.getMarkers());
            out.append("<%@").append(d.getBeforeTypePrefix()).append(d.getType());
            all(d.getAttributes());
            out.append(d.getBeforeDirectiveEndPrefix()).append("%>");
        } else if (x instanceof Xml.CharData) {
            start(((Xml.CharData) x).getPrefix(), x.getMarkers());
            out.append(((Xml.CharData) x).getText());
        } else if (x instanceof Xml.Literal) {
            start(((Xml.Literal) x).getPrefix(), x.getMarkers());
            out.append(((Xml.Literal) x).getText());
        }
    }
}
