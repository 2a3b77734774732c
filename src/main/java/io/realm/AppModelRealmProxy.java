/*
 * Realm proxy for AppModel that reads and writes its three fields directly on a database row,
 * using column indexes held in AppModelColumnInfo. A proxy gets its realm, row and construction
 * flags from the thread-local objectContext when realm$injectObjectContext runs, so that context
 * must be set before a proxy is built. copyOrUpdate chooses among four outcomes: return an object
 * already managed by the same realm file, return a copy cached earlier in this call, update the
 * row whose pkgName matches, or create a new row through copy. Equality and hashing use realm
 * path, table name and row index, so two proxies of the same row are equal.
 */
package io.realm;

import com.mirino.filemanager.model.AppModel;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppModelRealmProxy extends  AppModel
        implements RealmObjectProxy, AppModelRealmProxyInterface {

    /**
     * Resolves the column index of each AppModel field from the "AppModel" object schema; the 3
     * passed to super matches the three columns added.
     */
    static final class AppModelColumnInfo extends ColumnInfo {
        long pkgNameIndex;
        long lastOpenedIndex;
        long lastScannedIndex;

        AppModelColumnInfo(OsSchemaInfo schemaInfo) {
            super(3);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("AppModel");
            this.pkgNameIndex = this.addColumnDetails("pkgName", objectSchemaInfo);
            this.lastOpenedIndex = this.addColumnDetails("lastOpened", objectSchemaInfo);
            this.lastScannedIndex = this.addColumnDetails("lastScanned", objectSchemaInfo);
        }

        /**
         * Both arguments must be AppModelColumnInfo, or the casts throw ClassCastException; only
         * the three indexes are copied.
         */
        protected final void copy(ColumnInfo src, ColumnInfo dst) {
            AppModelColumnInfo srcInfo = (AppModelColumnInfo) src;
            AppModelColumnInfo dstInfo = (AppModelColumnInfo) dst;
            dstInfo.pkgNameIndex = srcInfo.pkgNameIndex;
            dstInfo.lastOpenedIndex = srcInfo.lastOpenedIndex;
            dstInfo.lastScannedIndex = srcInfo.lastScannedIndex;
        }
    }

    /**
     * Both fields stay null until realm$injectObjectContext fills them from the thread's object
     * context.
     */
    private AppModelColumnInfo columnInfo;
    private ProxyState<AppModel> proxyState;

    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("pkgName");
        fieldNames.add("lastOpened");
        fieldNames.add("lastScanned");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Ends the construction phase, after which setters write real values and pkgName becomes
     * immutable. proxyState must already be set here, or this line throws NullPointerException.
     */
    AppModelRealmProxy() {
        this.proxyState.setConstructionFinished();
    }

    /**
     * Runs its body only once per proxy; it reads whatever realm and row the thread-local context
     * currently holds.
     */
    public void realm$injectObjectContext() {
        if (this.proxyState == null) {
            BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
            this.columnInfo = (AppModelColumnInfo) context.getColumnInfo();
            this.proxyState = new ProxyState<AppModel>(this);
            proxyState.setRealm$realm(context.getRealm());
            proxyState.setRow$realm(context.getRow());
            proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
            proxyState.setExcludeFields$realm(context.getExcludeFields());
        }
    }

    @SuppressWarnings("cast")
    public String realmGet$pkgName() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.pkgNameIndex);
    }

    /**
     * pkgName is the primary key: during construction the value is ignored because the row already
     * holds the key from creation, and afterwards any change throws.
     */
    public void realmSet$pkgName(String value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            return;
        } else {
            proxyState.getRealm$realm().checkIfValid();
            throw new RealmException("Primary key field 'pkgName' cannot be changed after object was created.");
        }
    }

    public long realmGet$lastOpened() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.lastOpenedIndex);
    }

    /**
     * During construction the value is written, flagged as a default, only if the context accepts
     * defaults. Otherwise it is a normal row write after a validity check.
     */
    public void realmSet$lastOpened(long value) {
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.lastOpenedIndex, row.getIndex(), value, true);
            }
            return;
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.lastOpenedIndex, value);
        }
    }

    public long realmGet$lastScanned() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.lastScannedIndex);
    }

    /**
     * Same construction rules as lastOpened, applied to the lastScanned column.
     */
    public void realmSet$lastScanned(long value) {
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.lastScannedIndex, row.getIndex(), value, true);
            }
            return;
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.lastScannedIndex, value);
        }
    }

    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Declares three persisted properties and no computed ones. pkgName is a nullable, indexed
     * primary key string, and both longs are required integers.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("AppModel", 3, 0);
        builder.addPersistedProperty("pkgName", RealmFieldType.STRING, true, true, false);
        builder.addPersistedProperty("lastOpened", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("lastScanned", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    public static AppModelColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new AppModelColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "AppModel";
    }

    /**
     * The cache maps a source object to its managed result, so the same object met twice during
     * one copy yields one row. Objects from another thread throw, and objects already in this
     * realm file come back unchanged.
     */
    @SuppressWarnings("cast")
    public static AppModel copyOrUpdate(Realm realm, AppModel object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null) {
            BaseRealm otherRealm = ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm();
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (AppModel) cachedRealmObject;
        } else {
            AppModel realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(AppModel.class);
                AppModelColumnInfo columnInfo = (AppModelColumnInfo) realm.getSchema().getColumnInfo(AppModel.class);
                long pkColumnIndex = columnInfo.pkgNameIndex;
                String value = ((AppModelRealmProxyInterface) object).realmGet$pkgName();
                long rowIndex = Table.NO_MATCH;
                // A null key is looked up with findFirstNull, since a string search cannot match
                // null.
                if (value == null) {
                    rowIndex = table.findFirstNull(pkColumnIndex);
                } else {
                    rowIndex = table.findFirstString(pkColumnIndex, value);
                }
                // Without a matching row, update mode falls back to copy, which creates a new row.
                if (rowIndex == Table.NO_MATCH) {
                    canUpdate = false;
                } else {
                    try {
                        // The context is set so the new proxy binds to the found row, and it is
                        // cleared in finally so a failed construction cannot leave it for the next
                        // proxy on this thread.
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(AppModel.class), false, Collections.<String> emptyList());
                        realmObject = new AppModelRealmProxy();
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                }
            }
            return (canUpdate) ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
        }
    }

    /**
     * The row is created with its primary key and with defaults rejected. The cache entry is
     * stored before fields are copied, then the two longs are set.
     */
    public static AppModel copy(Realm realm, AppModel newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (AppModel) cachedRealmObject;
        } else {
            // rejecting default values to avoid creating unexpected objects from RealmModel/RealmList fields.
            AppModel realmObject = realm.createObjectInternal(AppModel.class, ((AppModelRealmProxyInterface) newObject).realmGet$pkgName(), false, Collections.<String>emptyList());
            cache.put(newObject, (RealmObjectProxy) realmObject);
            AppModelRealmProxyInterface realmObjectSource = (AppModelRealmProxyInterface) newObject;
            AppModelRealmProxyInterface realmObjectCopy = (AppModelRealmProxyInterface) realmObject;

            realmObjectCopy.realmSet$lastOpened(realmObjectSource.realmGet$lastOpened());
            realmObjectCopy.realmSet$lastScanned(realmObjectSource.realmGet$lastScanned());
            return realmObject;
        }
    }

    /**
     * Only the non-key fields are overwritten; pkgName is left alone because it is the key the row
     * was matched by.
     */
    static AppModel update(Realm realm, AppModel realmObject, AppModel newObject, Map<RealmModel, RealmObjectProxy> cache) {
        AppModelRealmProxyInterface realmObjectTarget = (AppModelRealmProxyInterface) realmObject;
        AppModelRealmProxyInterface realmObjectSource = (AppModelRealmProxyInterface) newObject;
        realmObjectTarget.realmSet$lastOpened(realmObjectSource.realmGet$lastOpened());
        realmObjectTarget.realmSet$lastScanned(realmObjectSource.realmGet$lastScanned());
        return realmObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // A deleted or closed object returns the marker without touching the row. Otherwise the
        // output looks like AppModel = proxy[{pkgName:a},{lastOpened:5},{lastScanned:7}].
        if (!RealmObject.isValid(this)) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("AppModel = proxy[");
        stringBuilder.append("{pkgName:");
        stringBuilder.append(realmGet$pkgName() != null ? realmGet$pkgName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastOpened:");
        stringBuilder.append(realmGet$lastOpened());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastScanned:");
        stringBuilder.append(realmGet$lastScanned());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        // Built from the same three values equals compares, so equal proxies hash alike; the row
        // index is folded by XOR-ing its high 32 bits into the low ones.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, so a plain AppModel never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        AppModelRealmProxy aAppModel = (AppModelRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aAppModel.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aAppModel.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aAppModel.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
