// Stand-in for the org.dorlerio framework's YAML tree (the framework can't be had).
package org.dorlerio.yaml.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.yaml.YamlIsoVisitor;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * A lossless YAML tree of the files' documents and their scalars (keys and values alike). The
 * text between two scalars, with the mapping and sequence indicators and the comments, is the
 * prefix of the second, so an unchanged tree prints its input back byte for byte.
 */
public interface Yaml extends Tree {

    @Override
    @SuppressWarnings("unchecked")
    default <P> @Nullable Tree accept(TreeVisitor<?, P> v, P p) {
        return v instanceof YamlIsoVisitor ? acceptYaml((YamlIsoVisitor<P>) v, p) : this;
    }

    <P> @Nullable Yaml acceptYaml(YamlIsoVisitor<P> v, P p);

    void printTo(StringBuilder out);

    /**
     * A search result shows as a comment on a line of its own before the node's line.
     */
    static void printMarkers(Markers markers, StringBuilder out) {
        for (Marker m : markers.getMarkers()) {
            if (m instanceof SearchResult) {
                int lineStart = out.lastIndexOf("\n") + 1;
                int indent = lineStart;
                while (indent < out.length() && (out.charAt(indent) == ' ' || out.charAt(indent) == '\t')) {
                    indent++;
                }
                out.insert(lineStart, out.substring(lineStart, indent) + "#" + ((SearchResult) m).print() + "\n");
            }
        }
    }

    @Value
    @With
    class Documents implements Yaml, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
        List<Document> documents;
        /**
         * Text after the last document.
         */
        String eof;

        @Override
        public <P> Yaml acceptYaml(YamlIsoVisitor<P> v, P p) {
            return v.visitDocuments(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            printMarkers(markers, out);
            documents.forEach(d -> d.printTo(out));
            out.append(eof);
        }

        @Override
        public String printAll() {
            StringBuilder out = new StringBuilder();
            printTo(out);
            return out.toString();
        }
    }

    @Value
    @With
    class Document implements Yaml {
        UUID id;
        Markers markers;
        List<Scalar> scalars;
        /**
         * Text after the last scalar, up to the next document.
         */
        String end;

        @Override
        public <P> Yaml acceptYaml(YamlIsoVisitor<P> v, P p) {
            return v.visitDocument(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            printMarkers(markers, out);
            scalars.forEach(s -> s.printTo(out));
            out.append(end);
        }
    }

    @Value
    @With
    class Scalar implements Yaml {
        UUID id;
        String prefix;
        Markers markers;
        String value;
        /**
         * The scalar as written, with its quotes, tag and anchor; null once the value changed.
         */
        @Nullable String source;

        public Scalar withValue(String value) {
            return value.equals(this.value) ? this : new Scalar(id, prefix, markers, value, null);
        }

        @Override
        public <P> Yaml acceptYaml(YamlIsoVisitor<P> v, P p) {
            return v.visitScalar(this, p);
        }

        /**
         * A changed value prints double-quoted, so YAML reads it back as the same string.
         */
        @Override
        public void printTo(StringBuilder out) {
            out.append(prefix);
            printMarkers(markers, out);
            if (source != null) {
                out.append(source);
            } else {
                out.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
            }
        }
    }
}
