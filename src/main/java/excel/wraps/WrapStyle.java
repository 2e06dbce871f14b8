/*
 * Wraps one cell style created in a workbook behind chainable setters, each of which returns this
 * so several settings fit in one expression before get() hands the underlying style to cells. Fill
 * colors given as an AWT Color or an EColor all end in one private method, which also turns on a
 * solid fill pattern. The style lives in the workbook, so changing it after it is applied also
 * changes every cell that already uses it.
 */
package excel.wraps;

import excel.enums.EColor;

import java.awt.Color;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public final class WrapStyle {
    private @NotNull final XSSFCellStyle cellStyle;

    public WrapStyle(@NotNull final XSSFWorkbook workbook) {
        // Each construction adds a new style to the workbook's style table, so every WrapStyle
        // owns a separate style.
        this.cellStyle = workbook.createCellStyle();
    }

    public @NotNull XSSFCellStyle get() {
        return this.cellStyle;
    }

    public @NotNull WrapStyle setColor(@NotNull final Color color) {
        // The call runs AWT Color, then EColor.create, then the EColor overload, then getColor(),
        // and finally the private XSSFColor setter.
        return this.setColor(EColor.create(color));
    }

    private @NotNull WrapStyle setColor(@NotNull final XSSFColor color) {
        this.cellStyle.setFillForegroundColor(color);
        // Without a solid pattern, the foreground color set above would not show, because a new
        // style's fill has no pattern.
        this.cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return this;
    }

    public @NotNull WrapStyle setColor(@NotNull final EColor color) {
        return this.setColor(color.getColor());
    }

    public @NotNull WrapStyle setFont(@NotNull final XSSFFont font) {
        this.cellStyle.setFont(font);
        return this;
    }

    private @NotNull WrapStyle setBorderLeft(@NotNull final BorderStyle border) {
        this.cellStyle.setBorderLeft(border);
        return this;
    }

    private @NotNull WrapStyle setBorderTop(@NotNull final BorderStyle border) {
        this.cellStyle.setBorderTop(border);
        return this;
    }

    private @NotNull WrapStyle setBorderRight(@NotNull final BorderStyle border) {
        this.cellStyle.setBorderRight(border);
        return this;
    }

    private @NotNull WrapStyle setBorderBottom(@NotNull final BorderStyle border) {
        this.cellStyle.setBorderBottom(border);
        return this;
    }

    /**
     * The per-side setters are private, so callers can only give all four sides the same border.
     */
    public @NotNull WrapStyle setBorder(@NotNull final BorderStyle border) {
        return this.setBorderLeft(border)
                .setBorderTop(border)
                .setBorderRight(border)
                .setBorderBottom(border);
    }

    public @NotNull WrapStyle setHorizontalAlignment(@NotNull final HorizontalAlignment alignment) {
        this.cellStyle.setAlignment(alignment);
        return this;
    }

    public @NotNull WrapStyle setVerticalAlignment(@NotNull final VerticalAlignment alignment) {
        this.cellStyle.setVerticalAlignment(alignment);
        return this;
    }

    /**
     * The format is an index into the workbook's data format table, such as one returned by
     * createDataFormat().getFormat(...).
     */
    public @NotNull WrapStyle setDataFormat(final short format) {
        this.cellStyle.setDataFormat(format);
        return this;
    }

    public @NotNull WrapStyle setWrapText(final boolean wrapText) {
        this.cellStyle.setWrapText(wrapText);
        return this;
    }
}
