/*
 * Lets the user pick a server profile in a preference dialog, and keeps the choice both as a
 * parsed EnvProfileConf model and as a persisted string. onSetInitialValue loads the model from
 * storage or from the XML default. Each time the dialog opens, onCreateDialogView builds radio
 * buttons for the profiles plus Custom, and onBindDialogView checks the one that matches the
 * model. onDialogClosed turns the checked button back into a model and persists it if the
 * listeners accept it.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evbetia.player.app.conf.EnvProfileConf;

/**
 * Chooses the server profile (serverConfiguration): one of the known profiles, or custom content
 * and analytics URLs. The persisted string is EnvProfileConf.preferenceValue, a profile id or
 * "contentUrl;analyticsUrl".
 */
public class ServerPreference extends DialogPreferenceEx {

    /**
     * PROFILES and PROFILE_LABELS are parallel arrays: entry i is labelled PROFILE_LABELS[i] and
     * its radio button gets id i + 1, so both arrays must keep the same length and order.
     */
    private static final EnvProfileConf.EnvProfile[] PROFILES = {
            EnvProfileConf.EnvProfile.PROD,
            EnvProfileConf.EnvProfile.PROD_EU,
            EnvProfileConf.EnvProfile.PROD_JP,
            EnvProfileConf.EnvProfile.TEST,
            EnvProfileConf.EnvProfile.DEV
    };
    private static final String[] PROFILE_LABELS = {"Production", "Production EU", "Production JP", "Test", "Development"};

    /**
     * Starts as production, and its preferenceValue is the fallback when onSetInitialValue finds
     * nothing persisted; it changes only there or when a change is accepted on close.
     */
    private EnvProfileConf model = EnvProfileConf.createProd();

    private RadioGroup profileGroup;
    private RadioButton customButton;
    private EditText contentUrlEdit;
    private EditText reportsUrlEdit;

    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    public EnvProfileConf getModel() {
        return model;
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        profileGroup = new RadioGroup(context);
        for (int i = 0; i < PROFILES.length; i++) {
            RadioButton button = new RadioButton(context);
            // Ids start at 1 and are mapped back by subtracting 1: "Test" at index 3 gets id 4,
            // and closing the dialog with it checked yields PROFILES[3].
            button.setId(i + 1);
            button.setText(PROFILE_LABELS[i]);
            profileGroup.addView(button);
        }
        customButton = new RadioButton(context);
        // Custom takes the id after the last profile, 6 with the five profiles, so it never
        // collides with a profile id.
        customButton.setId(PROFILES.length + 1);
        customButton.setText("Custom");
        profileGroup.addView(customButton);
        ll.addView(profileGroup);

        contentUrlEdit = new EditText(context);
        contentUrlEdit.setHint("Content server URL");
        contentUrlEdit.setSingleLine(true);
        ll.addView(contentUrlEdit);

        reportsUrlEdit = new EditText(context);
        reportsUrlEdit.setHint("Analytics server URL");
        reportsUrlEdit.setSingleLine(true);
        ll.addView(reportsUrlEdit);

        // The URL fields take input only while "Custom" is chosen.
        profileGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                enableUrls(checkedId == customButton.getId());
            }
        });

        return ll;
    }

    private void enableUrls(boolean enabled) {
        contentUrlEdit.setEnabled(enabled);
        reportsUrlEdit.setEnabled(enabled);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (model.envProfile == EnvProfileConf.EnvProfile.CUSTOM) {
            profileGroup.check(customButton.getId());
            contentUrlEdit.setText(model.customContentUrl);
            reportsUrlEdit.setText(model.customReportsUrl);
        } else {
            for (int i = 0; i < PROFILES.length; i++) {
                if (PROFILES[i] == model.envProfile) {
                    profileGroup.check(i + 1);
                }
            }
        }
        // check() notifies only on a change, so the fields are synced explicitly.
        enableUrls(customButton.isChecked());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            final EnvProfileConf value;
            if (customButton.isChecked()) {
                // Both URLs are trimmed of surrounding spaces before the custom profile is built.
                value = EnvProfileConf.createCustomDev(contentUrlEdit.getText().toString().trim(), reportsUrlEdit.getText().toString().trim());
            } else {
                value = new EnvProfileConf(PROFILES[profileGroup.getCheckedRadioButtonId() - 1]);
            }

            // The model is set before persisting, so the change listeners of the preferences
            // file read the new model through getModel().
            if (callChangeListener(value.preferenceValue)) {
                // Reached only when no listener vetoed the change; a veto leaves both the model
                // and the stored string as they were.
                model = value;
                persistString(value.preferenceValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored string is parsed; otherwise the XML default from
        // onGetDefaultValue is parsed and written back, so storage and the model agree from the
        // start.
        if (restoreValue) {
            model = EnvProfileConf.createFromPreference(getPersistedString(model.preferenceValue));
        } else {
            model = EnvProfileConf.createFromPreference((String) defaultValue);
            persistString(model.preferenceValue);
        }
    }
}
