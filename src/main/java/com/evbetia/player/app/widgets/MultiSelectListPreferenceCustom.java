package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * A dialog with a multi-choice list whose items can also be checked from code while it is open
 * (setItemChecked, uncheckAll), e.g. by preset buttons a subclass adds. The checked entry values
 * are persisted as a string set when the dialog closes with OK.
 */
public class MultiSelectListPreferenceCustom extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private final Set<String> values = new HashSet<String>();
    private final Set<String> newValues = new HashSet<String>();
    private boolean[] checkedItems;
    private boolean preferenceChanged;

    public MultiSelectListPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreferenceCustom(Context context) {
        this(context, null);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public int getEntryCount() {
        return entries.length;
    }

    public void setValues(Set<String> values) {
        this.values.clear();
        this.values.addAll(values);
        persistStringSet(values);
    }

    public Set<String> getValues() {
        return values;
    }

    /**
     * Checks or unchecks an item of the open dialog; the change is kept if the dialog closes with
     * OK.
     */
    public void setItemChecked(int index, boolean checked) {
        checkedItems[index] = checked;
        updateNewValue(index, checked);
        ((AlertDialog) getDialog()).getListView().setItemChecked(index, checked);
    }

    public void uncheckAll() {
        for (int i = 0; i < getEntryCount(); ++i) {
            setItemChecked(i, false);
        }
    }

    private void updateNewValue(int index, boolean checked) {
        if (checked) {
            preferenceChanged |= newValues.add(entryValues[index].toString());
        } else {
            preferenceChanged |= newValues.remove(entryValues[index].toString());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        newValues.clear();
        newValues.addAll(values);
        preferenceChanged = false;

        // The list keeps this array and reads it again when it redraws a row, so the checks made
        // from code are written here as well.
        checkedItems = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checkedItems[i] = values.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                updateNewValue(which, isChecked);
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult && preferenceChanged) {
            final Set<String> selected = new HashSet<String>(newValues);
            if (callChangeListener(selected)) {
                setValues(selected);
            }
        }
        preferenceChanged = false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        final Set<String> result = new HashSet<String>();
        final CharSequence[] defaultValues = a.getTextArray(index);
        for (CharSequence defaultValue : defaultValues) {
            result.add(defaultValue.toString());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValues(restoreValue ? getPersistedStringSet(values) : (Set<String>) defaultValue);
    }
}
