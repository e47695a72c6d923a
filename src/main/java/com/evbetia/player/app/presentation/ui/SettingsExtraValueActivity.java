/*
 * Lets the user edit a saved list of custom key/value pairs. The user types an entry into two
 * fields, adds it with a button, sees it in a list and removes it from its row. The list is stored
 * as JSON under the customExtraInfo property of the app's shared preferences store. Every add or
 * delete changes the in-memory list, pushes it to the adapter and rewrites the stored JSON through
 * updateElements. The add button is enabled only while both trimmed fields are non-empty.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.presentation.adapter.SettingsExtraValueAdapter;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModelList;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.util.Strings;
import com.quicksign.android.player.R;

import org.apache.commons.lang3.StringUtils;

public class SettingsExtraValueActivity extends Activity {

    private EditText keyEditText;
    private EditText valueEditText;
    private Button addButton;
    private RecyclerView recyclerView;

    private SettingsExtraValueAdapter extraValueAdapter;

    /**
     * In-memory source of truth; the adapter holds only a copy, and the store holds its JSON.
     */
    private ExtraValuePlayerInfoModelList extraValuesList;

    private Gson gson;
    private AndroidPropertyStore propertyStore;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsExtraValueActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);

        // Order matters: views must exist before listeners are attached, and the adapter, Gson and
        // store must all be set before setAdapterData calls updateElements.
        initViews();
        initListeners();
        initAdapter();
        initProperty();
        setAdapterData();
    }

    private void initViews() {
        keyEditText = findViewById(R.id.key_edit_text);
        valueEditText = findViewById(R.id.value_edit_text);
        addButton = findViewById(R.id.add_button);
        recyclerView = findViewById(R.id.container);
    }

    private void initListeners() {
        keyEditText.addTextChangedListener(getTextChangedListener());
        valueEditText.addTextChangedListener(getTextChangedListener());

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both texts are trimmed and keys are not checked for duplicates, so the same key
                // can be added twice.
                extraValuesList.getList().add(new ExtraValuePlayerInfoModel(keyEditText.getText().toString().trim(), valueEditText.getText().toString().trim()));
                updateElements();
                // Clearing the fields fires the text watchers, which disable the button again
                // because both fields are now empty.
                keyEditText.setText(null);
                valueEditText.setText(null);
            }
        });
    }

    private void initAdapter() {
        extraValueAdapter = new SettingsExtraValueAdapter(getSettingsExtraClickListener());
        // reverseLayout is true, so index 0 sits at the bottom and the most recently added entry,
        // at the end of the list, shows at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        recyclerView.setAdapter(extraValueAdapter);
    }

    private void initProperty() {
        gson = Strings.GSON;
        String propertyStoreName = AndroidAppContext.getSharedPreferencesName(this);
        propertyStore = new AndroidPropertyStore(this, propertyStoreName);
    }

    private void setAdapterData() {
        String propertyValue = propertyStore.getString("customExtraInfo");
        // Gson returns null for a null or empty stored value, so a fresh empty list is used, and
        // updateElements then writes it back at once.
        extraValuesList = gson.fromJson(propertyValue, ExtraValuePlayerInfoModelList.class);
        if (extraValuesList == null) {
            extraValuesList = new ExtraValuePlayerInfoModelList();
        }
        updateElements();
    }

    private void updateElements() {
        extraValueAdapter.setData(extraValuesList.getList());
        propertyStore.putString("customExtraInfo", gson.toJson(extraValuesList));
    }

    private void deleteElement(int index) {
        // index is the adapter position, which equals the list index because the adapter holds an
        // ordered copy of this list.
        extraValuesList.getList().remove(index);
        updateElements();
    }

    private ISettingsExtraClickListener getSettingsExtraClickListener() {
        return new ISettingsExtraClickListener() {
            @Override
            public void onClick(int position) {
                deleteElement(position);
            }
        };
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = keyEditText.getText().toString().trim();
                String value = valueEditText.getText().toString().trim();
                addButton.setEnabled(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value));
            }
        };
    }
}
