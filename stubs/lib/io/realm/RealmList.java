// Stand-in for Realm's io.realm.RealmList: a list field of a model. In a stored object it holds
// stored objects: an unmanaged object added to it is stored (or updated by primary key) first.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {
    private final List<E> elements = new ArrayList<>();
    // The store of the object that owns this list, or null for a list of an unmanaged object.
    final ObjectStore store;

    public RealmList() {
        this.store = null;
    }

    RealmList(ObjectStore store) {
        this.store = store;
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public E set(int index, E element) {
        return elements.set(index, stored(element));
    }

    @Override
    public void add(int index, E element) {
        elements.add(index, stored(element));
    }

    @Override
    public E remove(int index) {
        if (store != null) {
            store.checkInTransaction();
        }
        return elements.remove(index);
    }

    private E stored(E element) {
        if (store == null) {
            return element;
        }
        return store.copyToRealm(element, true);
    }
}
