/*
 * Shows one seat state as a legend row: the state's text in a bold label plus a circle drawn in
 * the state's color by PainUtils.paintCircle. The constructor builds the label, stores the state
 * and sets the text. Each repaint fills the background first and draws the circle on top.
 */
package client.cassa.panels;

import client.cassa.model.SeatState;
import client.cassa.utils.PainUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SeatStatePanel extends JPanel{
  private JLabel stateLabel;
  private final SeatState seatState;

  public SeatStatePanel(SeatState seatState) {
    // stateLabel only exists after initComponents, so this call has to come before setText.
    initComponents();
    this.seatState = seatState;
    stateLabel.setText(seatState.getState());
    invalidate();
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    // The superclass paints the background first, so the circle drawn afterwards is not covered by
    // the fill.
    super.paintComponent(g);
    PainUtils.paintCircle(g, seatState.getColor());
  }

  private void initComponents() {
    stateLabel = new JLabel();

    //======== this ========
    setBorder(new EmptyBorder(0, 20, 0, 0));
    // The 20-pixel empty left border shifts the label right, leaving that strip free of child
    // components.
    setMinimumSize(new Dimension(0, 20));
    setLayout(new GridBagLayout());
    ((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0};
    ((GridBagLayout) getLayout()).rowHeights = new int[]{20, 0};
    ((GridBagLayout) getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
    ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 1.0E-4};

    //---- stateLabel ----
    stateLabel.setText("text");
    stateLabel.setPreferredSize(new Dimension(0, 16));
    stateLabel.setMinimumSize(new Dimension(0, 16));
    stateLabel.setMaximumSize(new Dimension(0, 16));
    stateLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    add(stateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
  }
}
