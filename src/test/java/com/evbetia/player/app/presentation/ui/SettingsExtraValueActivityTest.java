/*
 * Exercises the extra info editor only through its views. The add helper fills the key and value
 * fields and clicks the add button. Rows are removed through each row's own delete button. The
 * stored result is then read back through a new PlayerInfoManager. The main looper is idled after
 * the adds so the list has rows to look up.
 */
package com.evbetia.player.app.presentation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.report.PlayerInfoManager;
import com.quicksign.android.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: pairs added and deleted in the extra info editor are kept and reach the monitor info; an empty key can't be added. */
@RunWith(RobolectricTestRunner.class)
public class SettingsExtraValueActivityTest {

    @Test
    public void pairsAreKeptAndReachTheMonitorInfo() {
        SettingsExtraValueActivity activity = Robolectric.buildActivity(SettingsExtraValueActivity.class).setup().get();
        add(activity, "floor", "3");
        add(activity, "zone", "lobby");
        // Runs pending main-looper work so the RecyclerView binds its rows; before that,
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(R.id.container);
        // Deletes the row at position 0, the floor=3 pair added first, which leaves only
        // zone=lobby.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        ((EditText) activity.findViewById(R.id.key_edit_text)).setText("  ");
        ((EditText) activity.findViewById(R.id.value_edit_text)).setText("orphan");
        // A key made only of spaces keeps the add button disabled even with a value filled in, so
        // orphan is never added.
        assertFalse(activity.findViewById(R.id.add_button).isEnabled());

        // A fresh PlayerInfoManager sees the saved list, so the pairs are stored beyond the
        // activity. The JSON holds only the remaining pair.
        assertEquals("{\"list\":[{\"key\":\"zone\",\"value\":\"lobby\"}]}", new PlayerInfoManager().getPlayerInfo().getCustomExtraInfo());
    }

    private static void add(SettingsExtraValueActivity activity, String key, String value) {
        ((EditText) activity.findViewById(R.id.key_edit_text)).setText(key);
        ((EditText) activity.findViewById(R.id.value_edit_text)).setText(value);
        activity.findViewById(R.id.add_button).performClick();
    }
}
