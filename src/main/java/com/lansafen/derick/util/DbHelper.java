/*
 * Opens one shared xUtils database when the class loads and reads setting rows from it. The file
 * name comes from a stored preference, so the application context must exist before this class is
 * first touched.
 */
package com.lansafen.derick.util;

import com.lansafen.derick.domain.Setting;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DbHelper {

    /**
     * Must stay above db: static fields initialise in textual order, so swapping them would hand
     * x.getDb a null config.
     */
    public static DbManager.DaoConfig daoConfig = createDaoConfig();
    public static DbManager db = x.getDb(daoConfig);

    public static String getSettingValue(String item, String defaultValue) {

        try {
            // 查询成功时返回最后一条记录，没有记录则返回空串
            String value = "";
            for (Setting setting : db.selector(Setting.class).where("item", "=", item).findAll()) {
                value = setting.toString();
            }
            // Reached only when the query succeeds; a DbException skips it, so the caller's
            // defaultValue comes back only on failure.
            defaultValue = value;

        } catch (DbException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }


    /**
     * The file name is read once: preference companyLetterName = abc gives abc.db, no value gives
     * demo.db, and later preference changes do not rename the open database.
     */
    public static DbManager.DaoConfig createDaoConfig() {


        // 设置数据库
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                //设置数据库名
                .setDbName(PreferenceUtils.getString2(ViewUtils.getContext(), "companyLetterName", "demo") + ".db")

                .setTableCreateListener(new DbManager.TableCreateListener() {
                    @Override
                    public void onTableCreated(DbManager db, TableEntity<?> table) {
                    }
                })

                .setAllowTransaction(true)
                //设置版本号
                .setDbVersion(1)
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    }
                })
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        //开启WAL模式
                        db.getDatabase().enableWriteAheadLogging();
                    }
                });

        return daoConfig;
    }
}
