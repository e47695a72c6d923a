/*
 * Shows load progress for model entries: a header with finished and total counts and up to two
 * entry rows, each with a label, progress text and a progress bar from the loadingview layout.
 * ModelLoadingViewBrige lets platform-neutral code drive it by passing setLoadingList through.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.model.ModelLoadDisplayInfo;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.quicksign.android.player.R;

import java.util.List;

public class ModelLoadingView extends RelativeLayout {
	ModelLoadingViewBrige viewBridge;

	View loadView;
	public ModelLoadingView(Context context) {
		super(context);
		viewBridge = new ModelLoadingViewBrige(this);
		// With attachToRoot true, inflate returns the root, so loadView is this view and the
		// lookups search its inflated children.
		loadView = LayoutInflater.from(context).inflate(R.layout.loadingview, this, true);
	}

	public void setLoadingList(List<ModelLoadInfo> modelLoadInfoList) {
		TextView tvLoading = (TextView)loadView.findViewById(R.id.tvLoading);
		TextView[] tvEntryLabel = new TextView[2];
		tvEntryLabel[0] = (TextView)loadView.findViewById(R.id.tvLoadingEntry1Label);
		tvEntryLabel[1] = (TextView)loadView.findViewById(R.id.tvLoadingEntry2Label);

		TextView[] tvProgressLabel = new TextView[2];
		tvProgressLabel[0] = (TextView)loadView.findViewById(R.id.tvLoadingEntry1ProgressLabel);
		tvProgressLabel[1] = (TextView)loadView.findViewById(R.id.tvLoadingEntry2ProgressLabel);

		ProgressBar[] progressBar = new ProgressBar[2];
		progressBar[0] = (ProgressBar)loadView.findViewById(R.id.pbEntry1Loading);
		progressBar[1] = (ProgressBar)loadView.findViewById(R.id.pbEntry2Loading);

		// The limit of 2 matches the two row slots the loop below fills.
		ModelLoadDisplayInfo loadDisplayInfo = ModelLoadDisplayInfo.getLoadDisplayInfo(modelLoadInfoList, 2);

		tvLoading.setText("Loading\n"+loadDisplayInfo.finishedCount+" / "+loadDisplayInfo.loadCount+"\n");
		for (int i=0; i<2; i++) {
			if (i<loadDisplayInfo.displayElements.size()) {
				ModelLoadInfo displayElement = loadDisplayInfo.displayElements.get(i);

				TextView elementLabel = tvEntryLabel[i];
				TextView elementProgressLabel = tvProgressLabel[i];
				ProgressBar elementPb = progressBar[i];
				elementLabel.setText(displayElement.getLabel());
				elementProgressLabel.setText(displayElement.getProgressLabel());
				// A positive total gives a determinate bar; a total of zero or less shows an
				// indeterminate bar reset to 0 of 100.
				if (displayElement.getTotal()>0) {
					elementPb.setIndeterminate(false);
					elementPb.setProgress(displayElement.getProgress());
					elementPb.setMax(displayElement.getTotal());
				} else {
					elementPb.setProgress(0);
					elementPb.setMax(100);
					elementPb.setIndeterminate(true);
				}
				elementLabel.setVisibility(View.VISIBLE);
				elementProgressLabel.setVisibility(View.VISIBLE);
				elementPb.setVisibility(View.VISIBLE);
			} else {
				// Unused slots are blanked and made INVISIBLE rather than GONE, so they keep their
				// space and the layout does not shift as entries come and go.
				tvEntryLabel[i].setText("");
				tvEntryLabel[i].setVisibility(INVISIBLE);

				tvProgressLabel[i].setText("");
				tvProgressLabel[i].setVisibility(INVISIBLE);

				progressBar[i].setVisibility(INVISIBLE);
			}
		}
	}
	public IModelLoadingView getModelLoadingViewBridge() {
		return viewBridge;
	}
	static class ModelLoadingViewBrige extends ViewBridge implements IModelLoadingView {
		ModelLoadingView view;

		public ModelLoadingViewBrige(ModelLoadingView view) {
			super(view);
			this.view = view;
		}
		@Override
		public void setLoadingList(List<ModelLoadInfo> loadInfos) {
			view.setLoadingList(loadInfos);
		}
	}
}
