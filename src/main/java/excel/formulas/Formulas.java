package excel.formulas;

import excel.interfaces.IFormula;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Набор однотипных итогов с общими фильтрами и диапазоном строк, по одному на колонку;
 * {@link #nextFormula()} выдает их в порядке колонок.
 */
public final class Formulas {
    @NotNull
    private final List<FormulaSubtotalMultipleIf> formulaList = new ArrayList<>();
    private int next;

    private Formulas() {
    }

    @NotNull
    public static Formulas createSubtotalIfBundle(char filterColumn, @NotNull String[] filterValues,
                                                  @NotNull FormulaSubtotalIf.Function function, char... columns) {
        Formulas formulas = new Formulas();
        for (char column : columns) {
            // Each column gets its own formula object, and the row setters below reach all of
            // them.
            formulas.formulaList.add(new FormulaSubtotalIf(function, column, filterColumn, filterValues));
        }
        return formulas;
    }

    /**
     * @param filterColumns колонки фильтров
     * @param filterValues  значения для каждой колонки фильтра, в том же порядке
     */
    @NotNull
    public static Formulas createSubtotalMultipleIfBundle(@NotNull char[] filterColumns, @NotNull String[][] filterValues,
                                                          @NotNull FormulaSubtotalMultipleIf.Function function, char... columns) {
        Formulas formulas = new Formulas();
        for (char column : columns) {
            FormulaSubtotalMultipleIf formula = new FormulaSubtotalMultipleIf(function, column);
            for (int i = 0; i < filterColumns.length; i++) {
                // filterValues[i] belongs to filterColumns[i]. A shorter filterValues array throws
                // ArrayIndexOutOfBoundsException.
                formula.addFilter(filterColumns[i], filterValues[i]);
            }
            formulas.formulaList.add(formula);
        }
        return formulas;
    }

    /**
     * Must be set before the cells are written, because getFormula reads the range at that point.
     */
    public void setRowStart(int rowStart) {
        for (FormulaSubtotalMultipleIf formula : formulaList) formula.setRowStart(rowStart);
    }

    public void setRowEnd(int rowEnd) {
        for (FormulaSubtotalMultipleIf formula : formulaList) formula.setRowEnd(rowEnd);
    }

    /**
     * @throws IndexOutOfBoundsException если все формулы уже выданы
     */
    @NotNull
    public IFormula nextFormula() {
        // Hands out the next column's formula. There is no reset, so each call moves one column
        // further.
        return formulaList.get(next++);
    }
}
