/*
 * View contract that shows progress for a list of ModelLoadInfo entries.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

public interface IModelLoadingView extends IView {

    void setLoadingList(List<ModelLoadInfo> progressList);
}
