package excel.enums;

import java.awt.Color;

import org.apache.poi.xssf.usermodel.XSSFColor;
import org.jetbrains.annotations.NotNull;

/**
 * Цвета заливки ячеек форм.
 */
public enum EColor {
    /**
     * Each number is the value of all three RGB channels, 0 to 255.
     */
    GREY_191(new Color(191, 191, 191)),
    GREY_216(new Color(216, 216, 216)),
    GREY_242(new Color(242, 242, 242));

    @NotNull
    private final Color color;

    EColor(@NotNull Color color) {
        this.color = color;
    }

    /**
     * A new XSSF color each call: a style keeps its own copy.
     */
    @NotNull
    public XSSFColor getColor() {
        return create(color);
    }

    @NotNull
    public static XSSFColor create(@NotNull Color color) {
        // Null means no indexed colour map, so the RGB value is stored as given.
        return new XSSFColor(color, null);
    }
}
