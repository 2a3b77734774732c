// Stand-in for Realm's query (the native library does not load on the desktop JVM): conditions
// tested on the stored objects, over a whole table or over results in their order.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    final Class<E> clazz;
    /**
     * Null for the whole table.
     */
    private final RealmResults<E> source;
    /**
     * The conditions of each open group, innermost first; the last is the query's own.
     */
    private final Deque<List<Predicate<Object>>> groups = new ArrayDeque<>();
    /**
     * Whether each open group was preceded by not().
     */
    private final Deque<Boolean> groupsNegated = new ArrayDeque<>();
    private boolean negateNext;
    private String distinctField;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(object -> Objects.equals(Realm.value(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(object -> Objects.equals(Realm.value(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(object -> Objects.equals(Realm.value(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(object -> Objects.equals(Realm.value(object, fieldName), value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(object -> {
            Object fieldValue = Realm.value(object, fieldName);
            return fieldValue != null && ((String) fieldValue).startsWith(value);
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(object -> (Long) Realm.value(object, fieldName) > value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(object -> (Long) Realm.value(object, fieldName) < value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(object -> (Long) Realm.value(object, fieldName) >= value);
    }

    /**
     * Negates the next condition or group.
     */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groupsNegated.push(negateNext);
        negateNext = false;
        groups.push(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<Predicate<Object>> group = groups.pop();
        negateNext = groupsNegated.pop();
        return add(object -> all(group, object));
    }

    /**
     * Keeps the first object of each value, in the order found; null values form one group.
     */
    public RealmQuery<E> distinct(String fieldName) {
        distinctField = fieldName;
        return this;
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null);
    }

    public long count() {
        return find().size();
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        groups.peek().add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    private static boolean all(List<Predicate<Object>> conditions, Object object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) return false;
        }
        return true;
    }

    /**
     * The objects matching now, in table or source order.
     */
    @SuppressWarnings("unchecked")
    List<E> find() {
        synchronized (realm.store) {
            List<E> found = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (Object object : source == null ? realm.store.table(clazz) : Arrays.asList(source.rows())) {
                if (all(groups.getLast(), object)
                        && (distinctField == null || seen.add(Realm.value(object, distinctField))))
                    found.add((E) object);
            }
            return found;
        }
    }
}
