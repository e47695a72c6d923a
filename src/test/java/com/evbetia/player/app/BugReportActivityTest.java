/*
 * Runs BugReportActivity against a StandInServer rooted in a temporary folder that holds one user,
 * with the app's bug-report backend setting pointing at that server. submit fills in user,
 * password and description, clicks submit and waits for a result. The first test then checks the
 * fields shown and the files the server stored; the second checks that a toast mentions 401 and
 * that nothing was stored.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.host.StandInServer;
import com.quicksign.android.player.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the debug zip is uploaded to the bug-report server after a login; a wrong password shows the error. */
@RunWith(RobolectricTestRunner.class)
public class BugReportActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsInUploadsAndShowsTheReport() throws Exception {
        try (StandInServer server = server()) {
            // These exact bytes are later compared with the file the server stored, so the upload
            // must pass them through unchanged.
            byte[] zip = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            BugReportActivity activity = submit(zip, "demo");
            assertEquals("1", text(activity, R.id.reportIdEditText));
            // The link is the server URL followed by the report path, matching the folder in which
            // the server stored the upload.
            assertEquals(server.url() + "bugreport/1/debugInfo.zip", text(activity, R.id.reportLinkEditText));
            assertTrue(text(activity, R.id.localFileEditText).endsWith("debug.zip"));
            assertArrayEquals(zip, Files.readAllBytes(new File(server.root, "bugreports/1/debugInfo.zip").toPath()));
            // The stored description starts with a user line, followed by the typed description.
            assertEquals("user: demo\nfroze at noon\n", new String(Files.readAllBytes(new File(server.root, "bugreports/1/description.txt").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        try (StandInServer server = server()) {
            BugReportActivity activity = submit(new byte[] {1}, "wrong");
            assertEquals("", text(activity, R.id.reportIdEditText));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("401"));
            // A rejected login must leave no bugreports folder at all.
            assertTrue(!new File(server.root, "bugreports").exists());
        }
    }

    private StandInServer server() throws Exception {
        File root = tmp.newFolder("root");
        // The only user is demo with password demo, so the password "wrong" fails the login.
        Files.write(new File(root, "users.json").toPath(),
                "{\"users\":[{\"loginName\":\"demo\",\"password\":\"demo\"}]}".getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(root);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AndroidAppContext.getSharedPreferencesName(context), Context.MODE_PRIVATE).edit()
                .putString("signage.backend.bugreport", server.url().replaceAll("/$", "")).commit();
        return server;
    }

    private BugReportActivity submit(byte[] zip, String password) throws Exception {
        File file = tmp.newFile("debug.zip");
        Files.write(file.toPath(), zip);
        // The zip is passed as a File extra under EXTRA_ZIP; setup() creates, starts and resumes
        // the activity before its fields are filled in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class).putExtra(BugReportActivity.EXTRA_ZIP, file);
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.userEditText)).setText("demo");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText("froze at noon");
        activity.findViewById(R.id.submitButton).performClick();
        // The toast count from before the click lets the loop notice a new toast, which is how the
        // error case ends.
        int shown = ShadowToast.shownToastCount();
        // Polls up to 100 times, each round sleeping 50 ms of real time and then idling the main
        // looper for 50 ms, until a report id appears or a new toast is shown. The real sleep lets
        // work on other threads progress, and idleFor runs whatever they posted to the main
        // looper.
        for (int i = 0; i < 100 && text(activity, R.id.reportIdEditText).isEmpty() && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // If neither outcome happened within the loop, the activity is returned unchanged and the
        // caller's assertions fail.
        return activity;
    }

    private static String text(BugReportActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
