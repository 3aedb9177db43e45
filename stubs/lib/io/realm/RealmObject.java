// Stand-in for Realm's io.realm.RealmObject: the base class of the stored models. An object is
// managed when it is the one the in-memory store holds (returned by queries and copyToRealm);
// changes to it are changes to the stored data.
package io.realm;

public abstract class RealmObject {
    // Set while the store holds this object; transient, so Gson does not write it.
    transient ObjectStore store;

    public final boolean isManaged() {
        return store != null;
    }

    /**
     * Removes this stored object. Must run in a transaction; fails on an object that is not stored.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Only objects stored in the Realm can be deleted.");
        }
        store.delete(this);
    }
}
