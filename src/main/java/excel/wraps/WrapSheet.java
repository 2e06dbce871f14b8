package excel.wraps;

import excel.enums.EStyle;

import java.util.EnumMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.PrintOrientation;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Лист, заполняемый строка за строкой: текущая строка — следующая создаваемая (с 0),
 * запомненная — начало блока, например итогов для объединения ячеек.
 */
public final class WrapSheet {
    @NotNull
    private final XSSFSheet sheet;
    /** One style per look, shared by all cells of this sheet's workbook. */
    @NotNull
    private final Map<EStyle, XSSFCellStyle> styleMap = new EnumMap<>(EStyle.class);
    /** Rows holding subtotals, which later subtotals over them skip. */
    @NotNull
    private final NavigableSet<Integer> subtotalRows = new TreeSet<>();
    private int rowCurrentIndex;
    private int rowRememberIndex;

    public WrapSheet(@NotNull XSSFWorkbook workbook, @NotNull String name) {
        this.sheet = workbook.createSheet(name);
    }

    /** Создает строку на текущем месте и сдвигает текущую строку вниз. */
    @NotNull
    public WrapRow createRow() {
        // Rows are 0-based and created only forward, with no index reused.
        return new WrapRow(this, sheet.createRow(rowCurrentIndex++));
    }

    public int getRowCurrentIndex() {
        return rowCurrentIndex;
    }

    /** Пропускает строку, оставляя ее пустой. */
    public void incRowCurrentIndex() {
        rowCurrentIndex++;
    }

    /** Запоминает текущую строку. */
    public void setRowRememberIndex() {
        // Call before writing a block. getRowRememberIndex then gives its first row for
        // addMergedRegion.
        rowRememberIndex = rowCurrentIndex;
    }

    public int getRowRememberIndex() {
        return rowRememberIndex;
    }

    public void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        // All four indexes are 0-based and inclusive.
        sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /** @param width ширина в 1/256 ширины символа */
    public void setColumnWidth(int column, int width) {
        sheet.setColumnWidth(column, width);
    }

    /** Ширина колонки в пикселях (символ шрифта по умолчанию — 7 пикселей). */
    public void setColumnPixel(int column, int pixel) {
        // Integer arithmetic: 70 pixels give 70 * 256 / 7 = 2560, which is ten characters.
        sheet.setColumnWidth(column, pixel * 256 / 7);
    }

    public void autoSizeColumn(int column) {
        sheet.autoSizeColumn(column);
    }

    public void setOrientation(@NotNull PrintOrientation orientation) {
        sheet.getPrintSetup().setOrientation(orientation);
    }

    /** @param margin поле из констант {@link org.apache.poi.ss.usermodel.Sheet}, например LeftMargin; в дюймах */
    public void setMargin(short margin, double inches) {
        sheet.setMargin(margin, inches);
    }

    @NotNull
    XSSFCellStyle getStyle(@NotNull EStyle style) {
        // Created on first use and cached per sheet. Another WrapSheet on the same workbook adds
        // its own copies of the style and font.
        return styleMap.computeIfAbsent(style, s -> s.create(sheet.getWorkbook()).get());
    }

    @NotNull
    NavigableSet<Integer> getSubtotalRows() {
        return subtotalRows;
    }
}
