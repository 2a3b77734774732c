// Stand-in for Realm's live results (the native library does not load on the desktop JVM): they
// run their query again whenever the store has been written since they last looked.
package io.realm;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private Object[] rows;
    /**
     * The store's write count when rows were found; -1 before the first look.
     */
    private long rowsChanges = -1;

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    Object[] rows() {
        synchronized (realm.store) {
            if (rowsChanges != realm.store.changes) {
                List<E> found = query.find();
                if (sortField != null) {
                    Comparator<E> order = Comparator.comparing(
                            object -> (Comparable) Realm.value(object, sortField),
                            Comparator.nullsFirst(Comparator.naturalOrder()));
                    found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
                }
                rows = found.toArray();
                rowsChanges = realm.store.changes;
            }
            return rows;
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException out of range, as the library does.
     */
    @Override
    @SuppressWarnings("unchecked")
    public E get(int location) {
        return (E) rows()[location];
    }

    @Override
    public int size() {
        return rows().length;
    }

    /**
     * Runs over the rows as they are when it starts, so deleting rows meanwhile is safe.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        return (Iterator<E>) Arrays.asList(rows()).iterator();
    }

    public E first() {
        return get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, query, fieldName, sortOrder);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, query.clazz, this);
    }

    public boolean deleteAllFromRealm() {
        synchronized (realm.store) {
            Object[] doomed = rows();
            realm.store.table(query.clazz).removeAll(new HashSet<>(Arrays.asList(doomed)));
            realm.store.changes++;
            return doomed.length > 0;
        }
    }
}
