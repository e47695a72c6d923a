/*
 * Stores where a cache lives as one string: the marker value for external storage, "_internal_"
 * for internal storage, or a folder path that is typed or browsed for. onSetInitialValue loads the
 * persisted string into value. When the dialog opens, onBindDialogView turns that string into a
 * checked radio button and path text. onDialogClosed maps the checked button back to a string and
 * persists it only when it changed and any change listener accepts it. Both constructors call
 * init, which sets the dialog layout before any dialog is shown.
 */
package com.evbetia.player.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.evbetia.player.util.function.Function;
import com.quicksign.android.player.R;

import java.io.File;

public class CacheLocationPreference extends DialogPreference {

    RadioGroup cacheLocationRadioGroup;
    RadioButton externalRadioButton;
    RadioButton internalRadioButton;
    RadioButton customRadioButton;
    RadioButton customSDRadioButton;
    LinearLayout customPathLinearLayout;
    EditText customPathEditText;
    Button browseButton;

    /**
     * Marker string for the external storage choice, also used as the fallback when nothing is
     * persisted.
     */
    private final String DEFAULT_VALUE = "_external_";

    /**
     * Current saved choice; any string other than the two markers is treated as a custom path.
     */
    private String value = DEFAULT_VALUE;

    public CacheLocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CacheLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    @Override
    protected void onBindDialogView(View view) {

        // One entry per storage volume available to the app; a second entry makes the SD option
        // visible and is the browse start folder for that option.
        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getContext(), null);

        cacheLocationRadioGroup = (RadioGroup)view.findViewById(R.id.cacheLocationRadioGroup);
        externalRadioButton = (RadioButton)view.findViewById(R.id.externalRadioButton);
        internalRadioButton = (RadioButton)view.findViewById(R.id.internalRadioButton);
        customRadioButton = (RadioButton)view.findViewById(R.id.customRadioButton);
        customSDRadioButton = (RadioButton)view.findViewById(R.id.customSDRadioButton);
        customPathLinearLayout = (LinearLayout)view.findViewById(R.id.customPathLinearLayout);
        customPathEditText = (EditText)view.findViewById(R.id.customPathEditText);
        browseButton = (Button)view.findViewById(R.id.browseButton);

        // Any value other than the two markers checks the custom button and shows the value as
        // path text, e.g. "/sdcard/cache" checks customRadioButton and fills the field.
        if (DEFAULT_VALUE.equals(value)) {
            externalRadioButton.setChecked(true);
        } else if ("_internal_".equals(value)) {
            internalRadioButton.setChecked(true);
        } else {
            customRadioButton.setChecked(true);
            customPathEditText.setText(value);
        }

        // The SD option appears only when there are two or more volumes; otherwise it keeps the
        // visibility given by the layout.
        if (externalFilesDirs.length > 1) {
            customSDRadioButton.setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the row's space reserved, so the dialog does not resize when the row
        // toggles.
        customPathLinearLayout.setVisibility(!customRadioButton.isChecked() ? View.INVISIBLE : View.VISIBLE);
        customPathLinearLayout.setEnabled(customRadioButton.isChecked());

        cacheLocationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Either custom option shows and enables the path row, and the external and
                // internal options hide it.
                customPathLinearLayout.setVisibility(!customRadioButton.isChecked() && !customSDRadioButton.isChecked() ? View.INVISIBLE : View.VISIBLE);
                customPathLinearLayout.setEnabled(customRadioButton.isChecked() || customSDRadioButton.isChecked());
            }
        });


        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Function<File, Void> callback = new Function<File, Void>() {
                    @Override
                    public Void apply(File file) {
                        customPathEditText.setText(file.getAbsolutePath());
                        return null;
                    }
                };
                // The primary external files folder is the browse start folder unless the SD
                // option is checked, in which case the second volume is used.
                File internalPath = getContext().getExternalFilesDir(null);
                File customPath = customSDRadioButton.isChecked() ? externalFilesDirs[1] : internalPath;
                OpenFileDialog fileOpen = new OpenFileDialog(getContext(), true, customPath, callback);
                // The cast requires the preference's context to be an Activity; the chosen
                // folder's absolute path reaches the path field through the callback.
                fileOpen.show(((Activity)getContext()).getFragmentManager(), "");
            }
        });

        super.onBindDialogView(view);
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, a missing key yields the external marker; otherwise the external marker is
        // written, so the store holds an explicit value.
        if (restoreValue) {
            value = getPersistedString(DEFAULT_VALUE);
        } else {
            value = DEFAULT_VALUE;
            persistString(DEFAULT_VALUE);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel leaves both the field and the store untouched.
        if (!positiveResult)
            return;

        String currentValue;
        if (externalRadioButton.isChecked()) {
            currentValue = DEFAULT_VALUE;
        } else if (internalRadioButton.isChecked()) {
            currentValue = "_internal_";
        } else {
            // The SD option also falls through to this branch, so it is saved as the path text,
            // the same as custom.
            currentValue = customPathEditText.getText().toString();
        }

        // An unchanged choice skips both the listener and the write.
        if (currentValue.equals(value))
            return;

        // With no listener the new value is kept; if a listener returns false, the new value is
        // dropped and value keeps the old string.
        if (getOnPreferenceChangeListener() == null || getOnPreferenceChangeListener().onPreferenceChange(this, currentValue)) {
            value = currentValue;
            persistString(value);
        }
    }

    private void init() {
        setDialogLayoutResource(R.layout.cache_location_pref);
    }

}
