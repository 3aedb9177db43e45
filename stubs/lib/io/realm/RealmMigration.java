// Stand-in for Realm's io.realm.RealmMigration: called by Realm.getInstance when the store was
// made with an older schema version than the configuration asks for.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
