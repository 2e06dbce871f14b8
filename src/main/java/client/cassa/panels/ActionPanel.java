/*
 * Shows one action as an 85-pixel-high row, with a poster thumbnail on the left and four text
 * lines on the right: name with id, date range, starting price and venue. The action constructor
 * first builds the widgets through initComponents, then asks NetManager for the small poster and
 * fills the labels from the action. The no-argument constructor only builds the layout, so every
 * label keeps the placeholder "text" and no image is requested.
 */
package client.cassa.panels;

import client.cassa.Env;
import client.cassa.listeners.GetFileListener;
import client.cassa.net.NetManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Currency;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXImagePanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaActionEventActual;
import server.protocol2.cassa.CassaVenue;

public class ActionPanel extends JPanel {
	/**
	 * Side length in pixels of the scaled thumbnail. The layout below repeats 85 as literals, so
	 * changing this value alone resizes the image but not the row.
	 */
	private static final int size = 85;
	private CassaActionActual action;
	private JXImagePanel imagePanel;
	private JPanel panel1;
	private JLabel nameLabel;
	private JLabel dateLabel;
	private JLabel priceLabel;
	private JLabel placeLabel;

	public ActionPanel() {
		initComponents();
	}

	public ActionPanel(@NotNull CassaActionActual action) {
		this.action = action;
		initComponents();

		// The listener passes JXImagePanel a loader that reads the downloaded file and scales it
		// to size by size with smooth scaling.
		NetManager.loadFile(action.getSmallPosterUrl(), new GetFileListener() {
			@Override
			public void onGetFile(@NotNull File file) {
				imagePanel.setImageLoader(() -> ImageIO.read(file).getScaledInstance(size, size, Image.SCALE_SMOOTH));
			}

			// A failed download is ignored, so the image cell stays blank while the text labels
			// are still filled.
			@Override
			public void onGetFileFailed(@NotNull Throwable thr) {
			}
		});

		String firstActionEventDate = action.getFirstActionEventDate().format(Env.eventDateFormatter);
		String lastActionEventDate = action.getLastActionEventDate().format(Env.eventDateFormatter);
		// The Russian text reads "from ... to ...": both dates use Env.eventDateFormatter, and the
		// first comes from the first event date, the second from the last.
		dateLabel.setText("с " + firstActionEventDate + " по " + lastActionEventDate);
		// The name is prefixed with the bracketed id, so id 42 and name "Concert" give "[42]
		// Concert".
		nameLabel.setText("[" + action.getId() + "] " + action.getName());

		Currency commonCurrency = getCommonCurrency();
		// The prefix "от" means "from". The currency is appended only when all events share one,
		// so a minimum of 500 with every event in RUB gives "от 500 RUB", while mixed currencies
		// give "от 500".
		priceLabel.setText("от " + action.getMinPrice() + (commonCurrency == null ? "" : " " + commonCurrency));

		// With an empty venue map the place label keeps its placeholder text. Otherwise the loop
		// takes the first entry in the map's iteration order and stops.
		if (!action.getVenueMap().isEmpty()) {
			// only the first venue is shown
			for (Map.Entry<Long, CassaVenue> entry : action.getVenueMap().entrySet()) {
				placeLabel.setText(entry.getValue().getName());
				break;
			}
		}
	}

	/**
	 * Takes the first event's currency and returns null at the first event whose currency differs.
	 * For example, RUB and RUB give RUB, RUB and USD give null, and an empty event list also gives
	 * null.
	 */
	@Nullable
	private Currency getCommonCurrency() {
		Currency commonCurrency = null;
		for (CassaActionEventActual actionEventActual : action.getActionEventList()) {
			if (commonCurrency == null) {
				commonCurrency = actionEventActual.getCurrency();
			} else {
				if (!commonCurrency.equals(actionEventActual.getCurrency())) {
					return null;
				}
			}
		}
		return commonCurrency;
	}

	private void initComponents() {
		imagePanel = new JXImagePanel();
		panel1 = new JPanel();
		nameLabel = new JLabel();
		dateLabel = new JLabel();
		priceLabel = new JLabel();
		placeLabel = new JLabel();

		//======== this ========
		setPreferredSize(new Dimension(0, 85));
		// Height is pinned at 85 through the preferred and minimum sizes, while the zero width
		// lets the parent layout decide how wide the row is.
		setMinimumSize(new Dimension(0, 85));
		setMaximumSize(new Dimension(0, 2147483647));
		setLayout(new GridBagLayout());
		((GridBagLayout)getLayout()).columnWidths = new int[] {90, 0, 0};
		((GridBagLayout)getLayout()).rowHeights = new int[] {85, 0};
		((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
		((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 1.0E-4};
		// The 5-pixel right inset plus the 85-pixel thumbnail fill the 90-pixel first column, and
		// the zero-weight column never grows.
		add(imagePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 5), 0, 0));

		//======== panel1 ========
		{
			// Four rows of 16 pixels with three 5-pixel gaps take 79 of the 85 pixels. The equal
			// 0.25 weights share any extra height evenly, and zero preferred widths stop long text
			// from widening the row.
			panel1.setLayout(new GridBagLayout());
			((GridBagLayout)panel1.getLayout()).columnWidths = new int[] {0, 0};
			((GridBagLayout)panel1.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
			((GridBagLayout)panel1.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
			((GridBagLayout)panel1.getLayout()).rowWeights = new double[] {0.25, 0.25, 0.25, 0.25, 1.0E-4};

			//---- nameLabel ----
			nameLabel.setText("text");
			nameLabel.setPreferredSize(new Dimension(0, 16));
			nameLabel.setMinimumSize(new Dimension(0, 16));
			nameLabel.setMaximumSize(new Dimension(0, 16));
			panel1.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));

			//---- dateLabel ----
			dateLabel.setText("text");
			dateLabel.setMaximumSize(new Dimension(0, 16));
			dateLabel.setMinimumSize(new Dimension(0, 16));
			dateLabel.setPreferredSize(new Dimension(0, 16));
			dateLabel.setForeground(new Color(153, 153, 153));
			// Masking with ~Font.BOLD clears only the bold bit, so an italic style is kept.
			dateLabel.setFont(dateLabel.getFont().deriveFont(dateLabel.getFont().getStyle() & ~Font.BOLD));
			dateLabel.setBackground(new Color(51, 51, 51));
			panel1.add(dateLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));

			//---- priceLabel ----
			priceLabel.setText("text");
			priceLabel.setMaximumSize(new Dimension(0, 16));
			priceLabel.setMinimumSize(new Dimension(0, 16));
			priceLabel.setPreferredSize(new Dimension(0, 16));
			priceLabel.setForeground(new Color(153, 153, 153));
			priceLabel.setFont(priceLabel.getFont().deriveFont(priceLabel.getFont().getStyle() & ~Font.BOLD));
			priceLabel.setBackground(new Color(51, 51, 51));
			panel1.add(priceLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));

			//---- placeLabel ----
			placeLabel.setText("text");
			placeLabel.setPreferredSize(new Dimension(0, 16));
			placeLabel.setMinimumSize(new Dimension(0, 16));
			placeLabel.setMaximumSize(new Dimension(0, 16));
			placeLabel.setForeground(new Color(153, 153, 153));
			placeLabel.setBackground(new Color(51, 51, 51));
			panel1.add(placeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		}
		// The text block sits in column 1, whose weight of 1.0 gives it all the extra width.
		add(panel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
	}
}
