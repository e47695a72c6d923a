/*
 * Holds the views of one key/value row and connects its delete button to the shared listener. bind
 * resets both texts and fills them from the model, then sets a new click handler that reports the
 * holder's current adapter position.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.quicksign.android.player.R;

public class SettingsExtraValueViewHolder extends RecyclerView.ViewHolder {

    private TextView keyTextView;
    private TextView valueTextView;
    private Button deleteButton;

    private ISettingsExtraClickListener clickListener;

    public SettingsExtraValueViewHolder(View itemView, ISettingsExtraClickListener clickListener) {
        super(itemView);
        initViews();
        this.clickListener = clickListener;
    }

    public void bind(ExtraValuePlayerInfoModel model) {
        clearData();
        setData(model);
    }

    private void initViews() {
        keyTextView = itemView.findViewById(R.id.key_text_view);
        valueTextView = itemView.findViewById(R.id.value_text_view);
        deleteButton = itemView.findViewById(R.id.delete_button);
    }

    private void clearData() {
        keyTextView.setText(null);
        valueTextView.setText(null);
    }

    private void setData(ExtraValuePlayerInfoModel model) {
        keyTextView.setText(model.getKey());
        valueTextView.setText(model.getValue());

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at bind time, so the index stays
                // correct after earlier rows are removed. NO_POSITION, which is returned while a
                // row is being removed or is not yet laid out, is skipped so that no invalid index
                // reaches the listener.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onClick(position);
                }
            }
        });
    }
}
