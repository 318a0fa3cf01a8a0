/*
 * Removes files in one folder whose modification time is older than a number of days, and closes
 * streams while logging any close failure instead of throwing it.
 */
package com.lansafen.derick.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * 文件操作工具类
 *
 */

public class FileUtils {

    /**
     * 清空指定文件夹中超过{day}天的文件
     *
     * @param day             天数
     * @param dir_delete_path 文件夹路径
     */
    public static void deleteFilesOlderThan(int day, String dir_delete_path) {
        File file = new File(dir_delete_path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now minus day calendar days. With day 1 at 10:00 today, anything last
            // modified before 10:00 yesterday is removed.
            calendar.add(Calendar.DAY_OF_MONTH, -1 * day);
            long l = calendar.getTimeInMillis();
            // Only direct entries of the folder are checked, and delete results are ignored. An
            // entry whose time can't be read reports 0, so it falls below any cutoff.
            for (File file1 : files) {
                //删除早于该时间修改的文件
                if (file1.lastModified() < l)
                    file1.delete();
            }
        }
    }

    /**
     * Returns true in every case, including null input and a close that failed.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }
        return true;
    }
}
