// Stand-in for the org.dorlerio framework's properties parser (the framework can't be had).
package org.dorlerio.properties;

import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;
import org.dorlerio.properties.tree.Properties;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file as {@link java.util.Properties#load(java.io.Reader)} does: a key ends at the first
 * unescaped {@code =}, {@code :} or whitespace; a line ending in an odd number of backslashes goes
 * on on the next line.
 */
public class PropertiesParser {

    public Properties.File parse(Path sourcePath, String s) {
        List<Properties.Content> content = new ArrayList<>();
        int i = 0;
        while (true) {
            int start = i;
            while (i < s.length() && " \t\f\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String prefix = s.substring(start, i);
            if (i == s.length()) {
                return new Properties.File(Tree.randomId(), sourcePath, Markers.EMPTY, content, prefix);
            }
            start = i;
            if (s.charAt(i) == '#' || s.charAt(i) == '!') {
                while (i < s.length() && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
                content.add(new Properties.Comment(Tree.randomId(), prefix, Markers.EMPTY, s.substring(start, i)));
                continue;
            }
            while (i < s.length() && "=: \t\f\r\n".indexOf(s.charAt(i)) < 0) {
                i += s.charAt(i) == '\\' ? 2 : 1;
            }
            // Unlike Properties.load, which decodes escapes in keys, the key keeps its escapes as
            // written, so a\ b is stored with the backslash.
            String key = s.substring(start, Math.min(i, s.length()));
            start = i;
            i = skipBlanks(s, i);
            if (i < s.length() && (s.charAt(i) == '=' || s.charAt(i) == ':')) {
                i = skipBlanks(s, i + 1);
            }
            int valueStart = Math.min(i, s.length());
            while (i < s.length() && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                i += s.charAt(i) == '\\' ? (s.startsWith("\\\r\n", i) ? 3 : 2) : 1;
            }
            i = Math.min(i, s.length());
            String source = s.substring(valueStart, i);
            content.add(new Properties.Entry(Tree.randomId(), prefix, Markers.EMPTY, key,
                    new Properties.Value(Tree.randomId(), s.substring(start, valueStart), Markers.EMPTY, decode(source), source)));
        }
    }

    private static int skipBlanks(String s, int i) {
        while (i < s.length() && " \t\f".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        return i;
    }

    private static String decode(String source) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c != '\\' || i + 1 == source.length()) {
                out.append(c);
                continue;
            }
            c = source.charAt(++i);
            if (c == '\r' || c == '\n') {
                // A continued line: its leading whitespace is not part of the value.
                i = skipBlanks(source, c == '\r' && source.startsWith("\n", i + 1) ? i + 2 : i + 1) - 1;
            } else if (c == 'u' && i + 4 < source.length()) {
                out.append((char) Integer.parseInt(source.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c);
            }
        }
        return out.toString();
    }
}
