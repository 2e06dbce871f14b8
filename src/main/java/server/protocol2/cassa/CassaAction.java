/*
 * Holds one show with its owner details and the events sold under it, as a serializable value. The
 * type parameter lets the same holder carry plain events or a subtype with extra sale data, as
 * CassaActionActual and CassaReserve do. Every field is set once in the constructor and read
 * through getters.
 */
package server.protocol2.cassa;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Представление со своими событиями и данными собственника (для чека ККТ).
 *
 * @param <E> тип событий
 */
public class CassaAction<E extends CassaActionEvent> implements Serializable {
    /**
     * A fixed UID keeps serialized forms readable while the field layout stays compatible;
     * removing a field or changing its type still breaks reading older data.
     */
    private static final long serialVersionUID = 1L;

    private final long id;
    @NotNull private final String name;
    @NotNull private final String smallPosterUrl;
    /** Возрастное ограничение, например "12+"; пустая строка - нет ограничения. */
    @NotNull private final String age;
    @NotNull private final String legalOwner;
    @NotNull private final String legalOwnerInn;
    @NotNull private final String legalOwnerPhone;
    /**
     * The list is stored and returned by reference, with no copy, so changes the caller makes to
     * the passed list show through getActionEventList.
     */
    @NotNull private final List<E> actionEventList;

    public CassaAction(long id, @NotNull String name, @NotNull String smallPosterUrl, @NotNull String age,
                       @NotNull String legalOwner, @NotNull String legalOwnerInn, @NotNull String legalOwnerPhone,
                       @NotNull List<E> actionEventList) {
        this.id = id;
        this.name = name;
        this.smallPosterUrl = smallPosterUrl;
        this.age = age;
        this.legalOwner = legalOwner;
        this.legalOwnerInn = legalOwnerInn;
        this.legalOwnerPhone = legalOwnerPhone;
        this.actionEventList = actionEventList;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getSmallPosterUrl() {
        return smallPosterUrl;
    }

    @NotNull
    public String getAge() {
        return age;
    }

    @NotNull
    public String getLegalOwner() {
        return legalOwner;
    }

    @NotNull
    public String getLegalOwnerInn() {
        return legalOwnerInn;
    }

    @NotNull
    public String getLegalOwnerPhone() {
        return legalOwnerPhone;
    }

    @NotNull
    public List<E> getActionEventList() {
        return actionEventList;
    }
}
