/*
 * Builds Swing list renderers that turn each value into display text with a mapper and hand it to
 * one shared DefaultListCellRenderer. A null value shows the given placeholder, "null" by default,
 * without calling the mapper.
 */
package client.cassa.utils;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ListCellRenderer;

public class RendersUtils {
    /**
     * Every renderer made here shares this one instance, so each call reconfigures and returns the
     * same component.
     */
    private static final DefaultListCellRenderer defaultRendered = new DefaultListCellRenderer();
    private static final String NULL = "null";

    private RendersUtils() {
    }

    public static <T> ListCellRenderer<T> create(StringMapper<T> mapper) {
        return create(mapper, NULL);
    }

    public static <T> ListCellRenderer<T> create(StringMapper<T> mapper, String nullValue) {
        return (list, value, index, isSelected, cellHasFocus) ->
                defaultRendered.getListCellRendererComponent(
                        list,
                        value == null ? nullValue : mapper.map(value),
                        index, isSelected, cellHasFocus
                );
    }

}
