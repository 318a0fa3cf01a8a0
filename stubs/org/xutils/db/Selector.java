// Replacement for xUtils 3's Selector, written from this app's calls: where(column, op, value)
// with the value passed as an SQL parameter.
package org.xutils.db;

import android.database.Cursor;

import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

public final class Selector<T> {

    private final DbManagerImpl db;
    private final TableEntity<T> table;
    private String where;
    private String[] args = new String[0];

    Selector(DbManagerImpl db, TableEntity<T> table) {
        this.db = db;
        this.table = table;
    }

    public Selector<T> where(String columnName, String op, Object value) {
        where = "\"" + columnName + "\" " + op + " ?";
        args = new String[]{String.valueOf(value)};
        return this;
    }

    public List<T> findAll() throws DbException {
        List<T> result = new ArrayList<T>();
        String sql = "SELECT * FROM \"" + table.getName() + "\"" + (where == null ? "" : " WHERE " + where);
        try {
            Cursor cursor = db.getDatabase().rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    result.add(db.read(table, cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        return result;
    }
}
