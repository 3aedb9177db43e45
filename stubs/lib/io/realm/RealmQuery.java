// Stand-in for Realm's io.realm.RealmQuery: conditions on the fields of one stored class, run over
// the in-memory store. Conditions joined with or() form groups; within a group all must hold.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final ObjectStore store;
    private final Class<E> clazz;
    private final List<List<Predicate<RealmObject>>> groups = new ArrayList<>();
    private Comparator<RealmObject> order;

    RealmQuery(ObjectStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> valueList = Arrays.asList(values);
        return where(fieldName, valueList::contains);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        // A null field value throws NullPointerException here when the query runs; Realm instead
        // leaves such objects out of the results.
        return where(fieldName, fieldValue -> ((Number) fieldValue).longValue() > value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /**
     * Orders by the field's value; a null value comes before any other in ascending order.
     */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = Comparator.comparing(object -> (Comparable<Object>) store.read(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) {
            order = order.reversed();
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, store);
    }

    /**
     * Returns the first match, or null when nothing matches.
     */
    public E findFirst() {
        List<E> results = run();
        return results.isEmpty() ? null : results.get(0);
    }

    List<E> run() {
        List<E> results = new ArrayList<>();
        for (RealmObject object : store.rows(clazz)) {
            if (matches(object)) {
                results.add(clazz.cast(object));
            }
        }
        if (order != null) {
            results.sort(order);
        }
        return results;
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> condition) {
        groups.get(groups.size() - 1).add(object -> condition.test(store.read(object, fieldName)));
        return this;
    }

    private boolean matches(RealmObject object) {
        for (List<Predicate<RealmObject>> group : groups) {
            boolean all = true;
            for (Predicate<RealmObject> condition : group) {
                all = all && condition.test(object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
