// Stand-in for Realm's io.realm.RealmSchema: the classes the in-memory store holds, by simple
// class name. A class is added when a migration creates it or when objects of it are first stored.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    /**
     * An existing name is replaced here; Realm throws IllegalArgumentException instead.
     */
    public RealmObjectSchema create(String className) {
        RealmObjectSchema objectSchema = new RealmObjectSchema();
        classes.put(className, objectSchema);
        return objectSchema;
    }

    /**
     * Returns null when the store has no class of this name.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
