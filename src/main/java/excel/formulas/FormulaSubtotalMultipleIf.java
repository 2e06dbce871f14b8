package excel.formulas;

import excel.interfaces.IFormula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.jetbrains.annotations.NotNull;

/**
 * Промежуточный итог колонки по строкам, прошедшим все фильтры: в каждой колонке фильтра значение ячейки
 * равно одному из заданных. Строки с другими промежуточными итогами диапазона пропускаются, как у SUBTOTAL.
 * Пишется через SUMIFS/COUNTIFS по частям диапазона между такими строками.
 */
public class FormulaSubtotalMultipleIf implements IFormula {
    public enum Function {
        SUM,
        /** Число непустых ячеек колонки. */
        COUNTA
    }

    @NotNull
    private final Function function;
    private final char column;
    /** Колонка фильтра и ее значения как литералы формулы: число или текст в кавычках. */
    @NotNull
    private final Map<Character, String[]> filters = new LinkedHashMap<>();
    private int rowStart;
    private int rowEnd;

    public FormulaSubtotalMultipleIf(@NotNull Function function, char column) {
        this.function = function;
        this.column = column;
    }

    /**
     * @param values литералы формулы, например {@code 0} или {@code "\"RUB\""}; подходит любой из них
     */
    public void addFilter(char column, @NotNull String[] values) {
        // Adding the same column again replaces its values, and the column keeps its first
        // position in the criteria.
        filters.put(column, values);
    }

    /** Первая строка диапазона (с 0). */
    public void setRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    /** Последняя строка диапазона (с 0, включительно). */
    public void setRowEnd(int rowEnd) {
        this.rowEnd = rowEnd;
    }

    @Override
    public boolean isSubtotal() {
        return true;
    }

    @NotNull
    @Override
    public String getFormula(@NotNull NavigableSet<Integer> subtotalRows) {
        // Every combination of one value per filter column, e.g. {0, "RUB"}, {2, "RUB"} for columns U, P.
        List<String[]> combinations = new ArrayList<>();
        // One empty combination to start, so with no filters each part is a plain SUM or COUNTA. A
        // filter with no values leaves no combinations, and the formula is then 0.
        combinations.add(new String[0]);
        for (String[] values : filters.values()) {
            List<String[]> next = new ArrayList<>();
            for (String[] combination : combinations) {
                for (String value : values) {
                    String[] longer = Arrays.copyOf(combination, combination.length + 1);
                    longer[combination.length] = value;
                    next.add(longer);
                }
            }
            combinations = next;
        }

        StringBuilder formula = new StringBuilder();
        int start = rowStart;
        while (start <= rowEnd) {
            // The next subtotal row at or after start ends this part just above it. Subtotal rows
            // past rowEnd do not count.
            Integer skip = subtotalRows.ceiling(start);
            int end = skip == null || skip > rowEnd ? rowEnd : skip - 1;
            // When a subtotal row is the first row of the part, start > end and the part adds
            // nothing.
            for (int i = 0; start <= end && i < combinations.size(); i++) {
                if (formula.length() > 0) formula.append('+');
                formula.append(part(combinations.get(i), start, end));
            }
            // Steps over the subtotal row at end + 1. Example: rows 4 to 19 with a subtotal at 10
            // give L5:L10 and L12:L20.
            start = end + 2;
        }
        // An inverted range, or one holding only subtotal rows, gives 0.
        return formula.length() == 0 ? "0" : formula.toString();
    }

    @NotNull
    private String part(@NotNull String[] values, int start, int end) {
        String range = range(column, start, end);
        if (values.length == 0) {
            return (function == Function.SUM ? "SUM(" : "COUNTA(") + range + ')';
        }
        StringBuilder criteria = new StringBuilder();
        int i = 0;
        for (char filterColumn : filters.keySet()) {
            // Filter ranges follow the map's insertion order, which is the order of the values in
            // each combination.
            criteria.append(',').append(range(filterColumn, start, end)).append(',').append(values[i++]);
        }
        if (function == Function.SUM) {
            return "SUMIFS(" + range + criteria + ')';
        }
        // Matching rows less those whose counted cell is blank.
        return "(COUNTIFS(" + criteria.substring(1) + ")-COUNTIFS(" + range + ",\"\"" + criteria + "))";
    }

    /** Диапазон колонки в виде A1, например L5:L20. */
    @NotNull
    static String range(char column, int rowStart, int rowEnd) {
        // Rows are 0-based and become A1 rows from 1: range('L', 4, 19) gives L5:L20. Only
        // single-letter columns A to Z fit.
        return "" + column + (rowStart + 1) + ':' + column + (rowEnd + 1);
    }
}
