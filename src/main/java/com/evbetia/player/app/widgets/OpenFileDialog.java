package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetia.player.util.function.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the file system from a start folder and passes the chosen file, or with foldersOnly the
 * chosen folder, to a callback. Folders open on a click and ".." goes to the parent; in folder
 * mode "Select" chooses the folder shown.
 */
public class OpenFileDialog extends DialogFragment {

    private boolean foldersOnly;
    private File currentDir;
    private Function<File, Void> callback;

    private final List<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    /**
     * Used by the framework when it recreates the fragment; such a copy has lost its callback and
     * closes at once.
     */
    public OpenFileDialog() {
    }

    /**
     * The context is not kept: the dialog is built on the hosting activity when shown.
     */
    public OpenFileDialog(Context context, boolean foldersOnly, File startDir, Function<File, Void> callback) {
        this.foldersOnly = foldersOnly;
        this.currentDir = startDir;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(context);
        pathView.setPadding(20, 10, 20, 10);
        ll.addView(pathView);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        ll.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    callback.apply(file);
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(foldersOnly ? "Choose folder" : "Choose file")
                .setView(ll)
                .setNegativeButton("Cancel", null);
        if (foldersOnly) {
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.apply(currentDir);
                }
            });
        }

        // A start folder that does not exist (yet) opens at its nearest existing parent.
        File dir = currentDir.getAbsoluteFile();
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        showDir(dir);

        return builder.create();
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());

        files.clear();
        adapter.clear();
        final File parent = dir.getParentFile();
        if (parent != null) {
            files.add(parent);
            adapter.add("..");
        }

        // listFiles gives null for a folder that cannot be read; it is shown empty.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                    adapter.add(child.getName() + "/");
                } else if (!foldersOnly) {
                    files.add(child);
                    adapter.add(child.getName());
                }
            }
        }
    }
}
