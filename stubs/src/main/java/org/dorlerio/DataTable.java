// Stand-in for the org.dorlerio framework's data table (the framework can't be had).
package org.dorlerio;

import lombok.Getter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows a recipe reports beside its edits; they are collected in the execution context of the run.
 */
@Getter
public class DataTable<Row> {
    private static final String ROWS = "org.dorlerio.dataTables";

    private final Recipe recipe;
    private final String displayName;
    private final String description;

    public DataTable(Recipe recipe, String displayName, String description) {
        this.recipe = recipe;
        this.displayName = displayName;
        this.description = description;
    }

    public void insertRow(ExecutionContext ctx, Row row) {
        rows(ctx).computeIfAbsent(this, t -> new ArrayList<>()).add(row);
    }

    static Map<DataTable<?>, List<Object>> rows(ExecutionContext ctx) {
        return ctx.computeMessageIfAbsent(ROWS, k -> new LinkedHashMap<DataTable<?>, List<Object>>());
    }
}
