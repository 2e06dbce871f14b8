/*
 * Immutable, serializable record of a logged-in worker: authority id and name, email, surname and
 * first name, all set once in the constructor and read through getters. It keeps identity
 * equality, so two logins of the same person give two distinct objects.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Вошедший работник (кассир): его id, название организации-полномочия и ФИО.
 */
public class LoginUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long authorityId;
    @NotNull private final String authorityName;
    @NotNull private final String email;
    @NotNull private final String surname;
    @NotNull private final String name;

    /**
     * The argument order is authority id, authority name, email, surname, name; the last four are
     * all strings, so swapping any two of them still compiles.
     */
    public LoginUser(long authorityId, @NotNull String authorityName, @NotNull String email,
                     @NotNull String surname, @NotNull String name) {
        this.authorityId = authorityId;
        this.authorityName = authorityName;
        this.email = email;
        this.surname = surname;
        this.name = name;
    }

    public long getAuthorityId() {
        return authorityId;
    }

    @NotNull
    public String getAuthorityName() {
        return authorityName;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    @NotNull
    public String getSurname() {
        return surname;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
