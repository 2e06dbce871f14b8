/*
 * Paired add and remove callbacks for a TariffCategoryPrice, each also taking an IDo argument.
 */
package client.cassa.listeners;

import client.cassa.model.TariffCategoryPrice;
import client.cassa.utils.IDo;

public interface UnseatSelectListener {
    void onAddUnseat(TariffCategoryPrice<?> unseatCategoryPrice, IDo onAddFinish);
    void onRemoveUnseat(TariffCategoryPrice<?> unseatCategoryPrice, IDo onRemoveFinish);
}
