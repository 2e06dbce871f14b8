package client.cassa.component;

import java.awt.Component;
import java.awt.Dimension;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Combo box whose drop-down list is as wide as its widest item, even when the box itself is
 * narrower. The box keeps its own width in the layout; only the popup, which takes its width
 * from getSize(), is widened.
 */
public class WiderDropDownComboBox<E> extends JComboBox<E> {

    /**
     * Set while the box lays out its own children (arrow button, editor), which must see the
     * real size.
     */
    private boolean layingOut;

    /**
     * The flag is cleared in finally, so a failing layout cannot leave it set and stop the popup
     * from widening for good.
     */
    @Override
    public void doLayout() {
        try {
            layingOut = true;
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    @Override
    public Dimension getSize() {
        Dimension size = super.getSize();
        // Only the reported size is widened. The real bounds stay as laid out, and getSize() hands
        // back its own Dimension, so changing it here is local.
        if (!layingOut)
            size.width = Math.max(size.width, getWidestItemWidth());
        return size;
    }

    /**
     * Widest rendered item plus room for the popup's vertical scroll bar; 0 with no items or no
     * popup yet.
     */
    private int getWidestItemWidth() {
        int count = getItemCount();
        if (count == 0)
            return 0;
        // The popup is taken as the UI's first accessible child. A UI without a ComboPopup there
        // gets no widening.
        Accessible popup = getUI() == null ? null : getUI().getAccessibleChild(this, 0);
        if (!(popup instanceof ComboPopup))
            return 0;
        JList<Object> list = ((ComboPopup) popup).getList();
        @SuppressWarnings("unchecked")
        ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) getRenderer();
        int width = 0;
        for (int i = 0; i < count; i++) {
            // Each item is rendered unselected and without focus, as the list shows it, so the
            // measured width matches the popup rows.
            Component c = renderer.getListCellRendererComponent(list, getItemAt(i), i, false, false);
            width = Math.max(width, c.getPreferredSize().width);
        }
        // A scroll bar appears only when the items outnumber the visible rows. For example, 12
        // items with 8 rows add the bar's width.
        if (count > getMaximumRowCount())
            width += new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
        // the popup's own border
        return width + 2;
    }
}
