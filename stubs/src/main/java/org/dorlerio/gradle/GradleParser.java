// Stand-in for the org.dorlerio framework's Gradle build-script parser (the framework can't be
// had). Gradle is not run and there is no Groovy or Kotlin grammar: the script is scanned as text,
// each string-notation dependency declaration becomes a call with its one literal argument, the
// text between them generic nodes, so the script prints back byte for byte. Each configuration's
// declarations are resolved with what they bring in by Maven Resolver, as for a pom.
package org.dorlerio.gradle;

import org.dorlerio.Tree;
import org.dorlerio.gradle.marker.GradleDependencyConfiguration;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Layout;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
import org.dorlerio.maven.MavenParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GradleParser {
    /**
     * A line that starts with a configuration name and one quoted {@code group:artifact:version},
     * in parentheses or after blanks; coordinates with {@code $} or without a version don't match.
     */
    private static final Pattern DECLARATION = Pattern.compile(
            "^[ \\t]*(\\w+)(\\(\\s*|[ \\t]+)(([\"'])[^\"'$:\\s]+:[^\"'$:\\s]+:[^\"'$:\\s]+\\4)(\\s*\\))?", Pattern.MULTILINE);

    /**
     * Reads the build script and adds its configurations, resolved, as a {@link GradleProject}
     * marker. The local repository is {@code maven.repo.local}, else {@code ~/.m2/repository}.
     */
    public J.CompilationUnit parse(Path buildScript, Path relativeTo) {
        try {
            J.CompilationUnit cu = parse(relativeTo.relativize(buildScript), Files.readString(buildScript));
            Map<String, List<String>> declared = new LinkedHashMap<>();
            for (J member : cu.getMembers()) {
                if (member instanceof J.MethodInvocation) {
                    J.MethodInvocation m = (J.MethodInvocation) member;
                    declared.computeIfAbsent(m.getSimpleName(), c -> new ArrayList<>())
                            .add((String) ((J.Literal) m.getArguments().get(0)).getValue());
                }
            }
            List<GradleDependencyConfiguration> configurations = new ArrayList<>();
            declared.values().forEach(c -> configurations.add(new GradleDependencyConfiguration(MavenParser.resolve(c))));
            return cu.withMarkers(cu.getMarkers().add(new GradleProject(Tree.randomId(), configurations)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public J.CompilationUnit parse(Path sourcePath, String text) {
        List<J> members = new ArrayList<>();
        int at = 0;
        Matcher m = DECLARATION.matcher(text);
        while (m.find()) {
            // A call's parentheses must close; a declaration without them has none.
            if (m.group(2).startsWith("(") == (m.group(5) == null)) {
                continue;
            }
            text(members, text.substring(at, m.start(1)));
            String literal = m.group(3);
            members.add(new J.MethodInvocation(Tree.randomId(), Space.EMPTY, Markers.EMPTY, null,
                    new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY, List.of(), m.group(1), null, null),
                    List.of(new J.Literal(Tree.randomId(), Space.EMPTY, Markers.EMPTY, literal.substring(1, literal.length() - 1),
                            literal, JavaType.Primitive.String)),
                    null, null, new Layout(List.of("", "", m.group(2), m.group(5) == null ? "" : m.group(5)), Arrays.asList(null, null, null))));
            at = m.end();
        }
        text(members, text.substring(at));
        return new J.CompilationUnit(Tree.randomId(), Space.EMPTY, Markers.EMPTY, sourcePath, members,
                new Layout(List.of("", ""), Collections.singletonList(null)), null);
    }

    private static void text(List<J> members, String text) {
        if (!text.isEmpty()) {
            members.add(new J.Other(Tree.randomId(), Space.EMPTY, Markers.EMPTY, List.of(), null,
                    new Layout(List.of(text), List.of())));
        }
    }
}
