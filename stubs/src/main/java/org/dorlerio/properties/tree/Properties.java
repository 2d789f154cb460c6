// Stand-in for the org.dorlerio framework's properties tree (the framework can't be had).
package org.dorlerio.properties.tree;

import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.properties.PropertiesIsoVisitor;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * A lossless tree of a {@code .properties} file: entries and comments, each with the blank lines
 * and whitespace before it as its prefix, so an unchanged tree prints its input back byte for byte.
 */
public interface Properties extends Tree {

    @Override
    @SuppressWarnings("unchecked")
    default <P> @Nullable Tree accept(TreeVisitor<?, P> v, P p) {
        return v instanceof PropertiesIsoVisitor ? acceptProperties((PropertiesIsoVisitor<P>) v, p) : this;
    }

    default <P> @Nullable Properties acceptProperties(PropertiesIsoVisitor<P> v, P p) {
        return this;
    }

    void printTo(StringBuilder out);

    /**
     * The prefix, then a search result as a comment on a line of its own before the node's line.
     */
    static void printPrefix(String prefix, Markers markers, StringBuilder out) {
        out.append(prefix);
        SearchResult.printOnLineBefore(markers, "#", out);
    }

    interface Content extends Properties {
    }

    @lombok.Value
    @With
    class File implements Properties, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
        List<Content> content;
        /**
         * Whitespace at the end of the file.
         */
        String eof;

        @Override
        public <P> Properties acceptProperties(PropertiesIsoVisitor<P> v, P p) {
            return v.visitFile(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            printPrefix("", markers, out);
            content.forEach(c -> c.printTo(out));
            out.append(eof);
        }

        @Override
        public String printAll() {
            StringBuilder out = new StringBuilder();
            printTo(out);
            return out.toString();
        }
    }

    @lombok.Value
    @With
    class Entry implements Content {
        UUID id;
        String prefix;
        Markers markers;
        /**
         * As written, escapes kept.
         */
        String key;
        Value value;

        @Override
        public <P> Properties acceptProperties(PropertiesIsoVisitor<P> v, P p) {
            return v.visitEntry(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            out.append(key);
            value.printTo(out);
        }
    }

    /**
     * The value; its prefix is the separator between key and value.
     */
    @lombok.Value
    @With
    class Value implements Properties {
        UUID id;
        String prefix;
        Markers markers;
        /**
         * The value as read: escapes decoded, continued lines joined.
         */
        String text;
        /**
         * The value as written.
         */
        String source;

        @Override
        public <P> Properties acceptProperties(PropertiesIsoVisitor<P> v, P p) {
            return v.visitValue(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            out.append(source);
        }
    }

    /**
     * A line starting with {@code #} or {@code !}, as written.
     */
    @lombok.Value
    @With
    class Comment implements Content {
        UUID id;
        String prefix;
        Markers markers;
        String text;

        @Override
        public void printTo(StringBuilder out) {
            printPrefix(prefix, markers, out);
            out.append(text);
        }
    }
}
