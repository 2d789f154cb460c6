// Stand-in for the org.dorlerio framework's add-dependency visitor (the framework can't be had).
package org.dorlerio.maven;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Content;
import org.dorlerio.xml.tree.Xml;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds a {@code <dependency>} to a pom's {@code <dependencies>}, made when missing, unless one of
 * the same groupId and artifactId is there already. The arguments every caller passes null for
 * stand for what the callers don't show, and are not used.
 */
public class AddDependencyVisitor extends XmlIsoVisitor<ExecutionContext> {
    private final String groupId;
    private final String artifactId;
    private final String version;
    private final @Nullable String scope;

    public AddDependencyVisitor(String groupId, String artifactId, String version, @Nullable Object unused4,
                                @Nullable String scope, @Nullable Object unused6, @Nullable Object unused7,
                                @Nullable Object unused8, @Nullable Object unused9, @Nullable Object unused10) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.scope = scope;
    }

    /**
     * Only the pom's text changes here, and the MavenResolutionResult marker stays as it was, so a
     * later visit does not see the added dependency; the framework's visitor instead has the model
     * resolved again after adding one.
     */
    @Override
    public Xml.Tag visitTag(Xml.Tag project, ExecutionContext ctx) {
        if (!"project".equals(project.getName()) || project.getContent() == null ||
                !(getCursor().getParentOrThrow().getValue() instanceof Xml.Document)) {
            return project;
        }
        List<Content> content = new ArrayList<>(project.getContent());
        Xml.Tag first = project.getChild("modelVersion");
        String indent = first == null ? "\n    " : first.getPrefix();
        String unit = indent.substring(indent.lastIndexOf('\n') + 1);
        Xml.Tag deps = project.getChild("dependencies");
        if (deps == null) {
            Xml.Tag build = project.getChild("build");
            content.add(build == null ? content.size() : content.indexOf(build),
                    tag(indent, "dependencies", List.of(dependency(indent + unit, unit)), indent));
            return project.withContent(content);
        }
        List<Content> listed = deps.getContent() == null ? new ArrayList<>() : new ArrayList<>(deps.getContent());
        String depIndent = indent + unit;
        for (Content c : listed) {
            if (c instanceof Xml.Tag && "dependency".equals(((Xml.Tag) c).getName())) {
                Xml.Tag d = (Xml.Tag) c;
                if (groupId.equals(d.getChildValue("groupId")) && artifactId.equals(d.getChildValue("artifactId"))) {
                    return project;
                }
                depIndent = d.getPrefix();
            }
        }
        listed.add(dependency(depIndent, unit));
        content.set(content.indexOf(deps), deps.withContent(listed).withClosing(deps.getClosing() != null ? deps.getClosing() :
                new Xml.Tag.Closing(Tree.randomId(), indent, Markers.EMPTY, "dependencies", "")));
        return project.withContent(content);
    }

    private Xml.Tag dependency(String indent, String unit) {
        List<Xml.Tag> parts = new ArrayList<>(List.of(text(indent + unit, "groupId", groupId),
                text(indent + unit, "artifactId", artifactId), text(indent + unit, "version", version)));
        if (scope != null) {
            parts.add(text(indent + unit, "scope", scope));
        }
        return tag(indent, "dependency", parts, indent);
    }

    private static Xml.Tag text(String prefix, String name, String value) {
        return tag(prefix, name, List.of(new Xml.CharData(Tree.randomId(), "", Markers.EMPTY, value)), "");
    }

    private static Xml.Tag tag(String prefix, String name, List<? extends Content> content, String closingPrefix) {
        return new Xml.Tag(Tree.randomId(), prefix, Markers.EMPTY, name, Collections.emptyList(), content,
                new Xml.Tag.Closing(Tree.randomId(), closingPrefix, Markers.EMPTY, name, ""), "");
    }
}
