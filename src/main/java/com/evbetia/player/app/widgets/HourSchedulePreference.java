/*
 * A multi-select list of times of day. Its entries, used as both labels and values, come from
 * StringDateUtil.createHourlyIntervals, and onPrepareDialogBuilder adds a row of quick-pick
 * buttons to the dialog. The buttons only change checked items, using setItemChecked and
 * getEntryCount from the base class. The index arithmetic treats entry i as i slots after
 * midnight, with half-hour slots when halfHourIntervals is true and hourly slots otherwise.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evbetia.player.util.StringDateUtil;

public class HourSchedulePreference extends MultiSelectListPreferenceCustom {
    public HourSchedulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The halfHourIntervals field initializer has already run at this point, so the entries
        // are built as half-hour slots.
        initEntries();
    }

    public HourSchedulePreference(Context context) {
        super(context);

        initEntries();
    }

    private boolean halfHourIntervals = true;

    protected void initEntries() {
        String[] items = StringDateUtil.createHourlyIntervals(halfHourIntervals);

        setEntryValues(items);
        setEntries(items);
    }

    public boolean isHalfHourIntervals() {
        return halfHourIntervals;
    }

    /**
     * Only changes the flag read by initEntries and the buttons; the entries are rebuilt only when
     * initEntries runs.
     */
    public void setHalfHourIntervals(boolean halfHourIntervals) {
        this.halfHourIntervals = halfHourIntervals;
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        Context context = getContext();
        RelativeLayout view = new RelativeLayout(context);
        LinearLayout bar = new LinearLayout(context);
        view.addView(bar, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        bar.setPadding(10, 0, 10, 5);

        // Clear All
        Button button = new Button(context);
        button.setText("Clear All");
        // Converts the pixel text size to sp and reduces it by 2 sp; every button in the row
        // shares this size.
        float textSize = button.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
        textSize -= 2;
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckAll();
            }
        });

        // Midnight
        button = new Button(context);
        button.setText("Midnight");
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves only the first entry, the midnight slot, checked.
                setItemChecked(0, true);

                for (int i = 1; i < getEntryCount(); ++i) {
                    setItemChecked(i, false);
                }
            }
        });

        // 12 hours
        button = new Button(context);
        button.setText("12 hours");
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks index 0 and index 24 for half-hour entries, or index 12 for hourly ones.
                int noon = halfHourIntervals ? 24 : 12;

                for (int i = 0; i < getEntryCount(); ++i) {
                    setItemChecked(i, i == 0 || i == noon);
                }
            }
        });

        // 3 hours
        button = new Button(context);
        button.setText("3 hours");
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six half-hour slots or three hourly slots span three hours, so indices 0, 6, 12
                // and so on (or 0, 3, 6 and so on) are checked.
                int step = halfHourIntervals ? 6 : 3;

                for (int i = 0; i < getEntryCount(); ++i) {
                    setItemChecked(i, i % step == 0);
                }
            }
        });

        // Hourly
        button = new Button(context);
        button.setText("Hourly");
        button.setTextSize(textSize);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With half-hour slots the even indices are the whole hours; with hourly slots
                // every entry is checked.
                if (halfHourIntervals) {
                    for (int i = 0; i < getEntryCount(); ++i) {
                        setItemChecked(i, i % 2 == 0);
                    }
                } else {
                    for (int i = 0; i < getEntryCount(); ++i) {
                        setItemChecked(i, true);
                    }
                }
            }
        });

        // The button row becomes the dialog's custom view.
        builder.setView(view);
    }

    protected void clearAll() {

    }
}
