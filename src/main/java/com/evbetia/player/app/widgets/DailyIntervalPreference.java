/*
 * Edits an optional daily time window held in a DailyInterval and saved as its string form; when
 * the window is disabled, the preference key is removed instead. onSetInitialValue parses the
 * stored or default string into interval and sets intervalEnabled. onBindDialogView copies both
 * into the two time pickers and the Enable checkbox, and onDialogClosed reads the pickers back on
 * Set. The checkbox updates intervalEnabled as soon as it toggles, so a snapshot taken at bind
 * time restores it on Cancel.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evbetia.player.util.DailyInterval;

import org.apache.commons.lang3.StringUtils;

public class DailyIntervalPreference extends DialogPreferenceEx implements ILabeledPreference {
    DailyInterval interval = new DailyInterval();

    /**
     * Whether a window is active; it drives getValueLabel and whether Set saves the value or
     * removes the key.
     */
    boolean intervalEnabled = false;

    /**
     * Copy of intervalEnabled taken when the dialog was bound, used to undo checkbox changes on
     * Cancel.
     */
    private boolean boundIntervalEnabled = false;

    private CheckBox enableCheckbox;
    private TimePicker startPicker = null;
    private TimePicker endPicker = null;

    public DailyIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        enableCheckbox = new CheckBox(getContext());
        enableCheckbox.setText("Enable");
        ll.addView(enableCheckbox);

        LinearLayout pickers = new LinearLayout(getContext());
        pickers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(pickers);

        enableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling writes intervalEnabled immediately, not only on Set.
                enableControls(buttonView.isChecked());
            }
        });

        TextView tw = new TextView(getContext());
        tw.setText("From");
        pickers.addView(tw);

        startPicker = new TimePicker(getContext());
        pickers.addView(startPicker);

        tw = new TextView(getContext());
        tw.setText("To");
        pickers.addView(tw);

        endPicker = new TimePicker(getContext());
        pickers.addView(endPicker);

        return ll;
    }

    private void enableControls(boolean enabled) {
        startPicker.setEnabled(enabled);
        endPicker.setEnabled(enabled);

        this.intervalEnabled = enabled;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        startPicker.setCurrentHour(interval.getStartHour());
        startPicker.setCurrentMinute(interval.getStartMinute());

        endPicker.setCurrentHour(interval.getEndHour());
        endPicker.setCurrentMinute(interval.getEndMinute());

        boundIntervalEnabled = intervalEnabled;
        // setChecked fires the listener only when the state changes, so enableControls is called
        // explicitly to cover the unchanged case.
        enableCheckbox.setChecked(intervalEnabled);

        enableControls(intervalEnabled);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            intervalEnabled = boundIntervalEnabled;
        }
        if (positiveResult) { // click "Set"
            String value = null;
            // With the checkbox off, value stays null, which removes the key below instead of
            // saving the pickers' times.
            if (intervalEnabled) {
                interval.init(startPicker.getCurrentHour(), startPicker.getCurrentMinute(), endPicker.getCurrentHour(), endPicker.getCurrentMinute());
                value = interval.getStringValue();
            }

            if (callChangeListener(value)) {
                if (value != null) {
                    persistString(value);
                } else {
                    SharedPreferences.Editor editor = getEditor();
                    editor.remove(getKey());
                    editor.apply();
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value;
        if (restoreValue) {
            // A null default reads with a null fallback, so an absent key gives null.
            if (defaultValue == null) {
                value = getPersistedString(null);
            } else {
                value = getPersistedString(defaultValue.toString());
            }
        } else {
            value = defaultValue != null ? defaultValue.toString() : null;
        }

        interval.init(value);

        // Enabled only if the string is not blank and the interval yields a string form after
        // init.
        this.intervalEnabled = !StringUtils.isBlank(value) && interval.getStringValue() != null;
    }

    @Override
    public String getValueLabel() {
        // Shows "off" when the window is disabled or the interval holds no value.
        if (intervalEnabled && interval.hasValue()) {
            return interval.getStringValue();
        }

        return "off";
    }
}
