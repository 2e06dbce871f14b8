package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaActionActual;
import server.protocol2.cassa.CassaCashierWorkShift;
import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaOrder;
import server.protocol2.cassa.CassaReserve;
import server.protocol2.common.LoginUser;

/**
 * Callback for the initial data load after login. It delivers the user, blanks, work shift,
 * actions by city, reserve and order.
 */
public interface GetInitCassaListener {
    /**
     * The fiscal argument may be null, so handlers must check it before use; the other arguments
     * carry no such annotation.
     */
    void onGetInitCassa(LoginUser user, Set<String> blankSet,
                        CassaCashierWorkShift workShift, Map<CassaCity, List<CassaActionActual>> cityActionListMap,
                        CassaReserve reserve,
                        CassaOrder order, @Nullable CassaFiscal fiscal);

    void onGetInitCassaFailed(NetException exception);
}
