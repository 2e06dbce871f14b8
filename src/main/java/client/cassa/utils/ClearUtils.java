/*
 * Empties a Swing combo box with its item listeners detached, so the removal fires no item events
 * to them, then reattaches the same listeners in the order they were read.
 */
package client.cassa.utils;

import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class ClearUtils
{
	private ClearUtils()
	{
	}

	/**Очистка JCombobox без вызова его событий*/
	public static void removeItemsSiliently(JComboBox<?> container)
	{
		ItemListener[] listeners = container.getItemListeners();
		for (ItemListener listener : listeners)
			container.removeItemListener(listener);

		container.removeAllItems();

		for (ItemListener listener : listeners)
			container.addItemListener(listener);
	}
}
