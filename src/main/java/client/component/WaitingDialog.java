/*
 * Builds a small, non-resizable dialog with a label and an indeterminate progress bar, with
 * modality chosen by the caller. It is centred on its owner each time it is shown.
 */
package client.component;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.Nullable;

/**
 * Диалог ожидания: "Пожалуйста, подождите..." с бегущим индикатором, пока идёт операция.
 * Показывается и прячется владельцем; закрытие пользователем освобождает диалог (windowClosed).
 */
public class WaitingDialog extends JDialog {

    public WaitingDialog(@Nullable Window owner, Dialog.ModalityType modalityType) {
        super(owner, "Ожидание", modalityType);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
        panel.add(new JLabel("Пожалуйста, подождите..."), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Centring on every show makes the dialog follow an owner that has moved; a null owner
            // centres it on the screen.
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(b);
    }
}
