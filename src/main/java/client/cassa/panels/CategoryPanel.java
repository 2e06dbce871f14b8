/*
 * Draws one category as a 20-pixel-high row with its name in plain text and its prices in bold,
 * laid out left to right. paintComponent then calls PainUtils.paintCircle with the category's
 * color on top of the normal background painting.
 */
package client.cassa.panels;

import client.cassa.model.Category;
import client.cassa.utils.PainUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.HorizontalLayout;

import server.protocol2.cassa.CassaTariff;

public class CategoryPanel extends JPanel {
    private JLabel categoryNameLabel;
    private JLabel priceLabel;
    private final Category category;

    private void initComponents() {
        categoryNameLabel = new JLabel();
        priceLabel = new JLabel();

        // The 20-pixel left border leaves room before the labels start, and the height stays fixed
        // at 20 for every row.
        setBorder(new EmptyBorder(0, 20, 0, 0));
        setPreferredSize(new Dimension(0, 20));
        setMinimumSize(new Dimension(30, 20));
        setMaximumSize(new Dimension(32767, 20));
        setLayout(new HorizontalLayout(5));

        categoryNameLabel.setBorder(null);
        // The zero alpha makes the label background fully transparent, so the row's striped
        // background shows through.
        categoryNameLabel.setBackground(new Color(255, 255, 255, 0));
        categoryNameLabel.setFont(
                categoryNameLabel.getFont().deriveFont(categoryNameLabel.getFont().getStyle() & ~Font.BOLD));
        add(categoryNameLabel);

        priceLabel.setBorder(null);
        // OR-ing in Font.BOLD keeps any existing style bits and adds bold.
        priceLabel.setFont(priceLabel.getFont().deriveFont(priceLabel.getFont().getStyle() | Font.BOLD));
        priceLabel.setBackground(new Color(255, 255, 255, 0));
        add(priceLabel);
    }

    public CategoryPanel(Category category) {
        initComponents();
        // The category is assigned in the constructor before any painting, because paintComponent
        // reads its color.
        this.category = category;
        categoryNameLabel.setText(category.getName());

        // Without tariffs the label shows the category price. Otherwise it shows each tariff price
        // in list order, joined by " / ", so tariffs of 100 and 150 give "100 / 150" and a single
        // tariff gives no separator.
        if (category.getTariffList().isEmpty()) {
            priceLabel.setText(category.getPrice().toString());
        } else {
            StringBuilder pricesSb = new StringBuilder();
            Iterator<CassaTariff> iter =  category.getTariffList().iterator();
            while (iter.hasNext()) {
                pricesSb.append(iter.next().getPrice().toString());
                if (iter.hasNext()) {
                    pricesSb.append(" / ");
                }
            }
            priceLabel.setText(pricesSb.toString());
        }

        // The label text has changed, so the row is marked for layout and redrawn.
        this.invalidate();
        this.repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        PainUtils.paintCircle(g, category.getColor());
    }
}
