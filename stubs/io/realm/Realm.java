// Stand-in for Realm Java 10: its native core is built for Android ABIs only and does not load on
// the desktop JVM. The rows are the model objects themselves, held in memory, one store per
// file in the app's files directory; a commit writes the store whole to its file, and the first
// getInstance reads it back (running the configured migration when the stored schema version is
// older).
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /**
     * The primary key field of each model class, which the library reads from its annotations.
     */
    private static final Map<String, String> PRIMARY_KEYS = new HashMap<>();
    static {
        PRIMARY_KEYS.put("AppModel", "pkgName");
        PRIMARY_KEYS.put("MediaModel", "filePath");
    }

    private static final Map<String, Store> stores = new HashMap<>();

    private static final Map<Class<?>, Map<String, Field>> fieldsByClass = new HashMap<>();

    private static Context applicationContext;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Rows of every model class, shared by all instances opened on one file. Every access goes
     * through synchronized (store).
     */
    static final class Store {
        final File file;
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        long schemaVersion;
        /**
         * Counts writes, so results know when to run their query again.
         */
        long changes;

        Store(File file) {
            this.file = file;
        }

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }
    }

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Opens default.realm in the files directory of the context given to init.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        File file = new File(applicationContext.getFilesDir(), "default.realm");
        Store store = stores.get(file.getPath());
        if (store == null) {
            store = new Store(file);
            store.schemaVersion = configuration.schemaVersion;
            if (file.exists()) {
                load(store);
                if (store.schemaVersion < configuration.schemaVersion) {
                    configuration.migration.migrate(new DynamicRealm(), store.schemaVersion, configuration.schemaVersion);
                    store.schemaVersion = configuration.schemaVersion;
                    save(store);
                }
            }
            stores.put(file.getPath(), store);
        }
        return new Realm(store);
    }

    /**
     * The store stays loaded for the next getInstance, so there is nothing to release.
     */
    public void close() {
    }

    /**
     * Writes change the stored objects at once; commitTransaction saves them.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        synchronized (store) {
            store.changes++;
            save(store);
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /**
     * Copies every field onto the stored object with the same primary key, or onto a new one, and
     * returns it. Linked objects are copied the same way.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            Class<?> clazz = object.getClass();
            String key = PRIMARY_KEYS.get(clazz.getSimpleName());
            RealmObject stored = find(store.table(clazz), key, value(object, key));
            try {
                if (stored == null) {
                    stored = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    store.table(clazz).add(stored);
                }
                for (Field field : fields(clazz).values()) {
                    Object value = field.get(object);
                    field.set(stored, value instanceof RealmObject ? copyToRealmOrUpdate((RealmObject) value) : value);
                }
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not copy " + clazz.getSimpleName(), e);
            }
            store.changes++;
            return (E) stored;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /**
     * The value at a field name or a link path such as "appModel.pkgName"; null past a null link.
     */
    static Object value(Object object, String path) {
        try {
            for (String name : path.split("\\.")) {
                if (object == null) return null;
                object = fields(object.getClass()).get(name).get(object);
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not read " + path, e);
        }
    }

    private static synchronized Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    private static RealmObject find(List<RealmObject> table, String field, Object value) {
        for (RealmObject object : table) {
            if (value != null && value.equals(value(object, field))) return object;
        }
        return null;
    }

    /**
     * The file holds the schema version, then a map from class name to rows, each row a map from
     * field name to value. A link is kept as the primary key of the object it points to.
     */
    private static void save(Store store) {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (RealmObject object : table.getValue()) {
                    Map<String, Object> row = new HashMap<>();
                    for (Field field : fields(table.getKey()).values()) {
                        Object value = field.get(object);
                        row.put(field.getName(), value instanceof RealmObject
                                ? value(value, PRIMARY_KEYS.get(value.getClass().getSimpleName())) : value);
                    }
                    rows.add(row);
                }
                data.put(table.getKey().getName(), rows);
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store.file))) {
                out.writeLong(store.schemaVersion);
                out.writeObject(data);
            }
        } catch (IOException | IllegalAccessException e) {
            throw new RealmException("Could not write " + store.file, e);
        }
    }

    /**
     * Fields missing from a stored row keep the default the model gives them.
     */
    @SuppressWarnings("unchecked")
    private static void load(Store store) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store.file))) {
            store.schemaVersion = in.readLong();
            Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) in.readObject();
            // Links are set once every table is read: {object, field, primary key}.
            List<Object[]> links = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> table : data.entrySet()) {
                Class<?> clazz = Class.forName(table.getKey());
                for (Map<String, Object> row : table.getValue()) {
                    RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    for (Map.Entry<String, Object> value : row.entrySet()) {
                        Field field = fields(clazz).get(value.getKey());
                        if (field == null) continue;
                        if (RealmObject.class.isAssignableFrom(field.getType()))
                            links.add(new Object[]{object, field, value.getValue()});
                        else
                            field.set(object, value.getValue());
                    }
                    store.table(clazz).add(object);
                }
            }
            for (Object[] link : links) {
                Class<?> target = ((Field) link[1]).getType();
                ((Field) link[1]).set(link[0], find(store.table(target), PRIMARY_KEYS.get(target.getSimpleName()), link[2]));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RealmException("Could not read " + store.file, e);
        }
    }
}
