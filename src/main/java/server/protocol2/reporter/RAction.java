/*
 * Serializable show entry for report filters holding an id, organizer id, legal owner, kind and
 * name. Only the name has a getter, and equality is by identity.
 */
package server.protocol2.reporter;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import server.protocol2.common.KindObj;

/**
 * Представление для фильтра отчетов.
 */
public class RAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final long organizerId;
    /** Правообладатель (юр. лицо). */
    @NotNull private final String legalOwner;
    @NotNull private final KindObj kind;
    @NotNull private final String name;

    /**
     * id and organizerId are both longs and come first, so swapping them compiles; legalOwner
     * comes before kind and name.
     */
    public RAction(long id, long organizerId, @NotNull String legalOwner, @NotNull KindObj kind, @NotNull String name) {
        this.id = id;
        this.organizerId = organizerId;
        this.legalOwner = legalOwner;
        this.kind = kind;
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
