/*
 * Serializable kind of show with an int id and a name, compared by id only; the shared NONE
 * constant, with id 0, stands for a kind that is not set.
 */
package server.protocol2.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Вид представления (концерт, театр, экскурсия...). Равенство по id.
 */
public class KindObj implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Вид не задан. */
    @NotNull
    public static final KindObj NONE = new KindObj(0, "Нет");

    private final int id;
    @NotNull private final String name;

    public KindObj(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Because only the id is compared, any KindObj built with id 0 equals NONE, whatever its
        // name.
        return this == o || o instanceof KindObj && id == ((KindObj) o).id;
    }

    @Override
    public int hashCode() {
        // The int id is itself the hash, which agrees with equals.
        return id;
    }
}
