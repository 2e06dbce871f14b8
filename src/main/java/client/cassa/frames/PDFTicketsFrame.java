/*
 * Displays the merged ticket PDF of one order as page images, with a button that prints or saves
 * the tickets. The constructor merges the given files with TicketPrinting, loads the result with
 * PDFBox and renders at most the first two pages into a grid. Any later pages are reported by a
 * label. The loaded document is kept open for the window's life and is closed when the window is
 * closing. On any setup error it shows a dialog and throws, so a caller never gets a half-built
 * frame.
 */
package client.cassa.frames;

import client.cassa.Env;
import client.cassa.dialogs.CountedWaitingDialog;
import client.cassa.print.TicketPrinting;
import client.cassa.utils.GUICommons;
import client.component.WaitingDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jetbrains.annotations.NotNull;

import server.protocol2.cassa.CassaFile;

public class PDFTicketsFrame extends JFrame {

    @NotNull
    private final CountedWaitingDialog countedWaitingDialog;

    private JScrollPane scrollPane;
    private JPanel contentPanel;
    private JButton printButton;

    public PDFTicketsFrame(long orderId, @NotNull List<CassaFile> pdfList) {
        super();
        initComponents();
        try {
            countedWaitingDialog = new CountedWaitingDialog(new WaitingDialog(this, Dialog.ModalityType.APPLICATION_MODAL));
            // An empty list is rejected here; like any other error in this block, it ends in the
            // catch below.
            if (pdfList.isEmpty()) {
                throw new IllegalArgumentException("пустой список pdf");
            }
            PDDocument pdfDoc = PDDocument.load(TicketPrinting.merge(pdfList));
            // The document has to stay open while the frame exists and is closed only on
            // windowClosing.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);

                    try {
                        pdfDoc.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            printButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The tickets are printed or saved only when requestPrintingInit returns
                    // false. The original pdfList is handed over, not the merged document shown in
                    // this frame.
                    if (!GUICommons.requestPrintingInit(PDFTicketsFrame.this)) {
                        TicketPrinting.printOrSave(orderId, pdfList);
                    }
                }
            });

            fillTicketsPanel(contentPanel, pdfDoc);
            invalidate();
            repaint();

            // Maximized when saving to file or when the template key equals NO_BLANK; otherwise
            // the size comes from pack().
            if (TicketPrinting.isSaveToFile() || TicketPrinting.NO_BLANK.equals(TicketPrinting.getThermoTemplateNameOrA4Key())) {
                setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        } catch (Exception e) {
            GUICommons.showErrorDialog(this, "не удалось создать окно представляющее билеты", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each shown page is rendered at scale 2 and drawn by its own panel, sized to the image so the
     * scroll pane can scroll over it.
     */
    private void fillTicketsPanel(@NotNull JPanel contentPanel, @NotNull PDDocument pdfDoc) {
        PDFRenderer renderer = new PDFRenderer(pdfDoc);
        // The weight is shared by all pages, including those not shown. With 5 pages each of the 2
        // shown rows gets 0.2.
        double weighty = 1d / pdfDoc.getNumberOfPages();
        // показываются не более двух первых страниц
        int pageNum = Math.min(2, pdfDoc.getNumberOfPages());
        int i = 0;
        for (; i < pageNum; i++) {
            try {
                BufferedImage image = renderer.renderImage(i, 2);
                JPanel ticketPanel = new JPanel() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        g.drawImage(image, 0, 0, null);
                    }
                };
                ticketPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
                contentPanel.add(ticketPanel, new GridBagConstraints(0, i, 1, 1, 1, weighty, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(7, 14, 7, 14), 0, 0));
            } catch (Exception e) {
                GUICommons.showErrorDialog(this, "не удалось добавить билет/страницу с билетами (для \u04104) к представлению", e);
            }
        }

        // The label takes the next row after the last shown page (i equals pageNum here). With 5
        // pages it reports the 3 not shown.
        if (pageNum < pdfDoc.getNumberOfPages()) {
            JLabel moreLabel = new JLabel("И еще " + (pdfDoc.getNumberOfPages() - pageNum) + " страниц");
            moreLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
            contentPanel.add(moreLabel, new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(7, 14, 7, 14), 0, 0));
        }

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The scroll pane spans both columns. The button sits in column 1, and because only column 0
     * has weight, the button stays at the right edge.
     */
    private void initComponents() {
        scrollPane = new JScrollPane();
        contentPanel = new JPanel();
        printButton = new JButton();

        //======== this ========
        setIconImages(Env.frameIcons);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        ((GridBagLayout)contentPane.getLayout()).columnWeights = new double[] {1.0, 0.0};

        //======== contentPanel ========
        {
            contentPanel.setLayout(new GridBagLayout());
        }
        scrollPane.setViewportView(contentPanel);
        contentPane.add(scrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 0), 0, 0));

        //---- printButton ----
        printButton.setText("\u041f\u0435\u0447\u0430\u0442\u044c \u0431\u0438\u043b\u0435\u0442\u043e\u0432");
        contentPane.add(printButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
        pack();
        setLocationRelativeTo(getOwner());
    }
}
