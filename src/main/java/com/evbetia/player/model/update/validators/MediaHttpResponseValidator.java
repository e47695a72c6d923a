/*
 * Checks media downloads by size and type. Before connecting it compares free cache space with a
 * size stored by an earlier attempt. After connecting it requires a Content-Length, matches it to
 * the expected size if one was given, stores it for next time and checks free space again. For
 * known image or video extensions it also requires an image/ or video/ content type.
 */
package com.evbetia.player.model.update.validators;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.MediaType;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.io.FilenameUtils;

public class MediaHttpResponseValidator extends HttpResponseValidatorBase {
    IAppContext appContext = AppContext.getInstance();
    IContentCacheManager cacheManager = appContext.getCacheManager();
    Long dataSize;

    public MediaHttpResponseValidator(Long dataSize) {
        // A null, zero or negative expected size means unknown, and then no size comparison is
        // made.
        if (dataSize != null && dataSize > 0L)
            this.dataSize = dataSize;
        else
            this.dataSize = null;
    }

    @Override
    public void validateBeforeConnect(String cacheFileName, String sizeFileName) throws IOException {
        // The cache entry under sizeFileName holds the size as text from an earlier attempt,
        // so free space can be checked before connecting.
        if (cacheManager.isCached(sizeFileName)) {
            try {
                long size = Long.parseLong(cacheManager.getCachedString(sizeFileName));
                if (cacheManager.getContentCacheDir().getFreeSpace() < size)
                    throw new IOException("not enough free space to download file " + cacheFileName + "; file size is fetched from size cache: " + size);
            } catch (NumberFormatException e) {
                // strange cache object - does not contain size
                cacheManager.remove(sizeFileName);
            }
        }
    }

    @Override
    public void validateAfterConnect(HttpURLConnection conn, String cacheFileName, String sizeFileName) throws IOException {
        // getContentLength gives -1 when the header is missing or cannot be read as an int.
        long size = conn.getContentLength();
        if (size == -1)
            throw new IOException("'content-length' header is not present for remote file " + cacheFileName);

        if(dataSize != null && size != dataSize)
            throw new IOException("content size is not equal to expected data size, fetched from playlist item info/media widget info: " + size + " != " + dataSize);

        // The size is stored before the free-space test, so a retry can fail in
        // validateBeforeConnect without connecting.
        cacheManager.store(sizeFileName, Long.toString(size));

        if (size > cacheManager.getContentCacheDir().getFreeSpace())
            throw new IOException("not enough free space to download file " + cacheFileName);

        String extension = FilenameUtils.getExtension(cacheFileName);
        String prefix = null;
        if(MediaType.isImageFileExtension(extension)) {
            prefix = "image/";
        }
        // The video test runs after the image test, so an extension that both methods accept ends
        // with the video/ prefix.
        if(MediaType.isVideoFileExtension(extension)) {
            prefix = "video/";
        }
        if(prefix != null) {
            validateContentType(conn, prefix);
        } else {
            AppContext.logger().debug(this, "cannot check content-type of " + cacheFileName + ": the extension is unknown");
        }
    }
}
