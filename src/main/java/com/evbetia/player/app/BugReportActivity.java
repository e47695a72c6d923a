/*
 * Shows a bug-report form for a zip file passed in the launching intent. It uploads the zip with
 * the entered credentials and description on a background task, then swaps the form for a panel
 * showing the returned report id, link and local file path. Submit runs
 * DebugInfoUtil.loginAndUploadZip off the main thread behind a non-cancelable progress dialog, and
 * the result or the caught exception decides which screen or notification follows. Cancel skips
 * the upload and shows only the local path.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.DebugInfoUtil;
import com.quicksign.android.player.R;

import java.io.File;

/**
 * Activity showing progress when uploading the bug report.
 */
public class BugReportActivity extends Activity {

    /**
     * Static logger tagged with this class name; only the upload failure path writes to it.
     */
    private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), BugReportActivity.class.getName());

    /**
     * Debug zip file.
     */
    private File zip;

    /**
     * Zip file intent identifier.
     */
    public static final String EXTRA_ZIP = "com.evbetia.player.ZIP";

    /**
     * Expects a File under EXTRA_ZIP in the intent, because both the cancel and the success paths
     * call zip.toString(). All listeners are wired here, so view handles and the dialog are
     * captured as final locals.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        this.setContentView(R.layout.bug_report);

        // get zip
        zip = (File) this.getIntent().getSerializableExtra(EXTRA_ZIP);

        // store handles
        final LinearLayout sendLayout = (LinearLayout) findViewById(R.id.sendLayout);
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        final EditText userEditText = (EditText) findViewById(R.id.userEditText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        final LinearLayout dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        final LinearLayout onlineDataLayout = (LinearLayout) findViewById(R.id.onlineDataLayout);
        final EditText reportIdEditText = (EditText) findViewById(R.id.reportIdEditText);
        final EditText reportLinkEditText = (EditText) findViewById(R.id.reportLinkEditText);
        final EditText localFileEditText = (EditText) findViewById(R.id.localFileEditText);
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Uploading");
        progress.setMessage("Please wait for the files to be uploaded...");
        // Non-cancelable so the user cannot dismiss it while the upload runs; only onPostExecute
        // closes it.
        progress.setCancelable(false);

        // react on the send action in password edit
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // The keyboard's send action on the password field acts like tapping submit; any
                // other action returns false so default handling continues.
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // click on cancel pressed
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // back to default screen
                hideKeyboard(cancelButton);

                // display original screen
                localFileEditText.setText(zip.toString());
                // Hides the send form and the online result panel, then shows the data panel with
                // only the local file path filled in.
                sendLayout.setVisibility(View.GONE);
                onlineDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        });

        // click on submit
        submitButton.setOnClickListener(new View.OnClickListener() {

            // Holds the Throwable caught in doInBackground so that onPostExecute, which runs on
            // the UI thread, can report it.
            Throwable failException = null;

            @Override
            public void onClick(View view) {

                // back to default screen
                hideKeyboard(submitButton);

                // display progress and wait
                progress.show();

                // create asynchronous call to login and upload report
                new AsyncTask<Void, Void, DebugInfoUtil.BugReportData>(){

                    @Override
                    protected DebugInfoUtil.BugReportData doInBackground(Void... voids) {

                        // Stays null when the call throws, and onPostExecute reads null as
                        // failure.
                        DebugInfoUtil.BugReportData r = null;

                        // perform request
                        try {
                            // Reads the field texts on the background thread and blocks there
                            // until login and upload finish.
                            r = DebugInfoUtil.loginAndUploadZip(
                                    userEditText.getText().toString(),
                                    passwordEditText.getText().toString(),
                                    zip,
                                    descriptionEditText.getText().toString());
                        } catch (Throwable t) {

                            logger.error("failed to login/upload debug zip to server", t);
                            failException = t;
                        }

                        return r;
                    }

                    @Override
                    protected void onPostExecute(DebugInfoUtil.BugReportData r) {

                        // finalize
                        progress.dismiss();

                        // failed?
                        if (r == null) {

                            // error

                            if (failException != null) {
                                // Shows the exception's simple class name and message over the
                                // submit button's view; if the upload returned null without
                                // throwing, no notification appears.
                                Platform.UI.showScreenNotification(
                                        new ViewBridge(submitButton),
                                        failException.getClass().getSimpleName() + ": " + failException.getMessage()
                                );
                            }

                        } else {

                            // update fields and toggle layouts
                            reportIdEditText.setText(r.getId());
                            reportLinkEditText.setText(r.getLink());
                            localFileEditText.setText(zip.toString());

                            // Hides the form and shows the data panel with the id, link and path
                            // filled in.
                            sendLayout.setVisibility(View.GONE);
                            dataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Hide brought up keyboard.
     */
    private void hideKeyboard(View v) {

        // Checks for a null service before asking it to hide the soft keyboard for the given
        // view's window.
        InputMethodManager ipmanager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ipmanager != null) {
            ipmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
