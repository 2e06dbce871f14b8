/*
 * Callback to remove one UnseatInfo from SelectedUnseats, which groups UnseatInfo sets under
 * TariffCategoryPrice keys.
 */
package client.cassa.listeners;

import client.cassa.model.SelectedUnseats;
import client.cassa.model.TariffCategoryPrice;
import client.cassa.model.UnseatInfo;

public interface RemoveUnseatListener {
    void onUnseatRemove(SelectedUnseats su, TariffCategoryPrice<?> category, UnseatInfo unseat);
}
