// Part of the Realm stand-in (io.realm): the in-memory object store behind Realm, in place of
// Realm's database file. It keeps the stored objects of each model class in insertion order. The
// stored fields of a class are its declared non-static, non-transient fields without @Ignore;
// objects are copied in and out field by field, RealmList fields element by element.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class ObjectStore {
    long schemaVersion;
    final RealmSchema schema = new RealmSchema();
    // Moves on every change, so that RealmResults know when to run their query again.
    long version;

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final Map<Class<?>, List<Field>> storedFields = new HashMap<>();
    private boolean inTransaction;

    ObjectStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    void beginTransaction() {
        inTransaction = true;
    }

    /**
     * Also counts as a change, since fields of stored objects may have been set in the transaction.
     */
    void commitTransaction() {
        inTransaction = false;
        version++;
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
            if (schema.get(clazz.getSimpleName()) == null) {
                schema.create(clazz.getSimpleName());
            }
        }
        return rows;
    }

    Object read(RealmObject object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' is not stored in class " + object.getClass().getSimpleName());
    }

    /**
     * Stores a copy of the object, or with update set, copies it onto the stored object with the
     * same primary key when there is one. An object already in this store is returned as it is.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyToRealm(E object, boolean update) {
        checkInTransaction();
        if (object.store == this) {
            return object;
        }
        Class<? extends RealmObject> clazz = object.getClass();
        List<RealmObject> rows = rows(clazz);
        E stored = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = get(field, object);
                for (RealmObject row : rows) {
                    if (Objects.equals(get(field, row), key)) {
                        stored = (E) row;
                    }
                }
                if (stored != null && !update) {
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
                }
            }
        }
        if (stored == null) {
            stored = (E) newInstance(clazz);
            stored.store = this;
            rows.add(stored);
        }
        // Only RealmList fields are stored element by element; a field holding one model object is
        // set as it is, where Realm would store it too.
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) get(field, stored);
                if (list == null || list.store != this) {
                    list = new RealmList<>(this);
                }
                List<RealmObject> elements = new ArrayList<>((RealmList<RealmObject>) value);
                list.clear();
                list.addAll(elements);
                value = list;
            }
            set(field, stored, value);
        }
        version++;
        return stored;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyFromRealm(E object) {
        // An object that is not stored is copied too, where Realm throws; a field holding one
        // model object is shared, not copied.
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (RealmObject element : (RealmList<RealmObject>) value) {
                    list.add(copyFromRealm(element));
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    void delete(RealmObject object) {
        checkInTransaction();
        rows(object.getClass()).removeIf(row -> row == object);
        object.store = null;
        version++;
    }

    private List<Field> fields(Class<?> clazz) {
        List<Field> fields = storedFields.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            storedFields.put(clazz, fields);
        }
        return fields;
    }

    private static Object get(Field field, RealmObject object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, RealmObject object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<? extends RealmObject> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A Realm model needs a public constructor without arguments: " + clazz.getName(), e);
        }
    }
}
