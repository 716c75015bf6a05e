/*
 * Shows the entries of a starting folder as a list and hands the chosen entry's absolute path back
 * to the activity that started it. onCreate reads three intent extras keyed by StringDecryptor:
 * whether folders may be picked, the title, and the start folder. open() builds the adapter's
 * names from the same sorted entries array, so a list position indexes entries directly. A click
 * on a folder reopens the list inside it. A click on a file, or a long-click on a folder when
 * allowed, goes to pick(), which sets RESULT_OK with the path and finishes.
 */
package renz.javacodez.vpn.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import unnamed.StringDecryptor;

/**
 * Lists a folder and returns the path of the file that is picked; a clicked folder opens, and a
 * long-clicked one is picked when the caller allows folders.
 */
public class FileDialog extends ListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Extra key under which pick() stores the absolute path in the result intent.
     */
    public static final String RESULT_PATH = "RESULT_PATH";

    private File[] entries;
    private boolean canSelectDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false, so without this extra a long-click never picks a folder.
        canSelectDir = intent.getBooleanExtra(StringDecryptor.decrypt(-57660349345475L), false);
        setTitle(intent.getStringExtra(StringDecryptor.decrypt(-57359701634755L)));
        getListView().setOnItemLongClickListener(this);
        // The start-folder extra is required, because File's constructor throws
        // NullPointerException on a null path.
        open(new File(intent.getStringExtra(StringDecryptor.decrypt(-57638874508995L))));
    }

    private void open(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder can't be read or isn't a folder, and the empty
        // array then shows an empty list instead of failing.
        entries = files != null ? files : new File[0];
        Arrays.sort(entries);

        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Folders get a trailing slash, so a folder named sub shows as "sub/".
            names[i] = entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File entry = entries[position];
        if (entry.isDirectory()) {
            open(entry);
        } else {
            pick(entry);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false for files, or when folders can't be picked, so the long-click stays
        // unhandled.
        if (canSelectDir && entries[position].isDirectory()) {
            pick(entries[position]);
            return true;
        }
        return false;
    }

    private void pick(File entry) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, entry.getAbsolutePath()));
        finish();
    }
}
