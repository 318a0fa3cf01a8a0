/*
 * Browses external storage in a ListView built in code. showDir rebuilds the files list and the
 * adapter together so that a tapped position means the same entry in both: folders first, each
 * with a trailing slash, then files, each group kept in the sorted order. currentDir records the
 * folder on screen, so back steps to its parent until rootDir is reached, and then the page
 * closes.
 */
package com.lansafen.derick.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lansafen.derick.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地文件选择页面
 * Lists the folders and files of external storage. A tap on a folder opens it, the back key goes
 * up again, and a tap on a file stores its absolute path in the preference fileForUpload (which
 * the database import sends) and closes the page.
 */
public class ChooseLocalFileActivity extends Activity {

    private File rootDir;
    private File currentDir;
    private List<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position equals the index in files because showDir adds every entry to both
                // in the same order.
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    PreferenceUtils.putString2(ChooseLocalFileActivity.this, "fileForUpload", file.getAbsolutePath());
                    finish();
                }
            }
        });
        setContentView(listView);

        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    /**
     * 显示文件夹内容, 文件夹在前, 按名称排序
     */
    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        files.clear();
        adapter.clear();
        // listFiles returns null for an unreadable folder or an I/O error, and the list is then
        // shown empty.
        File[] children = dir.listFiles();
        if (children != null) {
            // File compares by path name; on Android this comparison is case-sensitive, so "B"
            // sorts before "a".
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                    adapter.add(child.getName() + "/");
                }
            }
            // A second pass over the same sorted array puts the files after all the folders
            // without sorting again.
            for (File child : children) {
                if (!child.isDirectory()) {
                    files.add(child);
                    adapter.add(child.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Compares File paths, so the walk upward stops exactly at the storage root.
        if (!currentDir.equals(rootDir)) {
            showDir(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
