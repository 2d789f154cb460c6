/*
 * Loads a bundled CSV of release cycles into a table keyed by group and artifact, then checks each
 * Maven or Gradle dependency version against it during the edit pass. getInitialValue builds that
 * table, with cycles that have more version segments sorted first, and fixes the reference date
 * and window; the scanner does nothing. The visitor sends each Maven file through transitive
 * reporting and direct marking. Gradle build files instead get transitive rows from their
 * GradleProject configurations, then direct marking. lookup, isEol and markerMessage share one
 * date rule: a parseable eolFrom before the reference date means EOL; a null or unparseable one
 * defers to the CSV flag.
 */
package org.dorlerio.java.dependencies.endoflife;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.gradle.IsBuildGradle;
import org.dorlerio.gradle.marker.GradleDependencyConfiguration;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.gradle.trait.GradleDependency;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.dependencies.endoflife.table.EndOfLifeDependencyReport;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.maven.trait.MavenDependency;
import org.dorlerio.maven.tree.ResolvedDependency;

@Value
public final class FindEndOfLifeDependencies extends ScanningRecipe<FindEndOfLifeDependencies.Accumulator> {

    /**
     * Applied when withinDays is null: a cycle whose EOL date falls 0 to 180 days after the
     * reference date counts as soon-EOL.
     */
    private static final int DEFAULT_WITHIN_DAYS = 180;
    /**
     * Data table that gets one row per match, from both direct marking and transitive reporting.
     */
    private transient final EndOfLifeDependencyReport report = new EndOfLifeDependencyReport(this);

    @Option(displayName = "End-of-life within days",
            description = "Also flag releases whose end-of-life date falls within this many days from `asOf`. Default: 180.",
            required = false)
    @Nullable
    Integer withinDays;

    @Option(displayName = "As of",
            description = "Anchor date for 'soon to be EOL' calculations (yyyy-MM-dd). Defaults to today.",
            example = "2026-04-30",
            required = false)
    @Nullable
    String asOf;

    String displayName = "Find end-of-life dependencies";
    String description = "Find Maven and Gradle dependencies whose upstream release is end-of-life " +
            "or scheduled for end-of-life soon, using a snapshot of [endoflife.date](https://endoflife.date). " +
            "Direct dependencies are marked in source; all matches (direct and transitive) are reported in the data table.";

    @Value
    public static class Accumulator {
        /**
         * Keys are "groupId:artifactId". After loading, each list is sorted by segment count, most
         * segments first, and lookup depends on that order.
         */
        Map<String, List<Release>> byGroupArtifact;
        /**
         * Resolved once from asOf or today, so every date comparison in a run uses the same day.
         */
        LocalDate now;
        int withinDays;
    }

    @Value
    static class Release {
        String release;
        @Nullable String releaseDate;
        @Nullable String eolFrom;
        boolean eol;
        boolean maintained;
        String product;
        /**
         * Numeric prefix of the release label from parseSegments, e.g. "3.2" gives [3, 2]; an
         * empty array never matches in isPrefix.
         */
        int[] segments;
    }

