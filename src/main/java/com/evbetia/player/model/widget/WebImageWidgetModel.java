/*
 * Shows an image downloaded from a URL that may contain templates. init reads an optional fit-mode
 * override from the URL, resolves both alignments and evaluates the template. setImageExpandedUrl
 * installs a new HttpBinaryUpdateHandler with a 2-hour refresh whenever the expanded URL changes,
 * and the template listener repeats that and reactivates updates. mapModel sends capture and data:
 * URLs to other model classes.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WebImageWidgetModel extends WidgetModel<WebImageWidgetModel> implements IMediaFile, WidgetModel.DynamicModelMapper {
	/**
	 * 2 hours, i.e. 7,200,000 ms.
	 */
	private static final int REFRESH_PERIOD = 120 * 60 * 1000;
	private String cacheName;
	private String imageExpandedUrl;
	
	@Expose
	public String imageUrl;
	
	private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>();
	
	@Expose
	private String fitModeH;
	@Expose
	private String fitModeV;
	protected ScaleAlignment scaleAlignH;
	protected ScaleAlignment scaleAlignV;
	
	public ScaleAlignment getScaleAlignH() {
		return scaleAlignH;
	}
	public ScaleAlignment getScaleAlignV() {
		return scaleAlignV;
	}
	
	static final String PARAM_FORCE_FIT_PREFIX = "#nvForceFitMode=";
	@Override
	public void init(int order) {
		super.init(order);
		if (getUpdateHandler() == null) {
			parseUrlFitMode();
			scaleAlignH = ScaleAlignment.getAlign(fitModeH);
			scaleAlignV = ScaleAlignment.getAlign(fitModeV);
			// Template parts are collected in templates; later changes arrive through
			// templateChangeListener.
			String url = evaluateTemplate(imageUrl, templateChangeListener, templates).toString();
			setImageExpandedUrl(url);
		}
	}
	
	/**
	 * For "...#nvForceFitMode=A,B&x" the horizontal mode is "A" and the vertical "B". Without a
	 * comma both take "A", and blank parts keep the configured values.
	 */
	private void parseUrlFitMode() {
		if (imageUrl == null) return;
		int start = imageUrl.indexOf(PARAM_FORCE_FIT_PREFIX);
		if (start >= 0) {
			start += PARAM_FORCE_FIT_PREFIX.length();
			int end = imageUrl.indexOf("&", start);
			if (end < 0) end = imageUrl.length();
			String align = imageUrl.substring(start, end);
			String[] aligns = align.split(",");
			String nH = aligns[0];
			String nV = aligns.length > 1 ? aligns[1] : nH;
			if (!StringUtils.isBlank(nH)) fitModeH = nH;
			if (!StringUtils.isBlank(nV)) fitModeV = nV;
		}
	}
	
	static final String INPUT_CAPTURE_URL = "http://static.player.example/playerapp/capture/input";
	@Override
	public Class<? extends WidgetModel<?>> mapModel() {
		if (!StringUtils.isEmpty(imageUrl)) {
			if (imageUrl.startsWith(INPUT_CAPTURE_URL)) {
				return VideoCaptureWidgetModel.class;
			} else if (imageUrl.startsWith("data:")) {
				// support inline image data
				return WebImageDataWidgetModel.class;
			}
		}
		return null;
	}

	TemplateEngine.ITemplateListener templateChangeListener = new TemplateChangeListener() {
		@Override
		protected void onContentChange(CharSequence content) {
			setImageExpandedUrl(content.toString());
			activateUpdate();
		}
	};
	
	private void setImageExpandedUrl(String newImageUrl) {
		Validate.notNull(newImageUrl);
		if (newImageUrl.equals(imageExpandedUrl)) return;
		if (!newImageUrl.startsWith("http")) newImageUrl = "http://" + newImageUrl;
		imageExpandedUrl = newImageUrl;
		
		// The old handler is deactivated before being replaced. The ".png" suffix is added
		// whatever the actual image type is.
		deactivateUpdate();
		cacheName = "webImage" + File.separator  + HttpBinaryUpdateHandler.createCacheName(newImageUrl) + ".png";

		HttpBinaryUpdateHandler<WebImageWidgetModel> hbh = 
				new HttpBinaryUpdateHandler<WebImageWidgetModel>(this, newImageUrl, cacheName, true, null);
		setUpdateHandler(hbh);
		setUpdateInterval(REFRESH_PERIOD);
	}
	
	public String getCacheName() {
		return cacheName;
	}

	@Override
	public File getMedia() {
		// Null until a cache name exists and the download has landed in the cache.
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null;
	}
}
