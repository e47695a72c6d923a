package com.evbetia.player.app.widgets;

import android.app.Activity;

import com.evbetia.player.util.function.Function;

import java.io.File;

/**
 * Chooser over OpenFileDialog that reports the chosen path as a string. Mode "FolderChoose"
 * chooses a folder; any other mode chooses a file.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    private final Activity activity;
    private final boolean folderChoose;
    private final SimpleFileDialogListener listener;

    public SimpleFileDialog(Activity activity, String mode, SimpleFileDialogListener listener) {
        this.activity = activity;
        this.folderChoose = "FolderChoose".equals(mode);
        this.listener = listener;
    }

    public void chooseFileOrDirectory(String startPath) {
        OpenFileDialog dialog = new OpenFileDialog(activity, folderChoose, new File(startPath), new Function<File, Void>() {
            @Override
            public Void apply(File file) {
                listener.onChosenDir(file.getAbsolutePath());
                return null;
            }
        });
        dialog.show(activity.getFragmentManager(), "");
    }
}
