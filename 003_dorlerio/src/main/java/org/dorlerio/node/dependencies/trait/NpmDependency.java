package org.dorlerio.node.dependencies.trait;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.javascript.marker.NodeResolutionResult;
import org.dorlerio.json.tree.Json;

/**
 * A dependency declared in one of the version sections of a {@code package.json}.
 */
@Value
public class NpmDependency {
    private static final Set<String> SECTIONS = Set.of("dependencies", "devDependencies", "peerDependencies", "optionalDependencies");
    /** The first version of a constraint such as "^1.2.3", "~1.2", ">=1.2.0 <2" or "1.x". */
    private static final Pattern FLOOR = Pattern.compile("^\\s*(?:[~^]|>=?|=)?\\s*v?(\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?)");

    String name;

    /**
     * The version the lock file resolved, else the declared constraint's version floor; null
     * when neither is known (a tag, a URL, "*").
     */
    @Nullable String version;

    public static class Matcher {
        /**
         * The dependency a cursor on a member names: a string member of a top-level section of
         * a {@code package.json}.
         */
        public Optional<NpmDependency> get(Cursor cursor) {
            Object value = cursor.getValue();
            Cursor section = ancestor(cursor, 2);
            Cursor root = ancestor(cursor, 4);
            if (!(value instanceof Json.Member) || section == null || root == null ||
                    !(((Json.Member) value).getValue() instanceof Json.Literal) ||
                    !(section.getValue() instanceof Json.Member) || !(root.getValue() instanceof Json.Document)) {
                return Optional.empty();
            }
            Json.Member member = (Json.Member) value;
            Json.Document doc = root.getValue();
            Object constraint = ((Json.Literal) member.getValue()).getValue();
            if (!(constraint instanceof String) || !doc.getSourcePath().endsWith(Path.of("package.json")) ||
                    !SECTIONS.contains(String.valueOf(((Json.Member) section.getValue()).getKey().getValue()))) {
                return Optional.empty();
            }
            String name = String.valueOf(member.getKey().getValue());
            String version = doc.getMarkers().findFirst(NodeResolutionResult.class)
                    .map(npm -> npm.getResolvedDependency(name))
                    .map(NodeResolutionResult.ResolvedDependency::getVersion)
                    .orElseGet(() -> floor((String) constraint));
            return Optional.of(new NpmDependency(name, version));
        }

        private static @Nullable Cursor ancestor(Cursor cursor, int generations) {
            Cursor c = cursor;
            for (int i = 0; i < generations && c != null; i++) {
                c = c.getParent();
            }
            return c;
        }

        private static @Nullable String floor(String constraint) {
            java.util.regex.Matcher m = FLOOR.matcher(constraint);
            return m.find() ? m.group(1) : null;
        }
    }
}
