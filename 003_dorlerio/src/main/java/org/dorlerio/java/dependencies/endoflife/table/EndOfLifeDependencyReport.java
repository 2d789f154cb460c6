/*
 * Defines the data table of dependencies matched to an end-of-life release. The constructor gives
 * the table its name and description. Row holds one record per reported dependency, and its fields
 * are filled positionally in declaration order, so reordering them changes every caller.
 */
package org.dorlerio.java.dependencies.endoflife.table;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

/**
 * Jackson skips properties of this type, so objects holding this table serialize without it.
 */
@JsonIgnoreType
public class EndOfLifeDependencyReport extends DataTable<EndOfLifeDependencyReport.Row> {
    /**
     * The recipe passed in owns the table.
     */
    public EndOfLifeDependencyReport(Recipe recipe) {
        super(recipe, "End-of-life Maven and Gradle dependencies",
                "Maven and Gradle dependencies whose upstream release is end-of-life or scheduled for end-of-life soon, " +
                "as reported by https://endoflife.date.");
    }

    /**
     * Lombok generates the all-args constructor in field order, which is the order
     * FindEndOfLifeDependencies.insertRow passes.
     */
    @Value
    public static class Row {
        @Column(displayName = "Group",
                description = "The groupId of the dependency.")
        String groupId;

        @Column(displayName = "Artifact",
                description = "The artifactId of the dependency.")
        String artifactId;

        @Column(displayName = "Version",
                description = "Resolved version of the dependency in the project.")
        String version;

        @Column(displayName = "Product",
                description = "endoflife.date product slug that matched.")
        String product;

        @Column(displayName = "Release",
                description = "Matched release lifecycle (e.g. 5.3).")
        String release;

        /**
         * Null when no EOL date is known, as for log4j 2.12, whose row still has eol true.
         */
        @Column(displayName = "EOL date",
                description = "End-of-life date for the release. Empty when not known.")
        @Nullable String eolFrom;

        /**
         * This can be true without any date, so it does not depend on eolFrom.
         */
        @Column(displayName = "Is EOL",
                description = "True when the release is already past end-of-life.")
        boolean eol;

        /**
         * Counted from the as-of date to eolFrom. For example, a date of 2015-08-05 seen on
         * 2026-12-18 gives -4153.
         */
        @Column(displayName = "Days until EOL",
                description = "Negative if past EOL, positive if upcoming, empty if unknown.")
        @Nullable Long daysUntilEol;

        @Column(displayName = "Direct dependency",
                description = "True when the dependency is declared directly in the build file.")
        boolean direct;

        /**
         * For a transitive dependency this is the chain of group:artifact:version keys from the
         * direct one, joined by " -> ". For a direct dependency it is "".
         */
        @Column(displayName = "Dependency path",
                description = "Resolution path from a direct dependency to this one. Empty for direct dependencies.")
        String dependencyPath;
    }
}
