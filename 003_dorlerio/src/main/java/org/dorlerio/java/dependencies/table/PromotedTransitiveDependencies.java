/*
 * Defines the data table of transitive dependencies that were added to a pom as direct ones. The
 * constructor names and describes the table. Row records the coordinates, the scope chosen, the
 * pom changed, and the evidence of use with the file it came from.
 */
package org.dorlerio.java.dependencies.table;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import lombok.Builder;
import lombok.Value;

import org.dorlerio.Column;
import org.dorlerio.DataTable;
import org.dorlerio.Recipe;

/**
 * Jackson skips properties of this type, so objects holding this table serialize without it.
 */
@JsonIgnoreType
public class PromotedTransitiveDependencies extends DataTable<PromotedTransitiveDependencies.Row> {
    /**
     * The recipe passed in owns the table.
     */
    public PromotedTransitiveDependencies(Recipe recipe) {
        super(recipe, "Promoted transitive dependencies",
                "Transitive dependencies added to the pom as direct ones, with the use that showed they are needed.");
    }

    @Value
    @Builder
    public static class Row {
        @Column(displayName = "Group",
                description = "The groupId of the promoted dependency.")
        String groupId;

        @Column(displayName = "Artifact",
                description = "The artifactId of the promoted dependency.")
        String artifactId;

        @Column(displayName = "Version",
                description = "The version of the promoted dependency.")
        String version;

        /**
         * Only two values are described: test when every use is in tests, otherwise compile.
         */
        @Column(displayName = "Scope",
                description = "The scope it was added with: `test` when only tests use it, else `compile`.")
        String scope;

        @Column(displayName = "Pom path",
                description = "The pom the dependency was added to.")
        String pomPath;

        /**
         * Either a type name or a configuration value, depending on what showed the use.
         */
        @Column(displayName = "Evidence",
                description = "The type or the configuration value that showed the dependency is used.")
        String evidence;

        /**
         * Pairs with evidence, so the use can be traced to one file.
         */
        @Column(displayName = "Source path",
                description = "The file the evidence was found in.")
        String sourcePath;
    }
}
