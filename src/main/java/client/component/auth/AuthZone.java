package client.component.auth;

import org.jetbrains.annotations.NotNull;

/**
 * Зона работы: рабочая или тестовая. У каждой свои адреса серверов и свои сохранённые настройки.
 */
public enum AuthZone {
    /**
     * Declaration order is the order changeZone cycles through with Alt+Z.
     */
    REAL("realZoneUri", "Рабочая зона", ""),
    TEST("testZoneUri", "Тестовая зона", "_test");

    @NotNull
    private final String uriProperty;
    @NotNull
    private final String title;
    @NotNull
    private final String preferencesSuffix;

    AuthZone(@NotNull String uriProperty, @NotNull String title, @NotNull String preferencesSuffix) {
        this.uriProperty = uriProperty;
        this.title = title;
        this.preferencesSuffix = preferencesSuffix;
    }

    /**
     * @return name of the property in endpoint.properties that lists the zone's addresses
     */
    @NotNull
    public String getUriProperty() {
        return uriProperty;
    }

    /**
     * @return path of the zone's node under the user preferences root
     */
    @NotNull
    public String getPreferencesUserRootNode(@NotNull String preferencesRoot) {
        // Plain concatenation: for root "client" the test zone gives "client_test".
        return preferencesRoot + preferencesSuffix;
    }

    @NotNull
    String getTitle() {
        return title;
    }
}
