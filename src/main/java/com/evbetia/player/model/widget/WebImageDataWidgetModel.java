/*
 * Shows an image given inline as a base64 data: URL. init checks the URL and its image type, then
 * installs a NotifyUpdateHandler whose update writes the decoded bytes into the content cache,
 * marks loading complete and turns update support off. getMedia returns that cached file once the
 * update has run.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

public class WebImageDataWidgetModel extends WidgetModel<WebImageDataWidgetModel> implements IMediaFile {
	@Expose
	public String imageUrl;
	String cacheName;
	String dataPrefix;
	private File media;
	
	/**
	 * For "data:image/png;base64,iVBO..." group 1 is "data:image/png;base64," and group 2, the
	 * extension, is "png".
	 */
	static final Pattern dataPattern = Pattern.compile("(data:image/([^;]+);base64,).*");
	
	@Override
	public void init(int order) {
		super.init(order);
		if (getUpdateHandler() == null) {
			Validate.notBlank(imageUrl, "empty image data url");
			Validate.isTrue(imageUrl.startsWith("data:"), "invalid data url");
			// Only the shortened form from Strings.ellipsis is matched, so the prefix must appear
			// in it; the trailing .* accepts what follows.
			Matcher m = dataPattern.matcher(Strings.ellipsis(imageUrl, 40));
			Validate.isTrue(m.matches(), "invalid image data url");
			dataPrefix = m.group(1);
			String ext = m.group(2);
			Validate.isTrue(MediaType.imageExt.contains(ext), "unrecognized extension " + ext);
			// The name hashes the whole data URL, so the same inline image reuses one cached file.
			cacheName = "webImage" + File.separator + "data-" 
					+ HttpBinaryUpdateHandler.createCacheName(imageUrl) + "." + ext; 
			setUpdateHandler(new NotifyUpdateHandler<WebImageDataWidgetModel>(this, cacheName, true, false){
				@Override
				protected void performUpdate() {
					try {
						WebImageDataWidgetModel.this.prepareImageData();
						setLoadComplete(true);
						dispatchUpdate(257);
					} catch (Exception e) {
						dispatchFailure("error loading inline image data", e);
					} finally {
						// Runs in finally, so the update happens once whether decoding succeeded
						// or failed.
						enableUpdateSupport(false);
					}
				}
			});
		}
	}

	/**
	 * An existing cached file is reused as is. Otherwise the bytes go to a ".tmp" file that is
	 * renamed into place, so the final name never points at a partial write.
	 */
	private void prepareImageData() throws IOException {
		IContentCacheManager ccm = appContext.getCacheManager();
		File cachedFile = ccm.getCachedFile(cacheName);
		if (!cachedFile.exists()) {
			// write inline file to temp file and rename
			File tempFile = ccm.getCachedFile(cacheName + ".tmp");
			try {
				// Decodes only what follows the matched prefix.
				byte[] bytes = Strings.base64Decode(imageUrl.substring(dataPrefix.length()));
				FileUtils.writeByteArrayToFile(tempFile, bytes);
				if (!tempFile.renameTo(cachedFile)) {
					throw new IOException("can't rename file");
				}
			} catch (Exception e) {
				// remove the partial temp file
				tempFile.delete();
				throw new IOException("error saving inline image data", e);
			}
			// don't store inline anymore
			imageUrl = null;
		}
		media = cachedFile;
	}
	
	@Override
	public File getMedia() {
		return media;
	}

}
