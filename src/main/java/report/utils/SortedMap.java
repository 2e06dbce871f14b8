package report.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * HashMap, отдающий записи, упорядоченные компаратором ключей. Ключи различаются по equals, а не по
 * компаратору: два агента с одним именем остаются двумя записями (TreeMap их слил бы).
 */
public final class SortedMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    @NotNull
    private final Comparator<? super K> comparator;

    public SortedMap(@NotNull Comparator<? super K> comparator) {
        this.comparator = comparator;
    }

    /** Записи в порядке ключей; новый список при каждом вызове. */
    @NotNull
    public List<Map.Entry<K, V>> entrySorted() {
        // A copy of the entries is made, so sorting it does not touch the map.
        List<Map.Entry<K, V>> entries = new ArrayList<>(entrySet());
        // Keys the comparator finds equal, such as two agents with one name, keep HashMap
        // iteration order, which is not fixed.
        entries.sort(Map.Entry.comparingByKey(comparator));
        return entries;
    }
}
