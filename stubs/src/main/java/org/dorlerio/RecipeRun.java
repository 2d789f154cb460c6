// Stand-in for the org.dorlerio framework's run result (the framework can't be had).
package org.dorlerio;

import lombok.Value;

import java.util.List;
import java.util.Map;

@Value
public class RecipeRun {
    List<Result> changes;

    /**
     * Rows per data table, in the order they were inserted.
     */
    Map<DataTable<?>, List<Object>> dataTables;
}
