/*
 * Serializable frontend type whose id and name are set once in the constructor; it has no getters
 * and uses identity equality.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Тип интерфейса (фронтенда) продаж.
 */
public class FrontendType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    @NotNull private final String name;

    public FrontendType(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }
}
