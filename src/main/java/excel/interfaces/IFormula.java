package excel.interfaces;

import java.util.NavigableSet;

import org.jetbrains.annotations.NotNull;

/**
 * Формула ячейки над диапазоном строк листа.
 */
public interface IFormula {
    /**
     * Текст формулы без «=».
     * @param subtotalRows строки листа (с 0), в которых уже стоят промежуточные итоги; итог их пропускает,
     *                     как SUBTOTAL пропускает вложенные SUBTOTAL
     */
    @NotNull
    String getFormula(@NotNull NavigableSet<Integer> subtotalRows);

    /** Промежуточный итог: другие итоги над той же строкой ее не считают. */
    default boolean isSubtotal() {
        // By default a formula's row stays counted by later subtotals, as with a plain SUM.
        return false;
    }
}
