/*
 * Callback pair for login: on success it receives the logged-in user and a list of CassaUser, and
 * on failure a NetException.
 */
package client.cassa.net.listener;

import client.cassa.net.NetException;

import java.util.List;

import server.protocol2.cassa.CassaUser;
import server.protocol2.common.LoginUser;

public interface AuthCassaListener {
    void onAuth(LoginUser loginUser, List<CassaUser> users);

    void onAuthFailed(NetException exception);
}
