// Stand-in for the org.dorlerio framework's JSON parser (the framework can't be had). Jackson's
// streaming parser reads the tokens; the text between them is kept as prefixes.
package org.dorlerio.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import org.dorlerio.Tree;
import org.dorlerio.javascript.marker.NodeResolutionResult;
import org.dorlerio.json.tree.Json;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class JsonParser {
    private static final JsonFactory FACTORY = new JsonFactory();

    private final String source;
    private final com.fasterxml.jackson.core.JsonParser tokens;
    /** The end of the text taken into the tree so far. */
    private int pos;

    private JsonParser(String source) throws IOException {
        this.source = source;
        this.tokens = FACTORY.createParser(source);
    }

    public static Json.Document parse(Path sourcePath, String source) {
        try {
            JsonParser p = new JsonParser(source);
            Json value = p.value(p.tokens.nextToken());
            if (p.tokens.nextToken() != null) {
                throw new IllegalArgumentException(sourcePath + ": text after the JSON value");
            }
            return new Json.Document(Tree.randomId(), sourcePath, Markers.EMPTY, value, source.substring(p.pos));
        } catch (IOException e) {
            throw new UncheckedIOException(sourcePath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parses a {@code package.json} and marks it with its dependencies, resolved through the
     * {@code package-lock.json} beside it when there is one.
     */
    public static Json.Document parsePackageJson(Path sourcePath, String packageJson, @Nullable String packageLock) {
        Json.Document doc = parse(sourcePath, packageJson);
        return doc.withMarkers(doc.getMarkers().add(NodeResolutionResult.read(packageJson, packageLock)));
    }

    private Json value(JsonToken token) throws IOException {
        int start = tokenStart();
        String prefix = source.substring(pos, start);
        pos = start + 1;
        switch (token) {
            case START_OBJECT:
                List<Json.Padded<Json.Member>> members = elements(JsonToken.END_OBJECT, this::member);
                return new Json.JsonObject(Tree.randomId(), prefix, Markers.EMPTY, members, end());
            case START_ARRAY:
                List<Json.Padded<Json>> values = elements(JsonToken.END_ARRAY, () -> value(tokens.currentToken()));
                return new Json.Array(Tree.randomId(), prefix, Markers.EMPTY, values, end());
            default:
                return literal(prefix, start, token);
        }
    }

    private Json.Literal literal(String prefix, int start, JsonToken token) throws IOException {
        Object value;
        if (token == JsonToken.VALUE_STRING || token == JsonToken.FIELD_NAME) {
            value = tokens.getText();
            pos = stringEnd(start);
        } else {
            value = token == JsonToken.VALUE_NULL ? null
                    : token.isBoolean() ? tokens.getBooleanValue() : tokens.getNumberValue();
            pos = start;
            while (pos < source.length() && "+-.0123456789eEtruefalsn".indexOf(source.charAt(pos)) >= 0) {
                pos++;
            }
        }
        return new Json.Literal(Tree.randomId(), prefix, Markers.EMPTY, source.substring(start, pos), value);
    }

    private Json.Member member() throws IOException {
        int start = tokenStart();
        String prefix = source.substring(pos, start);
        Json.Literal key = literal("", start, JsonToken.FIELD_NAME);
        int colon = source.indexOf(':', pos);
        String beforeColon = source.substring(pos, colon);
        pos = colon + 1;
        return new Json.Member(Tree.randomId(), prefix, Markers.EMPTY, key, beforeColon, value(tokens.nextToken()));
    }

    /**
     * Reads elements up to the closing token; the parser then stands on it.
     */
    private <T extends Json> List<Json.Padded<T>> elements(JsonToken close, IoSupplier<T> element) throws IOException {
        List<Json.Padded<T>> elements = new ArrayList<>();
        JsonToken token = tokens.nextToken();
        while (token != close) {
            T t = element.get();
            token = tokens.nextToken();
            String after = "";
            if (token != close) {
                int comma = source.indexOf(',', pos);
                after = source.substring(pos, comma);
                pos = comma + 1;
            }
            elements.add(new Json.Padded<>(t, after));
        }
        return elements;
    }

    /**
     * The text before the closing bracket the parser stands on.
     */
    private String end() {
        int start = tokenStart();
        String end = source.substring(pos, start);
        pos = start + 1;
        return end;
    }

    private int tokenStart() {
        return (int) tokens.currentTokenLocation().getCharOffset();
    }

    private int stringEnd(int quote) {
        int i = quote + 1;
        while (source.charAt(i) != '"') {
            i += source.charAt(i) == '\\' ? 2 : 1;
        }
        return i + 1;
    }

    private interface IoSupplier<T> {
        T get() throws IOException;
    }
}
