// Stand-in for Realm's io.realm.RealmObjectSchema. The fields of a stored class are the fields of
// its Java class (see ObjectStore), so a field a migration adds is already on every stored object,
// holding the Java default value as a field added by a migration does; primary keys come from
// @PrimaryKey.
package io.realm;

public class RealmObjectSchema {
    RealmObjectSchema() {
    }

    /**
     * Does nothing here; Realm adds the field to the class.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }
}
