// Replacement for xUtils 3's DbManager, written from this app's calls (implemented by
// org.xutils.db.DbManagerImpl on the platform's SQLite).
package org.xutils;

import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.Selector;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

public interface DbManager {

    SQLiteDatabase getDatabase();

    /** Inserts the entity, or each element of a List of entities. */
    void save(Object entity) throws DbException;

    /** Replaces the row with the same id, or inserts it when its generated id is still 0. */
    void saveOrUpdate(Object entity) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    interface TableCreateListener {
        void onTableCreated(DbManager db, TableEntity<?> table);
    }

    interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private boolean allowTransaction = true;
        private TableCreateListener tableCreateListener;
        private DbUpgradeListener dbUpgradeListener;
        private DbOpenListener dbOpenListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setAllowTransaction(boolean allowTransaction) {
            this.allowTransaction = allowTransaction;
            return this;
        }

        public DaoConfig setTableCreateListener(TableCreateListener tableCreateListener) {
            this.tableCreateListener = tableCreateListener;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public boolean isAllowTransaction() {
            return allowTransaction;
        }

        public TableCreateListener getTableCreateListener() {
            return tableCreateListener;
        }

        public DbUpgradeListener getDbUpgradeListener() {
            return dbUpgradeListener;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }
    }
}
