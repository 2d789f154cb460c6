// Stand-in for the org.dorlerio framework's YAML tree (the framework can't be had).
package org.dorlerio.yaml.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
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
            SearchResult.printOnLineBefore(markers, "#", out);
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
            SearchResult.printOnLineBefore(markers, "#", out);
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
         * The scalar as written, with its quotes, tag and anchor.
         */
        String source;

        @Override
        public <P> Yaml acceptYaml(YamlIsoVisitor<P> v, P p) {
            return v.visitScalar(this, p);
        }

        @Override
        public void printTo(StringBuilder out) {
            out.append(prefix);
            SearchResult.printOnLineBefore(markers, "#", out);
            out.append(source);
        }
    }
}
