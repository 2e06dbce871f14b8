package excel.formulas;

import excel.interfaces.IFormula;

import java.util.NavigableSet;

import org.jetbrains.annotations.NotNull;

/**
 * SUMIF: сумма колонки по строкам, где в колонке условия стоит заданное значение.
 */
public final class FormulaSumIf implements IFormula {
    private final char conditionColumn;
    @NotNull
    private final String cellValueFilter;
    private final char sumColumn;
    private int rowStart;
    private int rowEnd;

    /**
     * @param cellValueFilter значение (текст или число), с которым сравниваются ячейки колонки условия
     */
    public FormulaSumIf(char conditionColumn, @NotNull String cellValueFilter, char sumColumn) {
        this.conditionColumn = conditionColumn;
        this.cellValueFilter = cellValueFilter;
        this.sumColumn = sumColumn;
    }

    /** Первая строка диапазона (с 0). */
    public void setRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    /** Последняя строка диапазона (с 0, включительно). */
    public void setRowEnd(int rowEnd) {
        this.rowEnd = rowEnd;
    }

    @NotNull
    @Override
    public String getFormula(@NotNull NavigableSet<Integer> subtotalRows) {
        // The criterion is always quoted text with inner quotes doubled. subtotalRows is not used,
        // and since this is no subtotal, later subtotals count its row.
        return "SUMIF(" + FormulaSubtotalMultipleIf.range(conditionColumn, rowStart, rowEnd) + ",\""
                + cellValueFilter.replace("\"", "\"\"") + "\"," + FormulaSubtotalMultipleIf.range(sumColumn, rowStart, rowEnd) + ')';
    }
}
