/*
 * Loads a bundled CSV of npm release lines with end-of-life data into a per-package map when the
 * initial value is built, and resolves the anchor date and day window from the options. The scan
 * phase does nothing, so this accumulator is the only state, and it is handed to the visitor. The
 * visitor calls lookup for each dependency version, which picks the most specific release whose
 * numeric segments prefix the version and reports it as already end-of-life or due within the
 * window. insertRow and markerMessage then turn a match into a data-table row and marker text.
 */
package org.dorlerio.node.dependencies;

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
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.node.dependencies.table.EndOfLifeDependencyReport;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindEndOfLifeDependencies extends ScanningRecipe<FindEndOfLifeDependencies.Accumulator> {

    /**
     * Window used when withinDays is null.
     */
    private static final int DEFAULT_WITHIN_DAYS = 180;

    /**
     * Marked transient so the report is left out of serialization, unlike the option fields.
     */
    @Getter
    transient EndOfLifeDependencyReport report = new EndOfLifeDependencyReport(this);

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

    String displayName = "Find end-of-life npm dependencies";
    String description = "Find npm dependencies whose upstream release is end-of-life or scheduled for end-of-life soon, using a snapshot of [endoflife.date](https://endoflife.date). " +
            "Direct dependencies declared in `package.json` are marked in source; all matches (direct and transitive) are reported in the data table.";

    @Value
    public static class Accumulator {
        /** packageName -> releases sorted descending by segment count (most-specific first) */
        Map<String, List<Release>> byPackageName;
        /**
         * Anchor for every end-of-life comparison, taken from asOf or else today.
         */
        LocalDate now;
        int withinDays;
    }

    /**
     * segments comes from parseSegments(release); a release that is not numeric gets an empty
     * array and can never match, because isPrefix rejects empty prefixes.
     */
    @Value
    static class Release {
        String release;
        @Nullable String releaseDate;
        @Nullable String eolFrom;
        boolean eol;
        boolean maintained;
        String product;
        int[] segments;
    }

    /**
     * dueToWindow is true when the release is not yet end-of-life but its date falls inside the
     * window.
     */
    @Value
    static class Match {
        Release release;
        boolean dueToWindow;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        Map<String, List<Release>> byPkg = new HashMap<>();
        CsvMapper mapper = new CsvMapper();
        // The header row supplies the column names, which are bound to CsvRow properties by name.
        try (MappingIterator<CsvRow> it = mapper.readerFor(CsvRow.class)
                .with(CsvSchema.emptySchema().withHeader())
                .readValues(FindEndOfLifeDependencies.class.getResourceAsStream("/endoflife-npm.csv"))) {
            while (it.hasNext()) {
                CsvRow row = it.next();
                Release r = new Release(
                        row.getRelease(),
                        emptyToNull(row.getReleaseDate()),
                        emptyToNull(row.getEolFrom()),
                        row.isEol(),
                        row.isMaintained(),
                        row.getProduct(),
                        parseSegments(row.getRelease()));
                // Rows for the same package are appended, so one package can carry several release
                // lines.
                byPkg.computeIfAbsent(row.getPackageName(), k -> new ArrayList<>()).add(r);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (List<Release> list : byPkg.values()) {
            // Sorting longest-first makes lookup's first prefix hit the most specific one: for
            // version 18.2.1, release "18.2" is tried before "18". List.sort is stable, so ties
            // keep CSV order.
            list.sort(Comparator.<Release>comparingInt(r -> r.getSegments().length).reversed());
        }

        // LocalDate.parse accepts only ISO yyyy-MM-dd; a malformed asOf throws
        // DateTimeParseException here.
        LocalDate now = StringUtils.isNullOrEmpty(asOf) ? LocalDate.now() : LocalDate.parse(asOf);
        int days = withinDays == null ? DEFAULT_WITHIN_DAYS : withinDays;
        return new Accumulator(byPkg, now, days);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return TreeVisitor.noop();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new NpmEolVisitor(acc, report);
    }

    static void insertRow(EndOfLifeDependencyReport report,
                          ExecutionContext ctx,
                          Accumulator acc,
                          String packageName,
                          String version,
                          Match match,
                          boolean direct,
                          String parentPath) {
        // Stays null when eolFrom is absent or unparseable; negative once the date has passed,
        // e.g. eolFrom ten days before now gives -10.
        Long daysUntil = null;
        if (match.getRelease().getEolFrom() != null) {
            try {
                daysUntil = ChronoUnit.DAYS.between(acc.getNow(), LocalDate.parse(match.getRelease().getEolFrom()));
            } catch (DateTimeParseException ignored) {
            }
        }
        report.insertRow(ctx, new EndOfLifeDependencyReport.Row(
                packageName,
                version,
                match.getRelease().getProduct(),
                match.getRelease().getRelease(),
                match.getRelease().getEolFrom(),
                isEol(match.getRelease(), acc.getNow()),
                daysUntil,
                direct,
                parentPath));
    }

    /**
     * A parseable eolFrom overrides the CSV flag. A date equal to now is not before it, so a
     * release counts as end-of-life only from the following day. The flag is used only when the
     * date is absent or unparseable.
     */
    static boolean isEol(Release r, LocalDate now) {
        if (r.getEolFrom() != null) {
            try {
                return LocalDate.parse(r.getEolFrom()).isBefore(now);
            } catch (DateTimeParseException ignored) {
                // fall through
            }
        }
        return r.isEol();
    }

    static @Nullable Match lookup(Accumulator acc, String packageName, @Nullable String version) {
        List<Release> releases = acc.getByPackageName().get(packageName);
        if (releases == null || version == null) {
            return null;
        }
        int[] vSegments = parseSegments(version);
        // Versions with no leading number, such as "latest" or "^1.2", give no segments and so no
        // match.
        if (vSegments.length == 0) {
            return null;
        }
        // Only the first prefix match decides the result; less specific releases further down are
        // never consulted, even when this one returns null.
        for (Release r : releases) {
            if (isPrefix(r.getSegments(), vSegments)) {
                if (isEol(r, acc.getNow())) {
                    return new Match(r, false);
                }
                if (r.getEolFrom() != null) {
                    try {
                        LocalDate eol = LocalDate.parse(r.getEolFrom());
                        long days = ChronoUnit.DAYS.between(acc.getNow(), eol);
                        // The window is inclusive at both ends: with withinDays 180, a date 0 or
                        // 180 days ahead matches, but 181 days ahead does not.
                        if (days >= 0 && days <= acc.getWithinDays()) {
                            return new Match(r, true);
                        }
                    } catch (DateTimeParseException ignored) {
                        // isEol already fell back to the false flag for this unparseable date, so
                        // there is no match.
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** True if {@code prefix} is non-empty and every segment of it matches the corresponding segment of {@code full}. */
    private static boolean isPrefix(int[] prefix, int[] full) {
        // A release longer than the version cannot match, e.g. release 18.2 against version "18".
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
     * Parse the leading dotted-numeric segments of a version string. Stops at the first
     * non-numeric segment or a pre-release separator (e.g. {@code -rc.1}). Returns an empty
     * array if the input doesn't start with a numeric segment.
     */
    private static int[] parseSegments(@Nullable String version) {
        if (StringUtils.isNullOrEmpty(version)) {
            return new int[0];
        }
        String numeric = version;
        // The pre-release suffix is cut before splitting: "1.2.3-rc.1" becomes "1.2.3".
        int dash = numeric.indexOf('-');
        if (dash >= 0) {
            numeric = numeric.substring(0, dash);
        }
        String[] parts = numeric.split("\\.");
        int[] segs = new int[parts.length];
        int len = 0;
        for (String p : parts) {
            // An empty part, as in "1..2" or a trailing dot, ends parsing; "1..2" yields [1].
            if (p.isEmpty()) {
                break;
            }
            try {
                // Values beyond int range also throw NumberFormatException and end parsing at that
                // segment.
                segs[len] = Integer.parseInt(p);
                len++;
            } catch (NumberFormatException e) {
                break;
            }
        }
        // When every part parsed, the array is returned without copying.
        if (len == segs.length) {
            return segs;
        }
        int[] trimmed = new int[len];
        System.arraycopy(segs, 0, trimmed, 0, len);
        return trimmed;
    }

    /**
     * Three message forms. A Soon-EOL message is built only when the release is not yet
     * end-of-life and has a parseable date; for matches from lookup the days shown lie between 0
     * and withinDays.
     */
    static String markerMessage(Match match, Accumulator acc) {
        Release r = match.getRelease();
        if (isEol(r, acc.getNow())) {
            return "EOL: " + r.getProduct() + " " + r.getRelease() +
                    (r.getEolFrom() == null ? "" : " reached EOL on " + r.getEolFrom());
        }
        if (r.getEolFrom() != null) {
            try {
                long days = ChronoUnit.DAYS.between(acc.getNow(), LocalDate.parse(r.getEolFrom()));
                return "Soon-EOL: " + r.getProduct() + " " + r.getRelease() + " reaches EOL on " + r.getEolFrom() + " (in " + days + " days)";
            } catch (DateTimeParseException ignored) {
                // fall through
            }
        }
        // Reached only when eolFrom is absent or unparseable, so the message carries no date.
        return "EOL: " + r.getProduct() + " " + r.getRelease();
    }

    /**
     * Blank CSV cells become null, so the eolFrom null checks treat them as absent.
     */
    private static @Nullable String emptyToNull(@Nullable String s) {
        return StringUtils.isNullOrEmpty(s) ? null : s;
    }

    @Data
    private static class CsvRow {
        String packageName;
        String product;
        String release;
        String releaseDate;
        String eolFrom;
        boolean eol;
        boolean maintained;
    }
}
