// Stand-in for Realm's per-class schema (the native library does not load on the desktop JVM).
// The stand-in's columns are the model class's fields and it keeps no indexes, so the schema
// changes a migration asks for need no work: a field added since a row was stored reads as the
// model's default.
package io.realm;

public class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
