/*
 * Shows a seat's description and one clickable panel per tariff of the seat's category, then
 * records which tariff was clicked. setContent rebuilds the list, reusing cached TariffPanel
 * instances, and sizes the scroll area to fit the content up to 500 pixels high. The caller then
 * shows the dialog and reads getChosenTariff once it is hidden. While the dialog is visible, a
 * timer task counts down ten seconds in a label and hides the dialog when time runs out. Picking a
 * tariff, clicking the cross label or the timeout all end in setVisible(false), which cancels the
 * countdown; only picking a tariff leaves chosenTariff non-null.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.model.SeatInfo;
import client.cassa.model.TariffCategoryPriceId;
import client.cassa.panels.TariffPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaTariff;

public class TariffChoosingDialog extends JDialog {

    /**
     * Caches panels by category id and tariff id, so a seat from an already seen category reuses
     * its panels instead of building new ones. Each cached panel keeps the callback and tariff
     * object captured when it was first created.
     */
    @NotNull
    private Map<TariffCategoryPriceId, TariffPanel> tariffPanelMap = new HashMap<>();
    @Nullable
    private CassaTariff chosenTariff;

    /**
     * One timer thread lives for the whole dialog; each showing schedules a fresh task on it and
     * hiding cancels that task, so the timer itself is never recreated. It is a daemon thread, so
     * it does not keep the program running.
     */
    @NotNull private java.util.Timer autoCloseTimer;
    @Nullable private TimerTask autoCloseTimerTask;

    /**
     * The close label's listener is attached after initComponents because the label only exists
     * once that method has run.
     */
    public TariffChoosingDialog(@NotNull Window owner, @NotNull Dialog.ModalityType applicationModal) {
        super(owner, applicationModal);
        initComponents();

        closeLabel.addMouseListener(new ClickAndHoverCloseLabelMouseListener());

        autoCloseTimer = new java.util.Timer(true);
    }

    /**
     * Call before showing the dialog; it clears any earlier choice, so a dialog closed by timeout
     * or the cross reports null. When getSector() is null the header starts with "Ряд " alone;
     * otherwise it starts with the sector followed by ", ряд ".
     */
    public void setContent(@NotNull SeatInfo seatInfo) {
        chosenTariff = null;

        categoryTextPane.setText((seatInfo.getSector() == null ? "Ряд " : seatInfo.getSector() + ", ряд ") + seatInfo.getRow() + ", место " + seatInfo.getSeatNumber());
        tariffListPanel.removeAll();

        // Both the list and the scroll pane are first reset to the full 500-pixel height and
        // packed, so sizes left over from a previous seat do not carry into this layout. The width
        // is kept from the list's current preferred size, which starts at 450.
        Dimension tariffListPanelSize = tariffListPanel.getPreferredSize();
        tariffListPanelSize.height = 500;
        tariffListPanel.setPreferredSize(tariffListPanelSize);
        tariffListScrollPane.setPreferredSize(tariffListPanelSize);
        tariffListPanel.invalidate();
        this.pack();

        for (CassaTariff tariff : seatInfo.getCategory().getTariffList()) {
            TariffCategoryPriceId tcpId = new TariffCategoryPriceId(seatInfo.getCategory().getId(), tariff.getId());
            // The click callback stores this tariff as the result and hides the dialog, which also
            // stops the countdown; returning null only satisfies the callback's functional type.
            TariffPanel tariffPanel = tariffPanelMap.computeIfAbsent(tcpId, k -> new TariffPanel(tariff, () -> {
                chosenTariff = tariff;

                setVisible(false);
                return null;
            }));
            tariffListPanel.add(tariffPanel);
        }

        // The added panels must be laid out before their positions can be read, so the dialog is
        // validated and packed here, still at the 500-pixel height.
        this.validate();
        tariffListPanel.invalidate();
        this.pack();

        Component[] components = tariffListPanel.getComponents();

        // With no tariffs the list stays empty and both heights remain at 500.
        if (components.length > 0) {
            Component bottomComponent = components[components.length - 1];

            // The bottom edge of the last stacked panel gives the content height. For example,
            // three 60-pixel panels give 180, so the list and the scroll pane both become 180
            // high. Twelve such panels give 720: the list becomes 720 high, the scroll pane is
            // capped at 500 and the rest scrolls.
            int dataHeight = bottomComponent.getY() + bottomComponent.getHeight();

            tariffListPanel.setPreferredSize(new Dimension(tariffListPanelSize.width, dataHeight));

            int scrollPaneHeight = Math.min(dataHeight, tariffListPanelSize.height);

            tariffListScrollPane.setPreferredSize(new Dimension(tariffListPanelSize.width, scrollPaneHeight));

            tariffListPanel.invalidate();
            this.pack();
        }
    }

    @Nullable
    public CassaTariff getChosenTariff() {
        return chosenTariff;
    }

    /**
     * Showing centers the dialog on the screen and starts a countdown; hiding stops it. The timer
     * work comes before super.setVisible, so if a modal show blocks in that call, the countdown is
     * already running.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            setLocationRelativeTo(null);
            // countdown shown in the label; the dialog hides itself when it runs out
            autoCloseTimerTask = new TimerTask() {
                // The countdown length is fixed here. startTime is read when the task is built,
                // just before it is scheduled.
                private final int secondsToClose = 10;
                private final long startTime = System.currentTimeMillis();
                @Override
                public void run() {
                    // The timer thread only queues the work on the Swing event thread, because the
                    // label and the dialog may only be touched there.
                    SwingUtilities.invokeLater(() -> {
                        // Elapsed whole seconds are worked out from the start time rather than by
                        // counting runs, so a late timer run does not stretch the countdown. At
                        // 3.4 s this gives 3 and the label shows 7; from 10 s on the dialog hides
                        // itself.
                        int executionSeconds = (int)(System.currentTimeMillis() - startTime) / 1000;
                        if (executionSeconds >= secondsToClose) {
                            setVisible(false);
                        } else {
                            timeToCloseLabel.setText(Integer.toString(secondsToClose - executionSeconds));
                        }
                    });
                }
            };
            // Runs right away and then every 200 ms, so the label changes within a fifth of a
            // second of each new second.
            autoCloseTimer.scheduleAtFixedRate(autoCloseTimerTask, 0, 200);
        } else {
            // The task reference is null when the dialog is hidden without having been shown, and
            // then there is nothing to cancel. purge removes the cancelled task from the timer's
            // queue, so repeated showings do not fill it with dead tasks.
            if (autoCloseTimerTask != null) {
                autoCloseTimerTask.cancel();
                autoCloseTimerTask = null;
                autoCloseTimer.purge();
            }
        }
        super.setVisible(b);
    }

    /**
     * The undecorated dialog has no title-bar close button, so this label serves as one. A press
     * and release less than 20 pixels apart counts as a click; dragging farther away and releasing
     * leaves the dialog open. Hovering switches the cross between its dark and light icons.
     */
    private class ClickAndHoverCloseLabelMouseListener extends MouseInputAdapter {

        @NotNull private final ImageIcon darkCrossIcon;
        @NotNull private final ImageIcon lightCrossIcon;
        @Nullable private Point mousePressedPoint;

        {
            // Both icons are loaded once for each listener from classpath resources; the light one
            // matches the icon initComponents gives the label at first.
            darkCrossIcon = new ImageIcon(getClass().getResource("/resources/greenCrossDark.png"));
            lightCrossIcon = new ImageIcon(getClass().getResource("/resources/greenCrossLight.png"));
        }

        @Override
        public void mousePressed(MouseEvent e) {
            mousePressedPoint = e.getPoint();
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (mousePressedPoint != null) {
                if (event.getPoint().distance(mousePressedPoint) < 20) {
                    // Clearing the press point makes a later release without a new press do
                    // nothing.
                    mousePressedPoint = null;

                    setVisible(false);
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            closeLabel.setIcon(darkCrossIcon);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            closeLabel.setIcon(lightCrossIcon);
        }
    }

    /**
     * Builds a nested layout: a header row with the seat text, the countdown and the close cross,
     * then a title row, then the scrolling tariff list, which takes the spare height.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        dataPanel = new JPanel();
        seatNamePanel = new JPanel();
        categoryTextPane = new JTextPane();
        buttonPanel = new JPanel();
        panel1 = new JPanel();
        timeToCloseLabel = new JLabel();
        closeLabel = new JLabel();
        titleTextPane = new JTextPane();
        tariffListScrollPane = new JScrollPane();
        tariffListPanel = new JPanel();

        //======== this ========
        setIconImages(Env.frameIcons);
        setMinimumSize(new Dimension(400, 200));
        setBackground(new Color(0xdef0d8));
        // No window decorations are drawn, so the close label, a tariff click or the timeout are
        // the only ways this dialog hides itself.
        setUndecorated(true);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout)contentPane.getLayout()).columnWeights = new double[] {1.0};
        ((GridBagLayout)contentPane.getLayout()).rowWeights = new double[] {1.0};

        //======== mainPanel ========
        {
            mainPanel.setBackground(new Color(0xdef0d8));
            mainPanel.setForeground(new Color(0x496c4b));
            mainPanel.setBorder(new LineBorder(new Color(0xc1d5bc)));
            mainPanel.setPreferredSize(null);
            mainPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)mainPanel.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)mainPanel.getLayout()).rowHeights = new int[] {0, 0};
            ((GridBagLayout)mainPanel.getLayout()).columnWeights = new double[] {1.0, 0.0001};
            ((GridBagLayout)mainPanel.getLayout()).rowWeights = new double[] {1.0, 0.0001};

            //======== dataPanel ========
            {
                dataPanel.setBackground(new Color(0xdef0d8));
                dataPanel.setForeground(new Color(0x496c4b));
                dataPanel.setPreferredSize(null);
                dataPanel.setMinimumSize(new Dimension(124, 18));
                dataPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)dataPanel.getLayout()).columnWidths = new int[] {0, 0};
                ((GridBagLayout)dataPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
                ((GridBagLayout)dataPanel.getLayout()).columnWeights = new double[] {1.0, 0.0001};
                ((GridBagLayout)dataPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0, 0.0001};

                //======== seatNamePanel ========
                {
                    seatNamePanel.setBackground(new Color(0xdef0d8));
                    seatNamePanel.setLayout(new GridBagLayout());
                    ((GridBagLayout)seatNamePanel.getLayout()).columnWidths = new int[] {0, 0, 0};
                    ((GridBagLayout)seatNamePanel.getLayout()).rowHeights = new int[] {0, 0};
                    ((GridBagLayout)seatNamePanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0001};
                    ((GridBagLayout)seatNamePanel.getLayout()).rowWeights = new double[] {1.0, 0.0001};

                    //---- categoryTextPane ----
                    categoryTextPane.setEditable(false);
                    categoryTextPane.setFont(new Font("Sylfaen", Font.PLAIN, 18));
                    categoryTextPane.setForeground(new Color(0x496c4b));
                    categoryTextPane.setBackground(new Color(0xdef0d8));
                    categoryTextPane.setDisabledTextColor(new Color(0x496c4b));
                    categoryTextPane.setText("\u041c\u0435\u0441\u0442\u043e");
                    seatNamePanel.add(categoryTextPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

                    //======== buttonPanel ========
                    {
                        buttonPanel.setBackground(new Color(0xdef0d8));
                        buttonPanel.setLayout(new GridBagLayout());

                        //======== panel1 ========
                        {
                            panel1.setBackground(new Color(0xdef0d8));
                            panel1.setLayout(new GridBagLayout());

                            //---- timeToCloseLabel ----
                            timeToCloseLabel.setFont(new Font("Sylfaen", Font.PLAIN, 22));
                            timeToCloseLabel.setForeground(new Color(0xc1d5bc));
                            // Placeholder only; the countdown task replaces it on its first run
                            // after each showing.
                            timeToCloseLabel.setText("0");
                            timeToCloseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                            timeToCloseLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
                            panel1.add(timeToCloseLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.EAST, GridBagConstraints.NONE,
                                new Insets(0, 0, 0, 0), 0, 0));
                        }
                        buttonPanel.add(panel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));

                        //---- closeLabel ----
                        closeLabel.setFont(new Font("Sylfaen", Font.PLAIN, 18));
                        closeLabel.setForeground(new Color(0x496c4b));
                        closeLabel.setIcon(new ImageIcon(getClass().getResource("/resources/greenCrossLight.png")));
                        closeLabel.setPreferredSize(new Dimension(13, 13));
                        closeLabel.setMaximumSize(new Dimension(18, 18));
                        closeLabel.setMinimumSize(new Dimension(10, 10));
                        closeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                        buttonPanel.add(closeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(3, 0, 0, 0), 0, 0));
                    }
                    seatNamePanel.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                }
                dataPanel.add(seatNamePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- titleTextPane ----
                titleTextPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                titleTextPane.setText("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0430\u0440\u0438\u0444:");
                titleTextPane.setForeground(new Color(0x496c4b));
                titleTextPane.setFont(new Font("Sylfaen", Font.PLAIN, 18));
                titleTextPane.setEditable(false);
                titleTextPane.setEnabled(false);
                titleTextPane.setDisabledTextColor(new Color(0x496c4b));
                titleTextPane.setBackground(new Color(0xdef0d8));
                dataPanel.add(titleTextPane, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

                //======== tariffListScrollPane ========
                {
                    tariffListScrollPane.setBorder(null);
                    tariffListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    tariffListScrollPane.setViewportBorder(null);
                    // Width is fixed at 450 and the horizontal scroll bar is disabled, so tariff
                    // panels wider than that are clipped rather than scrolled. setContent replaces
                    // this preferred height for each seat.
                    tariffListScrollPane.setPreferredSize(new Dimension(450, 0));
                    tariffListScrollPane.setMinimumSize(new Dimension(450, 16));
                    tariffListScrollPane.setMaximumSize(new Dimension(450, 500));

                    //======== tariffListPanel ========
                    {
                        tariffListPanel.setBackground(new Color(0xdef0d8));
                        tariffListPanel.setPreferredSize(new Dimension(450, 500));
                        tariffListPanel.setMinimumSize(new Dimension(124, 16));
                        // VerticalLayout stacks the tariff panels top to bottom, so the last
                        // component's bottom edge is the height setContent measures.
                        tariffListPanel.setLayout(new VerticalLayout());
                    }
                    tariffListScrollPane.setViewportView(tariffListPanel);
                }
                dataPanel.add(tariffListScrollPane, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            mainPanel.add(dataPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(7, 15, 15, 15), 0, 0));
        }
        contentPane.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        pack();
        // Only sets a starting position; setVisible(true) centers the dialog on the screen again
        // each time.
        setLocationRelativeTo(getOwner());
    }

    private JPanel mainPanel;
    private JPanel dataPanel;
    private JPanel seatNamePanel;
    private JTextPane categoryTextPane;
    private JPanel buttonPanel;
    private JPanel panel1;
    private JLabel timeToCloseLabel;
    private JLabel closeLabel;
    private JTextPane titleTextPane;
    private JScrollPane tariffListScrollPane;
    private JPanel tariffListPanel;
}
