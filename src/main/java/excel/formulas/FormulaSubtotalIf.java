package excel.formulas;

import org.jetbrains.annotations.NotNull;

/**
 * Промежуточный итог колонки по строкам, где в одной колонке фильтра стоит одно из заданных значений.
 */
public final class FormulaSubtotalIf extends FormulaSubtotalMultipleIf {
    public enum Function {
        SUM
    }

    FormulaSubtotalIf(@NotNull Function function, char column, char filterColumn, @NotNull String[] filterValues) {
        // The value maps by name, so each constant here must also exist in
        // FormulaSubtotalMultipleIf.Function, or valueOf throws.
        super(FormulaSubtotalMultipleIf.Function.valueOf(function.name()), column);
        addFilter(filterColumn, filterValues);
    }
}
