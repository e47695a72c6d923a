/*
 * Lets the user choose a 24-bit RGB colour or none ("Default"), stored as an int preference. Both
 * setColor overloads write color and call updateColor, which shows it in the text view as
 * "#RRGGBB" or "DEFAULT". onCreateDialogView builds the dialog from preset buttons, a hex-entry
 * dialog and that text view. onBindDialogView reloads the persisted colour each time the dialog
 * opens, and onDialogClosed saves it on Ok. A persisted -1 means no colour.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ColorPreference extends DialogPreferenceEx {

    TextView colorTextEdit;
    LinearLayout view;

    /**
     * Null means no colour is chosen; the setters mask the value into 0 to 0xFFFFFF, while
     * loadValue takes the stored int as it is.
     */
    Integer color = null;

    /**
     * Lets getColorLabel load the stored value itself when it is called before the dialog has ever
     * been bound.
     */
    boolean isValueLoaded = false;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns summary text: named labels for none, black and white, otherwise "#" plus six
     * upper-case hex digits, e.g. 0x00FF00 gives "#00FF00" and 0xFF gives "#0000FF".
     */
    public String getColorLabel() {
        if (!isValueLoaded) {
            loadValue();
        }

        String color = null;
        if (this.color == null) {
            color = "Default";
        } else if (this.color == 0) {
            color = "Black";
        } else if (this.color == 0xFFFFFF) {
            color = "White";
        } else {
            int c = this.color;

            color = "#" + StringUtils.leftPad(Integer.toHexString(c).toUpperCase(Locale.getDefault()), 6, '0');
        }
        return color;
    }

    public void setColor(Integer color) {
        if (color != null) {
            // Masking drops the alpha byte, so 0xFF000000 becomes 0 (black) and 0xFFFFFFFF becomes
            // 0xFFFFFF (white).
            color = color & 0xFFFFFF;
        }
        this.color = color;
        updateColor();
    }

    /**
     * Accepts hex with or without a leading "#" and surrounding spaces, e.g. " #ff8800 " gives
     * 0xFF8800; blank or null text clears the colour.
     */
    public void setColor(String color) {
        if (color != null) {
            color = color.trim();
            if (color.length() > 0
                    && color.charAt(0) == '#') {
                color = color.substring(1);
            }

            color = color.trim();
        }

        if (!StringUtils.isEmpty(color)) {
            // parseInt throws on text that is not hex, and the empty catch then leaves the
            // previous colour in place.
            try {
                this.color = Integer.parseInt(color, 16);
                this.color = this.color & 0xFFFFFF;
            } catch (Exception ex) {

            }
        } else {
            this.color = null;
        }

        updateColor();
    }

    void updateColor() {
        // Does nothing until the dialog view exists, because the text view is created there.
        if (colorTextEdit != null) {
            String color = "DEFAULT";
            if (this.color != null) {
                String sColor = Integer.toHexString(this.color);
                if (sColor.length() > 6) {
                    sColor = sColor.substring(2);
                }
                sColor = StringUtils.leftPad(sColor, 6, '0');

                color = "#" + StringUtils.leftPad(sColor.toUpperCase(Locale.getDefault()), 6, '0');
            }

            color = color.toUpperCase(Locale.getDefault());

            // Skipping identical text stops the text watcher, which calls back into setColor, from
            // looping endlessly.
            if (!color.equals(colorTextEdit.getText().toString())) {
                colorTextEdit.setText(color);
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);


        LinearLayout presets = new LinearLayout(context);
        LinearLayout.LayoutParams presetsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        view.addView(presets, presetsParams);
        presets.setPadding(10, 0, 10, 5);

        // Default
        Button button = new Button(context);
        button.setText("Default");
        // Converts the button's pixel text size to scaled sp and reduces it by 2 sp; the same size
        // is reused for every button.
        float textSize = button.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
        textSize -= 2;
        button.setTextSize(textSize);
        presets.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor((Integer)null);
            }
        });

        // Black
        button = new Button(context);
        button.setText("Black");
        button.setTextSize(textSize);
        presets.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setColor masks this to 0, which the label reports as Black.
                setColor(0xFF000000);
            }
        });

        // White
        button = new Button(context);
        button.setText("White");
        button.setTextSize(textSize);
        presets.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(0xFFFFFFFF);
            }
        });


        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        bar.setPadding(10, 0, 10, 5);
        view.addView(bar, barParams);


        // Edit
        button = new Button(context);
        button.setText("Edit");
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder bld = new AlertDialog.Builder(context);
                bld.setTitle("Color");
                bld.setMessage("Enter hex color value");
                bld.setCancelable(true);
                bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                final EditText input = new EditText(context);
                // Prefills the hex field only when a colour is set, so the text "DEFAULT" is never
                // offered for editing.
                if (ColorPreference.this.color != null) {
                    input.setText(colorTextEdit.getText());
                }

                bld.setView(input);

                bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ok parses the typed text; Cancel or invalid text keeps the current
                        // colour.
                        setColor(input.getText().toString());
                    }
                });
                bld.show();
            }
        });

        colorTextEdit = new TextView(context);
        colorTextEdit.setPadding(0x10, 0, 0, 0);
        LinearLayout.LayoutParams colorTextEditParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        bar.addView(colorTextEdit, colorTextEditParams);

        colorTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parses the shown text again after each change; updateColor then normalises it,
                // and its equality check ends the cycle.
                setColor(colorTextEdit.getText().toString());
                updateColor();
            }
        });

        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Reloading on each bind discards unsaved picks left from an earlier cancelled dialog.
        loadValue();
        updateColor();
    }

    private void loadValue() {
        isValueLoaded = true;

        color = getPersistedInt(-1);
        // -1 marks "no colour"; a masked colour is never negative, so it cannot collide with the
        // marker.
        if (color == -1) {
            color = null;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) { // click "Ok"
            // callChangeListener receives the Integer or null, and something is written only if it
            // returns true.
            if (callChangeListener(color)) {
                if (color != null) {
                    persistInt(color);
                } else {
                    // Writes the -1 marker, then removes the key outright and commits; a later
                    // loadValue then reads the -1 default and yields null.
                    persistInt(-1);
                    getEditor().remove(getKey()).commit();
                }
            }
        }

    }
}