    @Value
    static class Match {
        Release release;
        // true when match is via the within-window soon-EOL trigger (not already-EOL)
        boolean dueToWindow;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        Map<String, List<Release>> byGroupArtifact = new HashMap<>();
        // The header row supplies the column names, which bind to CsvRow fields by name.
        try (MappingIterator<CsvRow> it = new CsvMapper()
                .readerFor(CsvRow.class)
                .with(CsvSchema.emptySchema().withHeader())
                .readValues(FindEndOfLifeDependencies.class.getResourceAsStream("/endoflife-maven.csv"))) {
            while (it.hasNext()) {
                CsvRow row = it.next();
                Release release = new Release(
                        row.getRelease(),
                        emptyToNull(row.getReleaseDate()),
                        emptyToNull(row.getEolFrom()),
                        row.isEol(),
                        row.isMaintained(),
                        row.getProduct(),
                        parseSegments(row.getRelease()));
                // An artifact with several cycles collects them all in one list.
                byGroupArtifact.computeIfAbsent(row.getGroupId() + ":" + row.getArtifactId(),
                        k -> new ArrayList<>()).add(release);
            }
        } catch (IOException e) {
            // getInitialValue cannot throw checked exceptions, so read failures surface unchecked.
            throw new UncheckedIOException(e);
        }
        // hierarchically-aware matching: longest-prefix-match picks the most specific cycle
        for (List<Release> list : byGroupArtifact.values()) {
            // List.sort is stable, so cycles of equal length keep CSV order. For version 3.2.5
            // with cycles "3" and "3.2", "3.2" is tried first.
            list.sort(Comparator.<Release>comparingInt(r -> r.segments.length).reversed());
        }
        // LocalDate.parse expects ISO yyyy-MM-dd; a malformed asOf throws here and is not caught.
        LocalDate now = StringUtils.isNullOrEmpty(asOf) ? LocalDate.now() : LocalDate.parse(asOf);
        // A value of 0 limits the window to cycles whose EOL date is exactly the reference date.
        int days = withinDays == null ? DEFAULT_WITHIN_DAYS : withinDays;
        return new Accumulator(byGroupArtifact, now, days);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // The table is preloaded from the resource, so there is nothing to gather from sources.
        return TreeVisitor.noop();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // Marks direct dependencies in source.
        TreeVisitor<?, ExecutionContext> mavenDirect = new MavenDependency.Matcher().asVisitor((dep, ctx) ->
                markDirectDependency(dep.getTree(), dep.getResolvedDependency(), acc, ctx));
        TreeVisitor<?, ExecutionContext> gradleDirect = new GradleDependency.Matcher().asVisitor((dep, ctx) ->
                markDirectDependency(dep.getTree(), dep.getResolvedDependency(), acc, ctx));
        // Transitive reporting for Maven files.
        TreeVisitor<?, ExecutionContext> mavenTransitives = new MavenTransitiveEolVisitor(acc, report);
        TreeVisitor<Tree, ExecutionContext> isBuildGradle = new IsBuildGradle<>();
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof SourceFile)) {
                    return tree;
                }
                SourceFile s = (SourceFile) tree;
                // Maven files return from this branch, so none of them reach the Gradle path. The
                // transitive visitor's result is discarded; only the direct visitor's tree carries
                // markers.
                if (mavenTransitives.isAcceptable(s, ctx)) {
                    mavenTransitives.visit(s, ctx);
                    return mavenDirect.visitNonNull(s, ctx);
                }

                // IsBuildGradle returns a changed tree only for Gradle build files
                if (isBuildGradle.visit(s, ctx) == s) {
                    return s;
                }
                // Report transitive dependencies from the resolved Gradle configurations
                s.getMarkers().findFirst(GradleProject.class).ifPresent(gp -> reportGradleTransitive(gp, acc, ctx));

                return gradleDirect.visitNonNull(s, ctx);
            }
        };
    }

    /**
     * With no match the tree is returned untouched. With a match, a direct row with an empty
     * parent path is written and a SearchResult with the marker message is attached.
     */
    private @Nullable Tree markDirectDependency(Tree tree, ResolvedDependency rd, Accumulator acc, ExecutionContext ctx) {
        Match match = lookup(acc, rd.getGroupId(), rd.getArtifactId(), rd.getVersion());
        if (match == null) {
            return tree;
        }
        insertRow(report, ctx, acc, rd.getGroupId(), rd.getArtifactId(), rd.getVersion(),
                match, true, "");
        return SearchResult.found(tree, markerMessage(match, acc));
    }

    private void reportGradleTransitive(GradleProject gradleProject, Accumulator acc, ExecutionContext ctx) {
        // One seen set is passed to every configuration's call, so whatever reportTransitives
        // records in it carries across configurations.
        Set<String> seen = new HashSet<>();
        for (GradleDependencyConfiguration cfg : gradleProject.getConfigurations()) {
            MavenTransitiveEolVisitor.reportTransitives(cfg.getDirectResolved(), seen, acc, report, ctx);
        }
    }

    static void insertRow(EndOfLifeDependencyReport report, ExecutionContext ctx, Accumulator acc,
                          String groupId, String artifactId, String version, Match match,
                          boolean direct, String parentPath) {
        // Stays null when there is no EOL date or it does not parse. It is negative once the date
        // has passed, e.g. an EOL 30 days before the reference date gives -30.
        @Nullable Long daysUntil = null;
        if (match.getRelease().getEolFrom() != null) {
            try {
                daysUntil = ChronoUnit.DAYS.between(acc.getNow(), LocalDate.parse(match.getRelease().getEolFrom()));
            } catch (DateTimeParseException ignored) {
            }
        }
        report.insertRow(ctx, new EndOfLifeDependencyReport.Row(
                groupId, artifactId, version,
                match.getRelease().getProduct(),
                match.getRelease().getRelease(),
                match.getRelease().getEolFrom(),
                isEol(match.getRelease(), acc.getNow()),
                daysUntil,
                direct,
                parentPath));
    }

    /**
     * A parseable eolFrom decides alone, even against the CSV flag. Only a missing or unparseable
     * date falls back to the flag.
     */
    static boolean isEol(Release release, LocalDate now) {
        if (release.getEolFrom() != null) {
            try {
                // A date equal to the reference date is not before it, so a cycle ending today is
                // not yet EOL.
                return LocalDate.parse(release.getEolFrom()).isBefore(now);
            } catch (DateTimeParseException ignored) {
            }
        }
        return release.isEol();
    }

    @Nullable
    static Match lookup(Accumulator acc, String groupId, String artifactId,
                        @Nullable String version) {
        List<Release> releases = acc.getByGroupArtifact().get(groupId + ":" + artifactId);
        // Unknown artifacts and dependencies without a resolved version never match.
        if (releases == null || version == null) {
            return null;
        }
        int[] vSegments = parseSegments(version);
        // Versions with no leading numeric segment, such as "latest", cannot be compared against
        // cycles.
        if (vSegments.length == 0) {
            return null;
        }
        // Longest-prefix-match: releases are pre-sorted by segment-count desc in getInitialValue.
        // Stop at the most-specific cycle whose prefix matches the version.
        for (Release r : releases) {
            // The first cycle whose segments prefix the version decides the outcome. A shorter
            // cycle further down is never consulted.
            if (!isPrefix(r.getSegments(), vSegments)) {
                continue;
            }
            if (isEol(r, acc.getNow())) {
                return new Match(r, false);
            }
            // Reaching here with a parseable date means it is today or later.
            if (r.getEolFrom() != null) {
                try {
                    LocalDate eol = LocalDate.parse(r.getEolFrom());
                    long days = ChronoUnit.DAYS.between(acc.getNow(), eol);
                    // Example with withinDays 180: an EOL 90 days out gives a window match, while
                    // one 200 days out gives null.
                    if (days < 0L || days > acc.getWithinDays()) {
                        return null;
                    }
                    return new Match(r, true);
                } catch (DateTimeParseException ignored) {
                    return null;
                }
            }
            // The most specific cycle is neither EOL nor dated, so the version is treated as
            // supported.
            return null;
        }
        return null;
    }

    private static boolean isPrefix(int[] prefix, int[] full) {
        // A cycle longer than the version cannot match, e.g. cycle "3.2.1" against version "3.2".
        if (prefix.length == 0 || prefix.length > full.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != full[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Examples: "2.13.0-rc.2" gives [2, 13, 0]; "1.x" gives [1]; "1..3" stops at the empty part
     * and gives [1]; null or "" gives [].
     */
    private static int[] parseSegments(@Nullable String version) {
        if (StringUtils.isNullOrEmpty(version)) {
            return new int[0];
        }
        String numeric = version;
        // Drop any pre-release tail ("-beta1", "-rc.2") before splitting on dots.
        int dash = numeric.indexOf('-');
        if (dash >= 0) {
            numeric = numeric.substring(0, dash);
        }
        String[] parts = numeric.split("\\.");
        int[] segs = new int[parts.length];
        int len = 0;
        for (String p : parts) {
            if (p.isEmpty()) {
                break;
            }
            try {
                segs[len++] = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                // Stop at the first non-numeric segment (e.g. "x"), so it acts as a wildcard.
                break;
            }
        }
        // Skips the copy when every part parsed.
        if (len == segs.length) {
            return segs;
        }
        int[] trimmed = new int[len];
        System.arraycopy(segs, 0, trimmed, 0, len);
        return trimmed;
    }

    static String markerMessage(Match match, Accumulator acc) {
        Release r = match.getRelease();
        // Already-EOL cycles mention the EOL date only when the CSV row has one.
        if (isEol(r, acc.getNow())) {
            return "EOL: " + r.getProduct() + " " + r.getRelease() +
                    (r.getEolFrom() == null ? "" : " reached EOL on " + r.getEolFrom());
        }
        if (r.getEolFrom() != null) {
            try {
                // A non-EOL cycle with a parseable date is today or later, so this count is never
                // negative.
                long days = ChronoUnit.DAYS.between(acc.getNow(), LocalDate.parse(r.getEolFrom()));
                return "Soon-EOL: " + r.getProduct() + " " + r.getRelease() +
                        " reaches EOL on " + r.getEolFrom() + " (in " + days + " days)";
            } catch (DateTimeParseException ignored) {
            }
        }
        return "EOL: " + r.getProduct() + " " + r.getRelease();
    }

    /**
     * Treats empty CSV cells like missing ones, so later null checks cover both.
     */
    private static @Nullable String emptyToNull(@Nullable String s) {
        return StringUtils.isNullOrEmpty(s) ? null : s;
    }

    @Data
    private static class CsvRow {
        String groupId;
        String artifactId;
        String product;
        String release;
        String releaseDate;
        String eolFrom;
        boolean eol;
        boolean maintained;
    }
}
