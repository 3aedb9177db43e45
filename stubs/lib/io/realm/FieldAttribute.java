// Stand-in for Realm's io.realm.FieldAttribute, used when a migration adds a field.
package io.realm;

public enum FieldAttribute {
    /**
     * Only PRIMARY_KEY here; Realm also has INDEXED and REQUIRED.
     */
    PRIMARY_KEY
}
