/*
 * Keeps strings as files in the app cache directory, naming each file by Md5Utils.md5 of the given
 * name, so readFile finds what writeFile stored under the same name.
 */
package com.lansafen.derick.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CacheFileIo {

    public static String readFile(String filename) {
        File cacheDir = ViewUtils.getContext().getCacheDir();
        File file = new File(cacheDir, Md5Utils.md5(filename));
        // Returns null when nothing was stored under this name; a read error also leaves the
        // result null.
        if (!file.exists()) {
            return null;
        }
        BufferedReader br = null;
        String result = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();
            String s;
            // readLine drops line terminators and none are appended, so multi-line text comes back
            // joined into one line.
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(br);
        }
        return result;

    }

    public static void writeFile(String str, String filename) {
        File cacheDir = ViewUtils.getContext().getCacheDir();
        File file = new File(cacheDir, Md5Utils.md5(filename));
        FileWriter fw = null;
        try {
            // FileWriter replaces earlier content; errors are only printed, so callers cannot tell
            // that a write failed.
            fw = new FileWriter(file);
            fw.write(str);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fw);
        }
    }
}
