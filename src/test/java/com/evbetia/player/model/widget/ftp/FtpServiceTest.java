/*
 * Checks FtpService.loadData with an entry whose file is already in the content cache under the
 * matching timestamp. The update handler must be left with no failed download to retry. The
 * address has no server listening, so any download attempt would fail.
 */
package com.evbetia.player.model.widget.ftp;

import static org.junit.Assert.assertFalse;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {

    /** A file already cached as listed is not downloaded again, and counts as loaded, not as a failed download to retry. */
    @Test
    public void aCachedFileIsNotAFailedDownload() throws Exception {
        // Robolectric's application sets up the app context that the cache manager comes from.
        AndroidAppContext.initFromApp(RuntimeEnvironment.getApplication());
        IContentCacheManager cache = AppContext.getInstance().getCacheManager();
        // no server listens there: a download would fail
        FtpConnectionInfo connection = new FtpConnectionInfo("127.0.0.1:1", "u", "p", "/");
        FtpEntry entry = new FtpEntry("u@ftp://127.0.0.1:1//a.png", "a", "a_3_1000.png", "a.png", 1000L, 3L);
        FtpService service = new FtpService(AppContext.getInstance());
        FtpMedia media = new FtpMedia.FtpImage("a.png", "ftp/", connection, entry, service);
        // The cache path and the timestamp 1000 match the entry's file name and its 1000L value.
        File cached = cache.getCachedFile("ftp/a_3_1000.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        cache.setModifiedTimestamp("ftp/a_3_1000.png", 1000L);

        FtpBinaryUpdateHandler handler = new FtpBinaryUpdateHandler(media, "ftp/", false);
        service.loadData(entry, connection, handler, "ftp/a_3_1000.png");
        // False: the cached file counted as loaded, so nothing waits for a retry.
        assertFalse(handler.retryFailedDownloads());
    }
}
