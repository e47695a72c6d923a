/*
 * Keeps a list of ticker entries, each with a title and a text, and at init evaluates template
 * expressions in them before handing the whole list to prepareContent. Each entry that may hold an
 * expression gets separate title and text template lists, stored under index-based keys. Their
 * listeners write the new value back into the entry, rebuild the content from all entries and
 * dispatch an update.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TickerWidgetModel extends RollingTextWidgetModel<TickerWidgetModel> {

	private static final String TEXT_KEY_FORMAT = "text_%d";
	private static final String TITLE_KEY_FORMAT = "title_%d";

	@Expose
	TextEntryListData textEntries = new TextEntryListData();
	/**
	 * Keyed as "title_i" and "text_i", where i is the entry's list position.
	 */
	private Map<String, List<TemplateEngine.ITemplate>> templates = new HashMap<>();

	public List<TextEntryData> getTickerEntries() {
		if (textEntries == null)
			textEntries = new TextEntryListData();

		return textEntries.getEntries();
	}

	@Override
	public void init(int order) {
		super.init(order);

		if (getUpdateHandler() == null)
			setUpdateHandler(new NotifyUpdateHandler<TickerWidgetModel>(this));


		// Cleared so a repeated init does not keep template lists from an earlier entry list.
		templates.clear();
		final List<TextEntryData> entries = getTickerEntries();
		for (final TextEntryData entryData : entries) {
			TemplateEngine engine = TemplateEngine.instance();
			// Entries where neither the title nor the text may hold an expression are skipped:
			// they keep their raw values and get no keys.
			if (!engine.mayHaveExpression(entryData.title) && !engine.mayHaveExpression(entryData.text))
				continue;

			// indexOf finds the first equal entry, so for the third entry the keys become title_2
			// and text_2.
			final int entryIndex = entries.indexOf(entryData);
			List<TemplateEngine.ITemplate> entryTitleTemplates = new ArrayList<>();
			List<TemplateEngine.ITemplate> entryTextTemplates = new ArrayList<>();
			templates.put(String.format(TITLE_KEY_FORMAT, entryIndex), entryTitleTemplates);
			templates.put(String.format(TEXT_KEY_FORMAT, entryIndex), entryTextTemplates);
			// The evaluated results replace title and text in place, so the raw template is no
			// longer held in the entry.
			entryData.title = evaluateTemplate(entryData.title, getTitleListener(entryData), entryTitleTemplates).toString();
			entryData.text = evaluateTemplate(entryData.text, getTextListener(entryData), entryTextTemplates).toString();
		}

		// Gets the full list, including the skipped entries.
		prepareContent(entries, false);
	}

	/**
	 * Captures the target entry, so each change updates only that entry's title and then
	 * re-prepares every entry.
	 */
	private TemplateEngine.ITemplateListener getTitleListener(final TextEntryData target) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {
			@Override
			protected void onContentChange(CharSequence newData) {
				target.title = newData.toString();
				TickerWidgetModel.this.prepareContent(TickerWidgetModel.this.getTickerEntries(), false);
				TickerWidgetModel.this.dispatchUpdate(258);
			}
		};
	}

	private TemplateEngine.ITemplateListener getTextListener(final TextEntryData target) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {
			@Override
			protected void onContentChange(CharSequence newData) {
				target.text = newData.toString();
				TickerWidgetModel.this.prepareContent(TickerWidgetModel.this.getTickerEntries(), false);
				TickerWidgetModel.this.dispatchUpdate(258);
			}
		};
	}
}
