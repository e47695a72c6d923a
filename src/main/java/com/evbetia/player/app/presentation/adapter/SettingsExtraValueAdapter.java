/*
 * Feeds a RecyclerView with key/value rows: it keeps its own copy of the entries, inflates
 * settings_extra_element for each row and gives every holder the same click listener passed to the
 * constructor. setData replaces the whole copy and redraws all rows, so row positions always match
 * the indices of the list last passed in.
 */
package com.evbetia.player.app.presentation.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.presentation.viewholder.SettingsExtraValueViewHolder;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.quicksign.android.player.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsExtraValueAdapter extends RecyclerView.Adapter<SettingsExtraValueViewHolder> {

    /**
     * Filled by copying in setData, so later edits to the caller's list show only after the next
     * setData call.
     */
    private final List<ExtraValuePlayerInfoModel> list;
    private final ISettingsExtraClickListener clickListener;

    public SettingsExtraValueAdapter(ISettingsExtraClickListener clickListener) {
        this.clickListener = clickListener;
        list = new ArrayList<>();
    }

    @Override
    public SettingsExtraValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SettingsExtraValueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_extra_element, parent, false), clickListener);
    }

    @Override
    public void onBindViewHolder(SettingsExtraValueViewHolder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setData(List<ExtraValuePlayerInfoModel> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }
}
