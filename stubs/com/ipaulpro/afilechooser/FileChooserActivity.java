/*
 * Stand-in for aFileChooser's com.ipaulpro.afilechooser.FileChooserActivity (the library is not served by
 * Maven Central). It lists the files of external storage in a plain ListView; a folder opens on tap, a file
 * tap returns it as a file Uri with RESULT_OK. Back keeps the Activity default, RESULT_CANCELED.
 */
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends Activity {

    private static final String STATE_DIR = "dir";

    private ListView listView;
    private File directory;
    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                }
            }
        });
        setContentView(listView);
        String dir = savedInstanceState != null ? savedInstanceState.getString(STATE_DIR) : null;
        showDirectory(dir != null ? new File(dir) : Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIR, directory.getAbsolutePath());
    }

    /** Folders first, then files, each by name; a folder's name ends with "/". */
    private void showDirectory(File dir) {
        directory = dir;
        setTitle(dir.getAbsolutePath());
        files.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                }
            }
            for (File child : children) {
                if (!child.isDirectory()) {
                    files.add(child);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
