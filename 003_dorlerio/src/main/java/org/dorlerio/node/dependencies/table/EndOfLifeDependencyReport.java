/*
 * Declares the data table that receives one row per npm dependency matched as end-of-life or
 * nearing it, bound to the recipe given to the constructor. Rows are immutable values whose column
 * names and descriptions come from their @Column annotations, and @JsonIgnoreType keeps the table
 * type out of Jackson serialization.
 */
package org.dorlerio.node.dependencies.table;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

@JsonIgnoreType
public class EndOfLifeDependencyReport extends DataTable<EndOfLifeDependencyReport.Row> {
    public EndOfLifeDependencyReport(Recipe recipe) {
        super(recipe, "End-of-life npm dependencies",
                "npm dependencies whose upstream release is end-of-life or scheduled for end-of-life soon, " +
                "as reported by https://endoflife.date.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Package name",
                description = "Name of the npm package in use, including its scope (e.g. `@angular/core`).")
        String packageName;

        @Column(displayName = "Version",
                description = "Resolved version of the package in the project. For dependencies without lockfile resolution, " +
                              "the declared constraint's version floor.")
        String version;

        @Column(displayName = "Product",
                description = "endoflife.date product slug that matched.")
        String product;

        @Column(displayName = "Release",
                description = "Matched release lifecycle (e.g. 3.2).")
        String release;

        @Column(displayName = "EOL date",
                description = "End-of-life date for the release. Empty when not known.")
        @Nullable String eolFrom;

        @Column(displayName = "Is EOL",
                description = "True when the release is already past end-of-life.")
        boolean eol;

        /**
         * Sign convention: -30 means end-of-life was thirty days ago, 30 means it is thirty days
         * away; null when no date is known.
         */
        @Column(displayName = "Days until EOL",
                description = "Negative if past EOL, positive if upcoming, empty if unknown.")
        @Nullable Long daysUntilEol;

        @Column(displayName = "Direct dependency",
                description = "True when the dependency is declared directly in package.json.")
        boolean direct;

        @Column(displayName = "Dependency path",
                description = "Resolution path from a direct dependency to this one. " +
                              "Empty for direct dependencies and for versions only present as nested lockfile entries.")
        String dependencyPath;
    }
}
