/*
 * Persists cash-desk settings in java.util.prefs nodes through static accessors that share three
 * pieces of state: a main node for the current zone, a node for the current user, and a cache of
 * named children under that user node. setZone must run before setUser, and setUser before any
 * user-specific getter; otherwise those getters throw IllegalStateException. setUser also records
 * the user's frontend id and token in the main node, which getProperCassaUser later reads to pick
 * the matching user from a list. Instance writes flush at once and report storage failures through
 * an error dialog instead of throwing.
 */
package client.cassa.utils;

import client.component.auth.AuthZone;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaUser;

public class Pref {
    @NotNull private static final String FRONTEND_ID_KEY = "frontendId";
    @NotNull private static final String TOKEN_KEY = "token";
    @NotNull private static final String CITY_ID_KEY = "cityId";
    @NotNull private static final String DELIMITER = "__";

    private static final String CONNECTED_TERMINAL = "connectedTerminal";
    private static final String CONNECTED_KKT = "connectedKKT";
    private static final String KKT_COMPORT = "kktComPort";
    private static final String KKT_DEPARTMENT = "kktDepartment";
    private static final String KKT_OPERATOR_PASS = "kktOperatorPassword";
    private static final String KKT_SYS_ADMIN_PASS = "kktSysAdminPassword";
    private static final String CHECK_GROUPING = "checkGrouping";

    /**
     * Both stay null until setZone and setUser run, and the getters below enforce that order.
     */
    @Nullable private static Pref mainPref;
    @Nullable private static Pref userSpecificPref;
    /**
     * Children are keyed by node name, and the same Pref object is returned on every request.
     * setUser re-points these objects, so references held by callers follow a user change.
     */
    @NotNull private static Map<String, Pref> userSpecificKidsMap = new HashMap<>();

    @NotNull private Preferences prefs;

