/*
 * Renders rows as a text table: the headers are the first line, the columns function turns each
 * row into its cells, and every column is padded to its widest cell, with a bar between columns.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import oracle.upgrade.commons.context.Constants;

/**
 * Lays rows out as a text table with a header line, each column as wide as its widest cell.
 */
public class TableBuilder<T> {

    private final String[] headers;
    private final Function<T, String[]> columns;

    public TableBuilder(String[] headers, Function<T, String[]> columns) {
        this.headers = headers;
        this.columns = columns;
    }

    public String createString(List<T> rows) {
        List<String[]> lines = new ArrayList<>();
        lines.add(headers);
        rows.forEach(row -> lines.add(columns.apply(row)));
        int[] widths = new int[headers.length];
        for (String[] line : lines) {
            for (int i = 0; i < widths.length; i++) {
                // Only as many cells as there are headers are measured, and a null cell is printed
                // as "null", four characters wide.
                widths[i] = Math.max(widths[i], String.valueOf(line[i]).length());
            }
        }
        StringBuilder table = new StringBuilder();
        for (String[] line : lines) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                text.append(String.format("%-" + widths[i] + "s", String.valueOf(line[i]))).append(i < widths.length - 1 ? "|" : "");
            }
            // Trimming drops the last column's padding, e.g. widths 3 and 5 with cells "ab" and
            // "c" give "ab |c".
            table.append(text.toString().trim()).append(Constants.NEW_LINE);
        }
        return table.toString();
    }
}
