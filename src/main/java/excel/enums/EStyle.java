/*
 * Catalogue of the cell looks used by the report forms: each constant fixes font, size, weight,
 * grey fill, alignment, wrapping, money format and border, and create turns one into a workbook
 * style. WrapSheet asks for a style by constant and keeps the built XSSFCellStyle per constant in
 * its map, so a constant is built at most once per sheet. Adding a look means a new constant with
 * the nine constructor arguments in the order of the fields below.
 */
package excel.enums;

import excel.wraps.WrapStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static excel.enums.EColor.GREY_191;
import static excel.enums.EColor.GREY_216;
import static excel.enums.EColor.GREY_242;
import static org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER;
import static org.apache.poi.ss.usermodel.HorizontalAlignment.JUSTIFY;
import static org.apache.poi.ss.usermodel.HorizontalAlignment.LEFT;
import static org.apache.poi.ss.usermodel.VerticalAlignment.TOP;

/**
 * Стили ячеек форм. Имя читается так: шрифт (SMALL — 8 pt, CALIBRI_8, без указания — 10 pt), начертание,
 * серая заливка (242, 216, 191), выравнивание по горизонтали и по вертикали, перенос строк, денежный формат.
 * Все ячейки таблиц в тонкой рамке; {@link #TITLE} и {@link #TEXT} — строки над и под таблицей.
 */
public enum EStyle {
    /**
     * Arguments in order: font name, size in points, bold, fill, horizontal, vertical, wrap,
     * money, border; only TITLE and TEXT pass border false, as they are the lines outside the
     * bordered tables.
     */
    TITLE("Arial", 12, true, null, LEFT, null, false, false, false),
    TEXT("Arial", 10, false, null, LEFT, null, false, false, false),

    NORMAL_JUSTIFY_TOP("Arial", 10, false, null, JUSTIFY, TOP, false, false, true),
    /**
     * A null alignment makes create skip that setter, so the cell keeps the alignment WrapStyle
     * starts with.
     */
    NORMAL_242("Arial", 10, false, GREY_242, null, null, false, false, true),
    NORMAL_242_MONEY("Arial", 10, false, GREY_242, null, null, false, true, true),
    BOLD_242_LEFT_TOP("Arial", 10, true, GREY_242, LEFT, TOP, false, false, true),
    BOLD_216("Arial", 10, true, GREY_216, null, null, false, false, true),
    BOLD_216_MONEY("Arial", 10, true, GREY_216, null, null, false, true, true),
    BOLD_216_LEFT_TOP("Arial", 10, true, GREY_216, LEFT, TOP, false, false, true),
    BOLD_191("Arial", 10, true, GREY_191, null, null, false, false, true),
    BOLD_191_MONEY("Arial", 10, true, GREY_191, null, null, false, true, true),
    BOLD_191_LEFT_TOP("Arial", 10, true, GREY_191, LEFT, TOP, false, false, true),

    /**
     * Vertical alignment is written with its class because the statically imported CENTER and
     * JUSTIFY are the horizontal ones, and both enums have constants with those names.
     */
    SMALL_NORMAL_CENTER_CENTER_WRAP("Arial", 8, false, null, CENTER, VerticalAlignment.CENTER, true, false, true),
    SMALL_NORMAL_242_CENTER_CENTER("Arial", 8, false, GREY_242, CENTER, VerticalAlignment.CENTER, false, false, true),
    SMALL_NORMAL_242_CENTER_CENTER_MONEY("Arial", 8, false, GREY_242, CENTER, VerticalAlignment.CENTER, false, true, true),
    SMALL_NORMAL_242_CENTER_JUSTIFY("Arial", 8, false, GREY_242, CENTER, VerticalAlignment.JUSTIFY, false, false, true),
    SMALL_BOLD_216("Arial", 8, true, GREY_216, null, null, false, false, true),
    SMALL_BOLD_216_MONEY("Arial", 8, true, GREY_216, null, null, false, true, true),
    SMALL_BOLD_216_LEFT_TOP("Arial", 8, true, GREY_216, LEFT, TOP, false, false, true),

    CALIBRI_8_NORMAL_THIN_CENTER_CENTER_WRAP("Calibri", 8, false, null, CENTER, VerticalAlignment.CENTER, true, false, true),
    CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER("Calibri", 8, false, GREY_242, CENTER, VerticalAlignment.CENTER, false, false, true),
    CALIBRI_8_NORMAL_GREY_242_THIN_CENTER_CENTER_MONEY("Calibri", 8, false, GREY_242, CENTER, VerticalAlignment.CENTER, false, true, true),
    CALIBRI_8_NORMAL_GREY_242_THIN_JUSTIFY_CENTER("Calibri", 8, false, GREY_242, JUSTIFY, VerticalAlignment.CENTER, false, false, true),
    CALIBRI_8_NORMAL_GREY_242_THIN_LEFT_CENTER("Calibri", 8, false, GREY_242, LEFT, VerticalAlignment.CENTER, false, false, true),
    CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER("Calibri", 8, true, GREY_216, CENTER, VerticalAlignment.CENTER, false, false, true),
    CALIBRI_8_BOLD_GREY_216_THIN_CENTER_CENTER_MONEY("Calibri", 8, true, GREY_216, CENTER, VerticalAlignment.CENTER, false, true, true);

    @NotNull
    private final String fontName;
    private final int fontSize;
    private final boolean bold;
    /**
     * Null for TITLE, TEXT and the unfilled table looks; create then never calls setColor.
     */
    @Nullable
    private final EColor color;
    @Nullable
    private final HorizontalAlignment horizontal;
    @Nullable
    private final VerticalAlignment vertical;
    private final boolean wrap;
    /**
     * Money looks get the thousands-separated, two-decimal number format in create.
     */
    private final boolean money;
    private final boolean border;

    EStyle(@NotNull String fontName, int fontSize, boolean bold, @Nullable EColor color,
           @Nullable HorizontalAlignment horizontal, @Nullable VerticalAlignment vertical,
           boolean wrap, boolean money, boolean border) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.bold = bold;
        this.color = color;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.wrap = wrap;
        this.money = money;
        this.border = border;
    }

    /**
     * Adds this style (and its font) to the workbook; call once per workbook and reuse the result.
     */
    @NotNull
    public WrapStyle create(@NotNull XSSFWorkbook workbook) {
        // Each call adds a new font to the workbook, so caching the result, as WrapSheet does,
        // keeps fonts from multiplying.
        XSSFFont font = workbook.createFont();
        font.setFontName(fontName);
        // The cast to short holds the sizes used here, 8 to 12 points.
        font.setFontHeightInPoints((short) fontSize);
        font.setBold(bold);
        WrapStyle style = new WrapStyle(workbook).setFont(font).setWrapText(wrap);
        if (color != null) style.setColor(color);
        if (horizontal != null) style.setHorizontalAlignment(horizontal);
        if (vertical != null) style.setVerticalAlignment(vertical);
        // getFormat returns the index of this format string, registering it the first time; with
        // it 1234.5 shows as 1,234.50.
        if (money) style.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));
        if (border) style.setBorder(BorderStyle.THIN);
        return style;
    }
}
