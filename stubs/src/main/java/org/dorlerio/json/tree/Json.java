// Stand-in for the org.dorlerio framework's JSON syntax tree (the framework can't be had).
package org.dorlerio.json.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.json.JsonIsoVisitor;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * A lossless JSON tree: each node keeps the text before it as its prefix, so an unchanged tree
 * prints back its input byte for byte.
 */
public interface Json extends Tree {

    void printTo(StringBuilder out);

    @SuppressWarnings("unchecked")
    private static <P> @Nullable JsonIsoVisitor<P> json(TreeVisitor<?, P> v) {
        return v instanceof JsonIsoVisitor ? (JsonIsoVisitor<P>) v : null;
    }

    /**
     * The prefix, then a comment per search result, as {@code /*~~(message)~~>*}{@code /}.
     */
    private static void printPrefix(String prefix, Markers markers, StringBuilder out) {
        out.append(prefix);
        for (Marker m : markers.getMarkers()) {
            if (m instanceof SearchResult) {
                out.append("/*").append(((SearchResult) m).print()).append("*/");
            }
        }
    }

    @Value
    @With
    class Document implements Json, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
        Json value;
        /** The text after the value. */
        String eof;

        @Override
        public String printAll() {
            StringBuilder out = new StringBuilder();
            printTo(out);
            return out.toString();
        }

        @Override
        public void printTo(StringBuilder out) {
            printPrefix("", markers, out);
            value.printTo(out);
            out.append(eof);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Tree> T withMarkers(Markers markers) {
            return (T) (markers == this.markers ? this : new Document(id, sourcePath, markers, value, eof));
        }

        @Override
        public <P> Tree accept(TreeVisitor<?, P> v, P p) {
            return json(v) == null ? this : json(v).visitDocument(this, p);
        }
    }

    /**
     * An element of an object or array with the text between it and the comma that follows it.
     */
    @Value
    @With
    class Padded<T extends Json> {
        T element;
        String after;
    }

    /**
     * Elements, each followed by its padding and a comma but the last, then {@code end} before
     * the closing bracket.
     */
    private static void printElements(char open, List<? extends Padded<?>> elements, String end, char close, StringBuilder out) {
        out.append(open);
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).getElement().printTo(out);
            out.append(elements.get(i).getAfter()).append(i < elements.size() - 1 ? "," : "");
        }
        out.append(end).append(close);
    }

    @Value
    @With
    class JsonObject implements Json {
        UUID id;
        String prefix;
        Markers markers;
        List<Padded<Member>> members;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            printElements('{', members, end, '}', out);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Tree> T withMarkers(Markers markers) {
            return (T) (markers == this.markers ? this : new JsonObject(id, prefix, markers, members, end));
        }

        @Override
        public <P> Tree accept(TreeVisitor<?, P> v, P p) {
            return json(v) == null ? this : json(v).visitObject(this, p);
        }
    }

    @Value
    @With
    class Array implements Json {
        UUID id;
        String prefix;
        Markers markers;
        List<Padded<Json>> values;
        String end;

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            printElements('[', values, end, ']', out);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Tree> T withMarkers(Markers markers) {
            return (T) (markers == this.markers ? this : new Array(id, prefix, markers, values, end));
        }

        @Override
        public <P> Tree accept(TreeVisitor<?, P> v, P p) {
            return json(v) == null ? this : json(v).visitArray(this, p);
        }
    }

    @Value
    @With
    class Member implements Json {
        UUID id;
        String prefix;
        Markers markers;
        Literal key;
        /** The text between the key and the colon; the value's prefix follows the colon. */
        String beforeColon;
        Json value;

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            key.printTo(out);
            out.append(beforeColon).append(':');
            value.printTo(out);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Tree> T withMarkers(Markers markers) {
            return (T) (markers == this.markers ? this : new Member(id, prefix, markers, key, beforeColon, value));
        }

        @Override
        public <P> Tree accept(TreeVisitor<?, P> v, P p) {
            return json(v) == null ? this : json(v).visitMember(this, p);
        }
    }

    /**
     * A string, number, boolean or null: its source text and its value.
     */
    @Value
    @With
    class Literal implements Json {
        UUID id;
        String prefix;
        Markers markers;
        String source;
        @Nullable Object value;

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            out.append(source);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Tree> T withMarkers(Markers markers) {
            return (T) (markers == this.markers ? this : new Literal(id, prefix, markers, source, value));
        }

        @Override
        public <P> Tree accept(TreeVisitor<?, P> v, P p) {
            return json(v) == null ? this : json(v).visitLiteral(this, p);
        }
    }
}
