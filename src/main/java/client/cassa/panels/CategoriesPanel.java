/*
 * Lists categories as stacked CategoryPanel rows inside a rounded gray border, sorted by ascending
 * price and shaded in alternating colors. Each refresh rebuilds all the rows.
 */
package client.cassa.panels;

import client.cassa.model.Category;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.VerticalLayout;

public class CategoriesPanel extends JPanel {
    private void initComponents() {
        setBorder(new LineBorder(Color.gray, 1, true));
        setPreferredSize(new Dimension(0, 0));
        setMinimumSize(new Dimension(0, 0));
        setLayout(new VerticalLayout());
    }

    public CategoriesPanel() {
        initComponents();
    }

    public void refresh(List<Category> categories) {
        this.removeAll();

        // Sorts the caller's list in place, so the caller sees the new order as well.
        categories.sort(Comparator.comparing(Category::getPrice));

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            CategoryPanel categoryPanel = new CategoryPanel(category);
            // Even positions 0, 2, 4 get light gray (245) and odd positions get white, counted
            // after sorting.
            if (i % 2 == 0) {
                categoryPanel.setBackground(new Color(245, 245, 245));
            } else {
                categoryPanel.setBackground(Color.white);
            }
            this.add(categoryPanel);
        }

        // Revalidate and repaint so that Swing lays out and redraws the rebuilt rows.
        this.revalidate();
        this.repaint();
    }
}
