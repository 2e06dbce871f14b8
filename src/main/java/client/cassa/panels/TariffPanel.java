/*
 * Shows one tariff as a clickable text panel that highlights under the pointer. The constructor
 * builds the designer layout, fills the read-only text pane with the tariff's name, price and
 * currency, records the pane's background, and attaches a mouse listener. The listener darkens the
 * pane while the pointer is over it and invokes the supplied callable when a press and its release
 * land close together. Component creation must come before any text or color access, since the
 * text pane field is only assigned in initComponents.
 */
package client.cassa.panels;

import client.cassa.Env;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaTariff;

public class TariffPanel extends JPanel {

    /**
     * Invoked on each recognized click; any exception it throws is rethrown from the mouse handler
     * wrapped in IllegalStateException.
     */
    @NotNull
    private final Callable tariffClickedCallable;
    /**
     * Background read from the text pane after designer setup, restored when the pointer leaves.
     */
    @NotNull
    private final Color bgColor;
    /**
     * Hover background, derived once from bgColor in the constructor.
     */
    @NotNull
    private final Color highlightedBgColor;

    public TariffPanel(@NotNull final CassaTariff tariff,
                       @NotNull final Callable tariffClickedCallable
    ) {
        //region CONSTRUCTOR
        super();

        this.tariffClickedCallable = tariffClickedCallable;

        // Must run first, because it creates the text pane that the following lines set text on,
        // measure and read colors from.
        initComponents();

        //Устанавливаем текст тарифа и рассчитываем размер текста
        textPane.setText(tariff.getName() + " (" + tariff.getPrice() + " " + Env.cartCurrency + ')');
        getTextDim();

        bgColor = textPane.getBackground();
        // Each channel is lowered by 5, so the designer background 242,241,237 becomes
        // 237,236,232; a channel below 5 would make the Color constructor throw.
        highlightedBgColor = new Color(
                bgColor.getRed() - 5,
                bgColor.getGreen() - 5,
                bgColor.getBlue() - 5
        );

        //Обработка кликов на тарифе
        textPane.addMouseListener(new ClickAndHoverMouseListener());
        //endregion
    }

    /**Рассчитывает размеры текста кнопки типа JButton или JTextPane и возвращает размер так, чтобы можно было задать его в setPreferredSize()*/
    @NotNull
    private Dimension getTextDim() {
        //Ищем способ получить реальную ширину и высоту строки после применения шрифта
        //todo нужно учесть возможность того, что текст будет разбит на несколько строк
        FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
        TextLayout textLayout = new TextLayout(textPane.getText(), textPane.getFont(), fontRenderContext);
        textLayout.getBlackBoxBounds(0, textPane.getText().length() - 1);

        // Measures the whole string as a single line with the pane's font, so wrapping is not
        // accounted for.
        final Rectangle2D textBounds = textPane.getFont().getStringBounds(textPane.getText(), fontRenderContext);
        final Dimension resultDim = new Dimension((int) textBounds.getWidth(), (int) textBounds.getHeight());

        //Проверяем, подходит ли размер, и если не подходит, — задаём максимальный размер, который может вытьянуть компонент
        if (textBounds.getWidth() <= textPane.getMaximumSize().width) {
            resultDim.width = (int) textBounds.getWidth();
        } else {
            // Otherwise the width is capped: a 900.4 px string against a 600 px maximum gives 600,
            // while a 400.7 px string would have kept 400 through the int cast.
            resultDim.width = textPane.getMaximumSize().width;
        }

        if (textBounds.getHeight() <= textPane.getMaximumSize().height) {
            // Height follows the same rule, truncating a fitting value and capping an oversized
            // one at the pane's maximum height.
            resultDim.height = (int) textBounds.getHeight();
        } else {
            resultDim.height = textPane.getMaximumSize().height;
        }

        return resultDim;
    }

    /**
     * Remembers where the button went down so a release can tell a click from a drag, and swaps
     * the pane background on enter and exit.
     */
    private class ClickAndHoverMouseListener extends MouseInputAdapter {

        /**
         * Null until the first press and reset after a handled click, so a release with no
         * recorded press does nothing.
         */
        @Nullable
        private Point mousePressedPoint;

        @Override
        public void mousePressed(final MouseEvent e) {
            mousePressedPoint = e.getPoint();
        }

        @Override
        public void mouseReleased(final MouseEvent event) {
            //Если координаты отпущенной кнопки и нажатой кнопки находятся близко (т.е. это клик на компоненте),
            //то обрабатываем результаты клика
            if (mousePressedPoint != null && event.getPoint().distance(mousePressedPoint) < 20) {
                // A press and release less than 20 px apart count as a click, so small jitter
                // still selects the tariff; a move of 20 px or more is ignored and the press point
                // stays until the next press overwrites it.
                try {
                    tariffClickedCallable.call();
                } catch (Exception ex) {
                    // Checked exceptions from the callable cannot leave a listener method, so they
                    // are rethrown unchecked; in that case the point reset below is skipped.
                    throw new IllegalStateException("невозможно обработать выбор тарифа", ex);
                }
                mousePressedPoint = null;
            }
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            textPane.setBackground(highlightedBgColor);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            textPane.setBackground(bgColor);
        }
    }





    /**
     * Creates the text pane, styles the panel, and places the pane in a single GridBag cell that
     * fills both directions with a 7 px top inset.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        textPane = new JTextPane();

        //======== this ========
        setBackground(new Color(222, 240, 216));
        setForeground(new Color(73, 108, 75));
        setPreferredSize(null);
        setMaximumSize(new Dimension(2147483647, 2147483647));
        setMinimumSize(new Dimension(87, 11));
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

        //---- textPane ----
        textPane.setText("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430) \u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0430\u0440\u0438\u0444\u0430 (\u0446\u0435\u043d\u0430)");
        textPane.setFont(new Font("Sylfaen", Font.PLAIN, 18));
        textPane.setBackground(new Color(242, 241, 237));
        textPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Read-only, disabled and non-focusable, so the pane behaves like a label; its disabled
        // text color is set to match the foreground so the text keeps that color.
        textPane.setEditable(false);
        textPane.setDisabledTextColor(new Color(73, 108, 75));
        textPane.setRequestFocusEnabled(false);
        textPane.setFocusable(false);
        textPane.setEnabled(false);
        textPane.setForeground(new Color(73, 108, 75));
        textPane.setBorder(new EmptyBorder(0, 6, 6, 6));
        textPane.setMinimumSize(new Dimension(87, 11));
        textPane.setComponentPopupMenu(null);
        textPane.setPreferredSize(null);
        textPane.setAutoscrolls(false);
        add(textPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(7, 0, 0, 0), 0, 0));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JTextPane textPane;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
