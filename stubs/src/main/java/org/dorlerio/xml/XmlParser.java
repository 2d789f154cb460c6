// Stand-in for the org.dorlerio framework's XML/JSP parser (the framework can't be had).
package org.dorlerio.xml;

import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;
import org.dorlerio.xml.tree.Content;
import org.dorlerio.xml.tree.Xml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses XML files and JSP pages into a tree that prints back byte for byte. JSP directives
 * before the first tag or text go into the prolog; scriptlets, expressions, comments, doctype,
 * CDATA and processing instructions are kept as written.
 */
public class XmlParser {
    // HTML elements a JSP page leaves unclosed, as in <br> or <input ...>.
    private static final Set<String> VOID_ELEMENTS = Set.of("area", "base", "br", "col", "embed",
            "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

    public Xml.Document parse(Path sourcePath, String source) {
        return new Scan(sourcePath, source).document();
    }

    private static class Scan {
        private final Path path;
        private final String s;
        private final boolean jsp;
        private int i;

        Scan(Path path, String s) {
            this.path = path;
            this.s = s;
            this.jsp = path.toString().endsWith(".jsp");
        }

        Xml.Document document() {
            List<Content> prolog = new ArrayList<>();
            List<Content> content = new ArrayList<>();
            while (true) {
                String ws = whitespace();
                if (i == s.length()) {
                    return new Xml.Document(Tree.randomId(), path, Markers.EMPTY,
                            new Xml.Prolog(Tree.randomId(), Markers.EMPTY, prolog), content, ws);
                }
                Content c = content(ws);
                boolean body = !content.isEmpty() || c instanceof Xml.Tag || c instanceof Xml.CharData;
                (body ? content : prolog).add(c);
            }
        }

        Content content(String prefix) {
            if (s.startsWith("</", i)) {
                throw error("unexpected closing tag", i);
            } else if (s.startsWith("<%@", i)) {
                return directive(prefix);
            } else if (s.startsWith("<%--", i)) {
                return literal(prefix, find("--%>", i + 4));
            } else if (s.startsWith("<%", i)) {
                return literal(prefix, find("%>", i + 2));
            } else if (s.startsWith("<!--", i)) {
                return literal(prefix, find("-->", i + 4));
            } else if (s.startsWith("<![CDATA[", i)) {
                return literal(prefix, find("]]>", i + 9));
            } else if (s.startsWith("<?", i)) {
                return literal(prefix, find("?>", i + 2));
            } else if (s.startsWith("<!", i)) {
                return literal(prefix, declarationEnd());
            } else if (markupStart()) {
                return tag(prefix);
            }
            int start = i;
            do {
                i++;
            } while (i < s.length() && !markupStart());
            while (isWhitespace(s.charAt(i - 1))) {
                i--;
            }
            return new Xml.CharData(Tree.randomId(), prefix, Markers.EMPTY, s.substring(start, i));
        }

        private Xml.Tag tag(String prefix) {
            int start = i++;
            String name = name();
            List<Xml.Attribute> attributes = new ArrayList<>();
            String beforeEnd = whitespace();
            while (!s.startsWith(">", i) && !s.startsWith("/>", i)) {
                attributes.add(attribute(beforeEnd));
                beforeEnd = whitespace();
            }
            if (s.startsWith("/>", i)) {
                i += 2;
                return new Xml.Tag(Tree.randomId(), prefix, Markers.EMPTY, name, attributes, null, null, beforeEnd);
            }
            i++;
            List<Content> content = new ArrayList<>();
            if (jsp && VOID_ELEMENTS.contains(name.toLowerCase(Locale.ROOT))) {
                return new Xml.Tag(Tree.randomId(), prefix, Markers.EMPTY, name, attributes, content, null, beforeEnd);
            }
            while (true) {
                String ws = whitespace();
                if (i == s.length()) {
                    throw error("<" + name + "> is not closed", start);
                }
                if (s.startsWith("</", i)) {
                    int closeAt = i;
                    i += 2;
                    String closingName = name();
                    String beforeClose = whitespace();
                    expect(">");
                    if (!closingName.equals(name)) {
                        throw error("</" + closingName + "> closes <" + name + ">", closeAt);
                    }
                    return new Xml.Tag(Tree.randomId(), prefix, Markers.EMPTY, name, attributes, content,
                            new Xml.Tag.Closing(Tree.randomId(), ws, Markers.EMPTY, closingName, beforeClose), beforeEnd);
                }
                content.add(content(ws));
            }
        }

        private Xml.JspDirective directive(String prefix) {
            i += 3;
            String beforeType = whitespace();
            String type = name();
            List<Xml.Attribute> attributes = new ArrayList<>();
            String beforeEnd = whitespace();
            while (!s.startsWith("%>", i)) {
                attributes.add(attribute(beforeEnd));
                beforeEnd = whitespace();
            }
            i += 2;
            return new Xml.JspDirective(Tree.randomId(), prefix, Markers.EMPTY, beforeType, type, attributes, beforeEnd);
        }

        private Xml.Attribute attribute(String prefix) {
            String key = name();
            String beforeEquals = whitespace();
            expect("=");
            String valuePrefix = whitespace();
            char quote = i < s.length() ? s.charAt(i) : 0;
            if (quote != '"' && quote != '\'') {
                throw error("the value of " + key + " is not quoted", i);
            }
            int start = ++i;
            while (i < s.length() && s.charAt(i) != quote) {
                // A JSP expression may hold the same quote: value="<%= map.get("k") %>".
                i = jsp && s.startsWith("<%", i) ? find("%>", i + 2) : i + 1;
            }
            expect(String.valueOf(quote));
            return new Xml.Attribute(Tree.randomId(), prefix, Markers.EMPTY,
                    new Xml.Ident(Tree.randomId(), "", Markers.EMPTY, key), beforeEquals,
                    new Xml.Attribute.Value(Tree.randomId(), valuePrefix, Markers.EMPTY,
                            quote == '"' ? Xml.Attribute.Value.Quote.Double : Xml.Attribute.Value.Quote.Single,
                            s.substring(start, i - 1)));
        }

        private Xml.Literal literal(String prefix, int end) {
            String text = s.substring(i, end);
            i = end;
            return new Xml.Literal(Tree.randomId(), prefix, Markers.EMPTY, text);
        }

        // A doctype may hold an internal subset in brackets, with '>' inside.
        private int declarationEnd() {
            int depth = 0;
            for (int j = i + 2; j < s.length(); j++) {
                char c = s.charAt(j);
                depth += c == '[' ? 1 : c == ']' ? -1 : 0;
                if (c == '>' && depth == 0) {
                    return j + 1;
                }
            }
            throw error("unclosed declaration", i);
        }

        private int find(String end, int from) {
            int at = s.indexOf(end, from);
            if (at < 0) {
                throw error("missing " + end, i);
            }
            return at + end.length();
        }

        private boolean markupStart() {
            if (s.charAt(i) != '<' || i + 1 == s.length()) {
                return false;
            }
            char c = s.charAt(i + 1);
            return Character.isLetter(c) || c == '_' || c == ':' || "/!?%".indexOf(c) >= 0;
        }

        private String name() {
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_:.-".indexOf(s.charAt(i)) >= 0)) {
                i++;
            }
            if (i == start) {
                throw error("expected a name", i);
            }
            return s.substring(start, i);
        }

        private void expect(String token) {
            if (!s.startsWith(token, i)) {
                throw error("expected " + token, i);
            }
            i += token.length();
        }

        private String whitespace() {
            int start = i;
            while (i < s.length() && isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.substring(start, i);
        }

        // A byte order mark is kept with the whitespace that opens the file.
        private static boolean isWhitespace(char c) {
            return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\uFEFF';
        }

        private IllegalArgumentException error(String message, int at) {
            int line = 1;
            for (int j = 0; j < at && j < s.length(); j++) {
                line += s.charAt(j) == '\n' ? 1 : 0;
            }
            return new IllegalArgumentException(path + ":" + line + ": " + message);
        }
    }
}
