package com.evbetia.player.app.report.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom extra info list, stored as JSON under the "customExtraInfo" preference.
 */
public class ExtraValuePlayerInfoModelList {

	@Expose
	private List<ExtraValuePlayerInfoModel> list = new ArrayList<ExtraValuePlayerInfoModel>();

	public ExtraValuePlayerInfoModelList() {
	}

	public List<ExtraValuePlayerInfoModel> getList() {
		if (list == null) {
			list = new ArrayList<ExtraValuePlayerInfoModel>();
		}
		return list;
	}
}
