// Stand-in for Realm's io.realm.RealmResults: the live result of a query. Its size and elements
// follow every change to the store; an iterator walks the results as they were when it started.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final ObjectStore store;
    private List<E> results;
    private long resultsVersion;

    RealmResults(RealmQuery<E> query, ObjectStore store) {
        this.query = query;
        this.store = store;
    }

    private List<E> results() {
        if (results == null || resultsVersion != store.version) {
            results = Collections.unmodifiableList(query.run());
            resultsVersion = store.version;
        }
        return results;
    }

    @Override
    public E get(int index) {
        return results().get(index);
    }

    @Override
    public int size() {
        return results().size();
    }

    @Override
    public Iterator<E> iterator() {
        return results().iterator();
    }

    public E last() {
        return get(size() - 1);
    }

    /**
     * Deletes every object in the results. Must run in a transaction.
     */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        List<E> objects = results();
        for (E object : objects) {
            object.deleteFromRealm();
        }
        return !objects.isEmpty();
    }
}
