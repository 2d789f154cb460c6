// Stand-in for the org.dorlerio framework's XML/JSP tree (the framework can't be had).
package org.dorlerio.xml.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Markers;
import org.dorlerio.xml.XmlIsoVisitor;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A lossless XML/JSP tree. Each node keeps the whitespace before it as its prefix and the text
 * between its parts, so an unchanged tree prints its input back byte for byte.
 */
public interface Xml extends Tree {

    @Override
    @SuppressWarnings("unchecked")
    default <P> @Nullable Tree accept(TreeVisitor<?, P> v, P p) {
        return v instanceof XmlIsoVisitor ? acceptXml((XmlIsoVisitor<P>) v, p) : this;
    }

    /**
     * Nodes the visitor has no visit method for stay as they are.
     */
    default <P> @Nullable Xml acceptXml(XmlIsoVisitor<P> v, P p) {
        return this;
    }

    @Value
    @With
    class Document implements Xml, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
        Prolog prolog;
        /**
         * What follows the prolog: the root tag of an XML file; a JSP page may hold several tags
         * and text.
         */
        List<Content> content;
        /**
         * Whitespace at the end of the file.
         */
        String eof;

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitDocument(this, p);
        }

        @Override
        public String printAll() {
            return XmlPrinter.print(this);
        }
    }

    /**
     * Everything before the first tag or text: XML declaration, comments, doctype and JSP
     * directives, in file order.
     */
    @Value
    @With
    class Prolog implements Xml {
        UUID id;
        Markers markers;
        List<Content> misc;

        public List<JspDirective> getJspDirectives() {
            List<JspDirective> directives = new ArrayList<>();
            for (Content c : misc) {
                if (c instanceof JspDirective) {
                    directives.add((JspDirective) c);
                }
            }
            return directives;
        }

        /**
         * Directives go, in the given order, into the places of the old directives that are kept,
         * so comments between them stay where they were; those left over follow the last one.
         */
        public Prolog withJspDirectives(List<JspDirective> directives) {
            List<JspDirective> old = getJspDirectives();
            boolean same = old.size() == directives.size();
            for (int i = 0; same && i < old.size(); i++) {
                same = old.get(i) == directives.get(i);
            }
            if (same) {
                return this;
            }
            Set<UUID> ids = new HashSet<>();
            directives.forEach(d -> ids.add(d.getId()));
            Iterator<JspDirective> next = directives.iterator();
            List<Content> out = new ArrayList<>();
            int insertAt = -1;
            for (Content c : misc) {
                if (!(c instanceof JspDirective)) {
                    out.add(c);
                } else if (ids.contains(c.getId()) && next.hasNext()) {
                    out.add(next.next());
                    insertAt = out.size();
                }
            }
            List<Content> rest = new ArrayList<>();
            next.forEachRemaining(rest::add);
            out.addAll(insertAt < 0 ? out.size() : insertAt, rest);
            return withMisc(out);
        }

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitProlog(this, p);
        }
    }

    @Value
    @With
    class Tag implements Content {
        UUID id;
        String prefix;
        Markers markers;
        String name;
        List<Attribute> attributes;
        /**
         * Null for a self-closing tag. An HTML void element of a JSP page, such as {@code <br>},
         * has an empty content and no closing.
         */
        @Nullable List<? extends Content> content;
        @Nullable Closing closing;
        /**
         * Whitespace before the {@code >} or {@code />}.
         */
        String beforeTagDelimiterPrefix;

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitTag(this, p);
        }

        public @Nullable Tag getChild(String name) {
            for (Content c : content == null ? List.<Content>of() : content) {
                if (c instanceof Tag && ((Tag) c).name.equals(name)) {
                    return (Tag) c;
                }
            }
            return null;
        }

        /**
         * The text of the first child tag of that name, as written.
         */
        public @Nullable String getChildValue(String name) {
            Tag child = getChild(name);
            List<? extends Content> text = child == null ? null : child.content;
            return text == null || text.isEmpty() ? null : text.get(0) instanceof CharData ? ((CharData) text.get(0)).text : null;
        }

        @Value
        @With
        public static class Closing implements Xml {
            UUID id;
            String prefix;
            Markers markers;
            String name;
            String beforeTagDelimiterPrefix;
        }
    }

    @Value
    @With
    class Attribute implements Xml {
        UUID id;
        String prefix;
        Markers markers;
        Ident key;
        String beforeEquals;
        Value value;

        public String getKeyAsString() {
            return key.getName();
        }

        public String getValueAsString() {
            return value.getValue();
        }

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitAttribute(this, p);
        }

        /**
         * The value as written between its quotes, entities not decoded.
         */
        @lombok.Value
        @With
        public static class Value implements Xml {
            UUID id;
            String prefix;
            Markers markers;
            Quote quote;
            String value;

            public enum Quote {
                Double, Single
            }
        }
    }

    @Value
    @With
    class Ident implements Xml {
        UUID id;
        String prefix;
        Markers markers;
        String name;
    }

    /**
     * Text; the whitespace before it is its prefix, the whitespace after it the next node's.
     */
    @Value
    @With
    class CharData implements Content {
        UUID id;
        String prefix;
        Markers markers;
        String text;

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitCharData(this, p);
        }
    }

    /**
     * {@code <%@ type name="value" ... %>}.
     */
    @Value
    @With
    class JspDirective implements Content {
        UUID id;
        String prefix;
        Markers markers;
        String beforeTypePrefix;
        String type;
        List<Attribute> attributes;
        String beforeDirectiveEndPrefix;

        @Override
        public <P> Xml acceptXml(XmlIsoVisitor<P> v, P p) {
            return v.visitJspDirective(this, p);
        }
    }

    /**
     * A part no recipe looks into, kept as written: XML declaration, comment, doctype, processing
     * instruction, CDATA, JSP scriptlet, expression, declaration and comment.
     */
    @Value
    @With
    class Literal implements Content {
        UUID id;
        String prefix;
        Markers markers;
        String text;
    }
}
