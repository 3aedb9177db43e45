// Stand-in for Realm's io.realm.DynamicRealm: the store as a migration sees it.
package io.realm;

public class DynamicRealm {
    private final ObjectStore store;

    DynamicRealm(ObjectStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
