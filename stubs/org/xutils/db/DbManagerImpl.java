// Replacement for xUtils 3's DbManager implementation, written from this app's calls: one
// database file per DaoConfig name on the platform's SQLite; a table per @Table class, made
// when first used if missing.
package org.xutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DbManagerImpl implements DbManager {

    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<String, DbManagerImpl>();

    private final DaoConfig config;
    private final SQLiteDatabase database;
    private final Map<Class<?>, TableEntity<?>> tables = new HashMap<Class<?>, TableEntity<?>>();

    private DbManagerImpl(DaoConfig config) {
        this.config = config;
        this.database = x.app().openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
        int oldVersion = database.getVersion();
        if (oldVersion != config.getDbVersion()) {
            if (oldVersion != 0 && config.getDbUpgradeListener() != null) {
                config.getDbUpgradeListener().onUpgrade(this, oldVersion, config.getDbVersion());
            }
            database.setVersion(config.getDbVersion());
        }
        if (config.getDbOpenListener() != null) {
            config.getDbOpenListener().onDbOpened(this);
        }
    }

    public static synchronized DbManager getInstance(DaoConfig config) {
        DbManagerImpl db = INSTANCES.get(config.getDbName());
        if (db == null) {
            db = new DbManagerImpl(config);
            INSTANCES.put(config.getDbName(), db);
        }
        return db;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void save(Object entity) throws DbException {
        write(entity, false);
    }

    @Override
    public void saveOrUpdate(Object entity) throws DbException {
        write(entity, true);
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        return new Selector<T>(this, table(entityType));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> TableEntity<T> table(Class<T> entityType) throws DbException {
        TableEntity<T> table = (TableEntity<T>) tables.get(entityType);
        if (table == null) {
            table = new TableEntity<T>(entityType);
            try {
                Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                        new String[]{table.getName()});
                boolean exists = cursor.moveToFirst();
                cursor.close();
                if (!exists) {
                    database.execSQL(table.createSql());
                    if (config.getTableCreateListener() != null) {
                        config.getTableCreateListener().onTableCreated(this, table);
                    }
                }
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            tables.put(entityType, table);
        }
        return table;
    }

    private void write(Object entity, boolean replace) throws DbException {
        List<?> entities = entity instanceof List ? (List<?>) entity : java.util.Collections.singletonList(entity);
        if (entities.isEmpty()) {
            return;
        }
        boolean transaction = config.isAllowTransaction();
        if (transaction) {
            database.beginTransaction();
        }
        try {
            for (Object item : entities) {
                writeOne(item, replace);
            }
            if (transaction) {
                database.setTransactionSuccessful();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } finally {
            if (transaction) {
                database.endTransaction();
            }
        }
    }

    private void writeOne(Object item, boolean replace) throws DbException, IllegalAccessException {
        TableEntity<?> table = table(item.getClass());
        Field id = table.getId();
        boolean autoGen = id != null && id.getAnnotation(org.xutils.db.annotation.Column.class).autoGen();
        boolean newRow = autoGen && (id.get(item) == null || ((Number) id.get(item)).longValue() == 0);
        ContentValues values = new ContentValues();
        for (Field field : table.getColumns()) {
            if (field == id && newRow) {
                continue;
            }
            Object value = field.get(item);
            String column = TableEntity.columnName(field);
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        long rowId = replace && !newRow
                ? database.insertWithOnConflict(table.getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE)
                : database.insertOrThrow(table.getName(), null, values);
        if (newRow) {
            if (id.getType() == long.class || id.getType() == Long.class) {
                id.set(item, rowId);
            } else {
                id.set(item, (int) rowId);
            }
        }
    }

    /** Reads the cursor's current row into a new entity. */
    <T> T read(TableEntity<T> table, Cursor cursor) throws DbException {
        try {
            java.lang.reflect.Constructor<T> constructor = table.getEntityType().getDeclaredConstructor();
            constructor.setAccessible(true);
            T item = constructor.newInstance();
            for (Field field : table.getColumns()) {
                int index = cursor.getColumnIndex(TableEntity.columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(item, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(item, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(item, cursor.getShort(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(item, cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(item, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(item, cursor.getDouble(index));
                } else {
                    field.set(item, cursor.getString(index));
                }
            }
            return item;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
