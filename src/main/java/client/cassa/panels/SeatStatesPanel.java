/*
 * Shows the seat-state legend as rows stacked vertically; refresh discards every row and builds
 * one SeatStatePanel per state in list order.
 */
package client.cassa.panels;

import client.cassa.model.SeatState;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.VerticalLayout;

public class SeatStatesPanel extends JPanel{


  public SeatStatesPanel() {
    initComponents();
  }

  public void refresh(List<SeatState> seatStateList) {
    removeAll();
    for (int i = 0; i < seatStateList.size(); i++) {
      SeatStatePanel seatStatePanel = new SeatStatePanel(seatStateList.get(i));
      // Even indices get light grey (245,245,245) and odd ones white, so rows 0, 2 and 4 are grey
      // and rows 1 and 3 are white.
      if (i % 2 == 0) {
        seatStatePanel.setBackground(new Color(245,245,245));
      } else {
        seatStatePanel.setBackground(Color.white);
      }
      add(seatStatePanel);
    }
    // revalidate is needed after removeAll and add so the layout picks up the new children.
    revalidate();
    repaint();
  }

  private void initComponents() {
    //======== this ========
    setBorder(new LineBorder(Color.gray, 1, true));
    setPreferredSize(new Dimension(0, 2));
    setLayout(new VerticalLayout());
  }
}
