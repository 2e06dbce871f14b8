/*
 * Writes one sheet row cell by cell: each createCell takes the next column, gets the shared style
 * from the owning WrapSheet and stores the value by its runtime type.
 */
package excel.wraps;

import excel.enums.EStyle;
import excel.interfaces.IFormula;

import java.util.Currency;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Строка листа, ячейки которой создаются слева направо.
 */
public final class WrapRow {
    @NotNull
    private final WrapSheet sheet;
    @NotNull
    private final XSSFRow row;
    /**
     * Column of the next cell, starting at 0; it only grows, so cells are written strictly left to
     * right.
     */
    private int cellIndex;

    WrapRow(@NotNull WrapSheet sheet, @NotNull XSSFRow row) {
        this.sheet = sheet;
        this.row = row;
    }

    @NotNull
    public WrapRow setHeightInPoints(float height) {
        row.setHeightInPoints(height);
        return this;
    }

    /** Пустая ячейка со стилем. */
    @NotNull
    public WrapRow createCell(@NotNull EStyle style) {
        return createCell(null, style);
    }

    /**
     * Ячейка по типу значения: число, формула, валюта (ее код) или текст; null — пустая ячейка.
     */
    @NotNull
    public WrapRow createCell(@Nullable Object value, @NotNull EStyle style) {
        XSSFCell cell = row.createCell(cellIndex++);
        cell.setCellStyle(sheet.getStyle(style));
        if (value instanceof IFormula) {
            IFormula formula = (IFormula) value;
            // The formula is built before its own row is registered, so it skips only earlier
            // subtotal rows; once registered, later subtotals whose range covers this row leave it
            // out.
            cell.setCellFormula(formula.getFormula(sheet.getSubtotalRows()));
            if (formula.isSubtotal()) sheet.getSubtotalRows().add(row.getRowNum());
        } else if (value instanceof Number) {
            // Every Number becomes a double, so a long above 2^53 loses digits; createCellString
            // keeps such values as text.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Currency) {
            cell.setCellValue(((Currency) value).getCurrencyCode());
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
        return this;
    }

    /** Ячейка с текстом значения, даже если это число. */
    @NotNull
    public WrapRow createCellString(@Nullable Object value, @NotNull EStyle style) {
        return createCell(value == null ? null : value.toString(), style);
    }
}
