// Stand-in for the org.dorlerio framework's YAML parser (the framework can't be had). Parsing
// hands on to SnakeYAML's event parser; its marks place each scalar in the text.
package org.dorlerio.yaml;

import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;
import org.dorlerio.yaml.tree.Yaml;
import org.yaml.snakeyaml.events.DocumentEndEvent;
import org.yaml.snakeyaml.events.DocumentStartEvent;
import org.yaml.snakeyaml.events.Event;
import org.yaml.snakeyaml.events.ScalarEvent;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class YamlParser {

    public Yaml.Documents parse(Path sourcePath, String source) {
        Text text = new Text(source);
        List<Yaml.Document> documents = new ArrayList<>();
        List<Yaml.Scalar> scalars = new ArrayList<>();
        for (Event e : new org.yaml.snakeyaml.Yaml().parse(new StringReader(source))) {
            if (e instanceof DocumentStartEvent) {
                scalars = new ArrayList<>();
            } else if (e instanceof ScalarEvent) {
                String prefix = text.upTo(e.getStartMark().getIndex());
                scalars.add(new Yaml.Scalar(Tree.randomId(), prefix, Markers.EMPTY, ((ScalarEvent) e).getValue(),
                        text.upTo(e.getEndMark().getIndex())));
            } else if (e instanceof DocumentEndEvent) {
                documents.add(new Yaml.Document(Tree.randomId(), Markers.EMPTY, scalars, text.upTo(e.getEndMark().getIndex())));
            }
        }
        return new Yaml.Documents(Tree.randomId(), sourcePath, Markers.EMPTY, documents, text.upTo(Integer.MAX_VALUE));
    }

    /**
     * Hands out the text in order; SnakeYAML's marks count code points, not chars.
     */
    private static class Text {
        private final String s;
        private int codePoints;
        private int chars;

        Text(String s) {
            this.s = s;
        }

        String upTo(int codePoint) {
            int start = chars;
            while (codePoints < codePoint && chars < s.length()) {
                chars += Character.charCount(s.codePointAt(chars));
                codePoints++;
            }
            return s.substring(start, chars);
        }
    }
}
