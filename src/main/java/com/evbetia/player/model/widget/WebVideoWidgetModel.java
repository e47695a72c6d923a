/*
 * Plays a video downloaded from a URL that may contain templates. init evaluates the template, and
 * setVideoExpandedUrl installs a new HttpBinaryUpdateHandler each time the expanded URL changes,
 * without setting a refresh interval. The template listener repeats that and reactivates updates.
 * Volume, start, end and looping come from the exposed fields.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class WebVideoWidgetModel extends WidgetModel<WebVideoWidgetModel> implements IVideoFile {
	
	@Expose
	private String videoUrl;
	/**
	 * Percent scale; getSoundVolume converts it to a fraction.
	 */
	@Expose
	private Float soundVolume;
	@Expose
	private float start;
	@Expose
	private float end;
	@Expose
	private boolean isLoopEnabled = true;
	private String videoExpandedUrl;
	private final List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();
	private String cacheName;

	@Override
	public void init(int order) {
		super.init(order);
		if (getUpdateHandler() == null) {
			setVideoExpandedUrl(evaluateTemplate(videoUrl, getTemplateChangeListener(), templates));
		}
	}

	@Override
	public float getSoundVolume() {
		// -1 keeps the current volume
		if (soundVolume == null || Float.isNaN(soundVolume)) return -1.0F;
		return soundVolume / 100;
	}
	
	public float getStart() {
		return start;
	}
	
	public float getEnd() {
		return end;
	}

	@Override
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}

	@Override
	public File getMedia() {
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
	}

	private void setVideoExpandedUrl(String newVideoUrl) {
		Validate.notNull(newVideoUrl);
		if (newVideoUrl.equals(videoExpandedUrl)) return;
		if (!newVideoUrl.startsWith("http")) newVideoUrl = "http://" + newVideoUrl;
		videoExpandedUrl = newVideoUrl;

		deactivateUpdate();
		cacheName = "webVideo" + File.separator  + HttpBinaryUpdateHandler.createCacheName(newVideoUrl);

		HttpBinaryUpdateHandler<WebVideoWidgetModel> hbh = 
				new HttpBinaryUpdateHandler<WebVideoWidgetModel>(this, newVideoUrl, cacheName, true, null);
		setUpdateHandler(hbh);
	}
	
	private String getCacheName() {
		return cacheName;
	}
	/**
	 * Builds a new listener on each call; init requests one when it evaluates the template.
	 */
	private TemplateEngine.ITemplateListener getTemplateChangeListener() {
		return new TemplateChangeListener() {
			@Override
			protected void onContentChange(CharSequence content) {
				setVideoExpandedUrl(content.toString());
				activateUpdate();
			}
		};
	}

}