    private Pref(@NotNull Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Replaces only the main node. The user node and cached children still point under the
     * previous zone until setUser is called again.
     */
    public static void setZone(@NotNull AuthZone zone, @NotNull String preferencesRoot) {
        mainPref = new Pref(
                Preferences.userRoot().node(zone.getPreferencesUserRootNode(preferencesRoot)).node("cassa")
        );
    }

    public static void setUser(@NotNull CassaUser user) {
        if (mainPref == null) {
            throw new IllegalStateException(
                    "Установите зону (реальную или тестовую), сначала вызовите setZone"
            );
        }
        // The per-user node name joins frontend id and token with the delimiter; for example, id
        // 42 and token abc give node 42__abc.
        userSpecificPref = new Pref(mainPref.prefs.node(getIdentityStr(user)));
        // Each cached child is rebound rather than the map being cleared, so existing Pref
        // references stay valid under the new user's node.
        for (Map.Entry<String, Pref> entry : userSpecificKidsMap.entrySet()) {
            String childName = entry.getKey();
            Pref child = entry.getValue();
            child.prefs = userSpecificPref.prefs.node(childName);
        }
        saveUser(user);
    }

    @NotNull
    public static Pref getMainPref() {
        if (Pref.mainPref == null) {
            throw new IllegalStateException(
                    "Не инициализирован родительский элемент настроек," +
                    " сначала вызовите setZone"
            );
        }
        return Pref.mainPref;
    }

    @NotNull
    public static Pref getUserSpecificPref() {
        if (Pref.userSpecificPref == null) {
            throw new IllegalStateException(
                    "Не выбран пользователь Кассы, сначала вызовите setUser"
            );
        }
        return Pref.userSpecificPref;
    }

    @NotNull
    public static Pref getUserSpecificPref(@NotNull String nodeName) {
        if (userSpecificPref == null) {
            throw new IllegalStateException(
                    "Не выбран пользователь Кассы, сначала вызовите setUser"
            );
        }
        // A '/' is rejected because Preferences.node treats it as a path separator, so such a name
        // would address a nested or absolute node instead of one direct child.
        checkName(nodeName);
        Pref result = userSpecificKidsMap.get(nodeName);
        if (result == null) {
            result = new Pref(userSpecificPref.prefs.node(nodeName));
            userSpecificKidsMap.put(nodeName, result);
        }
        return result;
    }

    @Nullable
    public static Long getCityId() {
        // Long.valueOf throws NumberFormatException if the stored text is not a number; an absent
        // key gives null.
        String cityIdStr = getMainPref().get(CITY_ID_KEY, null);
        return cityIdStr == null ? null : Long.valueOf(cityIdStr);
    }

    public static void saveCityId(@NotNull Long cityId) {
        getMainPref().put(CITY_ID_KEY, cityId.toString());
    }

    public static Boolean getConnectedTerminal() {
        String valueStr = getMainPref().get(CONNECTED_TERMINAL, null);
        // Boolean.valueOf yields false for any stored text other than true, ignoring case; only an
        // absent key gives null.
        return valueStr == null ? null : Boolean.valueOf(valueStr);
    }

    public static void setConnectedTerminal(boolean b) {
        getMainPref().put(CONNECTED_TERMINAL, String.valueOf(b));
    }

    public static Boolean getConnectedKKT() {
        String valueStr = getMainPref().get(CONNECTED_KKT, null);
        return valueStr == null ? null : Boolean.valueOf(valueStr);
    }

    public static void setConnectedKKT(boolean b) {
        getMainPref().put(CONNECTED_KKT, String.valueOf(b));
    }

    public static Integer getKKTComPort() {
        String valueStr = getMainPref().get(KKT_COMPORT, null);
        return valueStr == null ? null : Integer.valueOf(valueStr);
    }

    public static void setKKTComPort(int comPort) {
        getMainPref().put(KKT_COMPORT, Integer.toString(comPort));
    }

    public static Integer getKKTDepartment() {
        String valueStr = getMainPref().get(KKT_DEPARTMENT, null);
        return valueStr == null ? null : Integer.valueOf(valueStr);
    }

    public static void setKKTDepartment(int department) {
        getMainPref().put(KKT_DEPARTMENT, Integer.toString(department));
    }

    @Nullable
    public static String getKKTPasswordCashier() {
        // The cashier password is kept per user, whereas the admin password below is kept in the
        // main node shared by all users of the zone.
        return getUserSpecificPref().get(KKT_OPERATOR_PASS, null);
    }

    public static void setKKTPasswordCashier(@NotNull String password) {
        getUserSpecificPref().put(KKT_OPERATOR_PASS, password);
    }

    @Nullable
    public static String getKKTPasswordAdmin() {
        return getMainPref().get(KKT_SYS_ADMIN_PASS, null);
    }

    public static void setKKTPasswordAdmin(@NotNull String password) {
        getMainPref().put(KKT_SYS_ADMIN_PASS, password);
    }

    public static boolean getCheckGrouping() {
        String checkGrouping = getUserSpecificPref().get(CHECK_GROUPING, null);
        // An absent key defaults to false.
        return checkGrouping == null ? false : Boolean.parseBoolean(checkGrouping);
    }

    @Nullable
    public static String getLogin() {
        return getMainPref().get("login", null);
    }

    public static void setLogin(@Nullable String login) {
        // A null login removes the saved value through putNullable.
        getMainPref().putNullable("login", login);
    }

    // stored in the parent node, shared by all zones
    @NotNull
    public static String getIgnored() {
        // Reads from the parent of the main node rather than the main node itself; an unset key
        // returns the empty default.
        return getMainPref().prefs.parent().get("ignored", "");
    }

    public static void setIgnored(@Nullable String ignored) {
        // A null value removes the list, as Preferences.put takes no null.
        Preferences parent = getMainPref().prefs.parent();
        if (ignored == null) {
            parent.remove("ignored");
        } else {
            parent.put("ignored", ignored);
        }
    }


    public static void setCheckGrouping(boolean checkGrouping) {
        getUserSpecificPref().put(CHECK_GROUPING, Boolean.toString(checkGrouping));
    }

    @Nullable
    public static CassaUser getProperCassaUser(@NotNull Collection<CassaUser> frontendUserCollection) {
        // The id and token are the ones saveUser wrote during setUser.
        String frontendIdStr = getMainPref().get(FRONTEND_ID_KEY, null);
        Long frontendId = frontendIdStr == null ? null : Long.valueOf(frontendIdStr);
        String token = getMainPref().get(TOKEN_KEY, null);
        return getProperCassaUser(frontendUserCollection, frontendId, token);
    }

    @Nullable
    private static CassaUser getProperCassaUser(
            @NotNull Collection<CassaUser> frontendUserCollection,
            @Nullable Long frontendId,
            @Nullable String token
    ) {
        // If either value was never saved, no user can match, so the list is not scanned.
        if (frontendId == null || token == null) {
            return null;
        }
        // Returns the first user whose frontend id and token both equal the saved ones, or null if
        // none does.
        for (CassaUser user : frontendUserCollection) {
            if (user.getFrontend().getId() == frontendId  &&  user.getFrontend().getToken().equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static void saveUser(@NotNull CassaUser user) {
        getMainPref().put(FRONTEND_ID_KEY, Long.toString(user.getFrontend().getId()));
        getMainPref().put(TOKEN_KEY, user.getFrontend().getToken());
    }

    /**
     * Same as putNullable; the non-null contract only marks this as a set rather than a removal.
     */
    public void put(@NotNull String key, @NotNull String value) {
        putNullable(key, value);
    }

    public void putNullable(@NotNull String key, @Nullable String value) {
        // A null value removes the key, since Preferences.put rejects null.
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.put(key, value);
        }
        // Each write is flushed at once so the value reaches the backing store. A
        // BackingStoreException is printed and shown in a dialog, and the caller continues as if
        // the write succeeded.
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            handleException("не удалось сохранить параметр key=" + key + ", value=" + value + " в реестре", e);
        }
    }

    @Nullable
    public String get(@NotNull String key, @Nullable String def) {
        return prefs.get(key, def);
    }

    /**
     * Unlike putNullable, no flush follows, so the Preferences implementation decides when the
     * removal is persisted.
     */
    public void remove(@NotNull String key) {
        prefs.remove(key);
    }

    private static void checkName(@NotNull String name) {
        if (name.indexOf('/') >= 0) {
            throw new IllegalArgumentException("имя не должно содержать символ '/'");
        }
    }

    @NotNull
    private static String getIdentityStr(@NotNull CassaUser user) {
        return Long.toString(user.getFrontend().getId()) + DELIMITER + user.getFrontend().getToken();
    }

    /**
     * Uses the Throwable overload of showErrorDialog with no parent, so the stack trace is printed
     * and a generic error dialog is shown.
     */
    private void handleException(@NotNull String message, @NotNull Exception e) {
        GUICommons.showErrorDialog(null, message, e);
    }


    /**
     * Equality and hash both use the node's absolute path, so two Pref objects over the same node
     * act as the same map key.
     */
    @Override
    public int hashCode() {
        return prefs.absolutePath().hashCode();
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Pref)) {
            return false;
        }
        Pref that = (Pref) o;

        return this.prefs.absolutePath().equals(that.prefs.absolutePath());
    }
}
