/*
 * Keeps a vertically scrolling list of ActionPanel rows, padded and separated by inset pixels.
 * refresh discards the old rows and builds one row per action, wiring each click to the
 * ActionSelectListener. The listener must be set before refresh, which asserts it, and before any
 * click, because the click handler calls it directly.
 */
package client.cassa.panels;

import client.cassa.listeners.ActionSelectListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;

import server.protocol2.cassa.CassaActionActual;

public class ActionsPanel extends JPanel {
	private JScrollPane scrollPane;
	private JPanel contentPanel;
	/**
	 * Used both as the border padding on every side and as the vertical gap between rows.
	 */
	private static final int inset = 10;

	private ActionSelectListener actionSelectListener;

	/**
	 * Инициализация визуальных компонентов.
	 */
	private void initComponents() {
		scrollPane = new JScrollPane();

		//Действия на площадках
		contentPanel = new JPanel();

		//======== this ========
		setAutoscrolls(true);
		setLayout(new GridBagLayout());
		((GridBagLayout) getLayout()).columnWidths = new int[]{0, 0};
		((GridBagLayout) getLayout()).rowHeights = new int[]{0, 0};
		((GridBagLayout) getLayout()).columnWeights = new double[]{1.0, 1.0E-4};
		((GridBagLayout) getLayout()).rowWeights = new double[]{1.0, 1.0E-4};

		scrollPane.setBorder(null);
		// Always showing the vertical bar keeps the viewport width the same whether or not the
		// rows overflow.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		//======== contentPanel ========
		contentPanel.setAutoscrolls(true);
		contentPanel.setBorder(new EmptyBorder(inset, inset, inset, inset));
		contentPanel.setLayout(new VerticalLayout(inset));
		scrollPane.setViewportView(contentPanel);

		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
	}

	public void setActionSelectListener(ActionSelectListener listener) {
		this.actionSelectListener = listener;
	}

	public ActionsPanel() {
		initComponents();
		// Moves the view 16 pixels per scroll unit step, so wheel and arrow scrolling move
		// noticeably.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
	}

	/**
	 * An empty list leaves the panel blank. Each new ActionPanel starts its own poster download.
	 */
	public void refresh(List<CassaActionActual> actionList) {
		assert actionSelectListener != null;
		contentPanel.removeAll();
		for (CassaActionActual action : actionList) {
			ActionPanel actionPanel = new ActionPanel(action);
			actionPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The handler reads the field when the click happens, so a listener set after
					// refresh is the one that gets notified.
					actionSelectListener.onSelect(action);
				}
			});
			contentPanel.add(actionPanel);
		}

		// Needed after removeAll and add so that Swing lays out and redraws the new rows.
		this.revalidate();
		this.repaint();
	}
}
