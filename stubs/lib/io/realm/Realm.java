// Stand-in for Realm's io.realm.Realm (the real one runs on Android-only native code): a handle on
// one in-memory object store (ObjectStore) that every instance of the process shares.
package io.realm;

import android.content.Context;

import java.io.Closeable;

public class Realm implements Closeable {
    private static RealmConfiguration defaultConfiguration;
    // The store of the app's one database; it lives as long as the process.
    private static ObjectStore database;

    private final ObjectStore store;

    private Realm(ObjectStore store) {
        this.store = store;
    }

    /**
     * Called once when the app process starts. The store is kept in memory only, so a starting
     * app begins with an empty one, as on a fresh install.
     */
    public static synchronized void init(Context context) {
        database = null;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /**
     * The first call makes the store at the configuration's schema version. A later call with a
     * newer schema version runs the configuration's migration from the store's version.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (database == null) {
            database = new ObjectStore(configuration.schemaVersion);
        } else if (database.schemaVersion < configuration.schemaVersion) {
            configuration.migration.migrate(new DynamicRealm(database), database.schemaVersion, configuration.schemaVersion);
            database.schemaVersion = configuration.schemaVersion;
        }
        return new Realm(database);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    /**
     * Runs the transaction between beginTransaction and commitTransaction. An exception from it
     * still ends the transaction and is passed on; changes made before it are kept.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Realm would cancel here instead, dropping the changes made before the exception.
            commitTransaction();
        }
    }

    /**
     * Stores a copy of the object and returns the stored one. Fails when an object with the same
     * primary key is stored already.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store.copyToRealm(object, false);
    }

    /**
     * Like copyToRealm, but an object with the same primary key is updated with the fields of this
     * one and returned.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyToRealm(object, true);
    }

    /**
     * Returns a detached copy of a stored object; its lists hold detached copies too.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return store.copyFromRealm(object);
    }

    /**
     * Every instance sees the one store as it is now, so there is nothing to catch up on.
     */
    public void refresh() {
    }

    /**
     * Stored objects and results stay usable after close, as they do in real Realm while another
     * instance is open (the app keeps the one from startup open).
     */
    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
