/*
 * Supplies the single migration given to RealmHelper's configuration. A store at schema version 0
 * gets indexes on MediaModel's timestamp and mediaOrigin, and new indexed string fields parentPath
 * and pkgname.
 */
package com.mirino.filemanager.db;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmMigrationManager {

    private final RealmMigration realmMigration = new RealmMigration() {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();
            //Migrate to version 1: Creating indexes and add parentPath and pkgname fields with index
            if (oldVersion == 0) {
                schema.get("MediaModel").addIndex("timestamp");
                schema.get("MediaModel").addIndex("mediaOrigin");
                schema.get("MediaModel").addField("parentPath", String.class, FieldAttribute.INDEXED);
                schema.get("MediaModel").addField("pkgname", String.class, FieldAttribute.INDEXED);
            }
        }
    };

    public RealmMigration getRealmMigration() {
        return realmMigration;
    }
}
