/*
 * Fills an import folder with a zipped screen export, a fonts archive, a plain image, a video and
 * a text file. It then checks that the offline support builds one cached screen from them: the
 * items, their order and durations, the cached content and media, and the extracted fonts. A
 * second test checks that an empty folder gives no screen and a toast. The folder reaches the code
 * only through the import-directory preference, so that is set before loading.
 */
package com.evbetia.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.platform.IOfflineSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Job 4: embed mode builds the offline screen from the files of the import folder. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSupportTest {

    /**
     * Each test gets its own import folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A screen export's items come in screen then playlist order, then the plain image and video; a text file
     * is skipped, fonts.zip adds no item; the stored playlist has a key and the items keep their durations.
     */
    @Test
    public void importFolderBecomesTheOfflineScreenInExportOrder() throws Exception {
        IAppContext ctx = AppContext.getInstance();
        File dir = tmp.newFolder("import");
        ctx.getEnvConf().getPreferences().putString(IOfflineSupport.OfflineSettings.PREF_IMPORT_DIRECTORY, dir.getPath());
        // A creative with key OC1.cnt and duration 4, whose content is expected in the cache under
        // content.OC1.cnt.
        String creative = "<creative><key>OC1.cnt</key><name>n</name><duration>4</duration><data>"
                + "<modifiedDate>2024-01-31T12:00:00Z</modifiedDate><content>{\"objectType\":\"::CreativeRootPlayerVO\"}</content></data></creative>";
        // The screen JSON orders PA (orderKey 1) before PB (orderKey 2), so PA's OC1.cnt comes
        // first and PB's exported.png second, although the playlists file lists PB first.
        zip(new File(dir, "01-screen.nvscr"), "creatives/OC1/creative.xml", creative, "media/exported.png", "png",
                "screens/s.json", "{\"screens\":[{\"playlists\":[{\"orderKey\":2,\"playlistKey\":\"PB\"},{\"orderKey\":1,\"playlistKey\":\"PA\"}]}]}",
                "playlists/p.json", "{\"playlists\":[{\"playlist\":{\"key\":\"PB\"},\"items\":[{\"creativeKey\":\"exported.png\",\"fileKey\":\"exported.png\",\"orderKey\":1,\"duration\":5}]},"
                        + "{\"playlist\":{\"key\":\"PA\"},\"items\":[{\"creativeKey\":\"OC1.cnt\",\"fileKey\":\"OC1.cnt\",\"orderKey\":1,\"duration\":4}]}]}");
        // Only the .ttf is expected in sysfonts; the readme stays out, and the archive adds no
        // playlist item.
        zip(new File(dir, "fonts.zip"), "fonts/Demo.ttf", "font", "fonts/readme.txt", "x");
        // A plain image has no duration of its own; its item shows up with 10 seconds.
        Files.write(new File(dir, "02-photo.png").toPath(), new byte[] {1});
        File clip = new File(dir, "03-clip.mp4");
        Files.write(clip.toPath(), new byte[] {1});
        // Robolectric's retriever reports 2500 ms for this path; the item ends up with 3 seconds.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // Not media, so it yields no item: four items in all, not five.
        Files.write(new File(dir, "04-notes.txt").toPath(), new byte[] {1});

        IOfflineSupport support = ctx.getOfflineSupport();
        // The returned key names the cached screen read below.
        assertEquals("offline-player-key", support.loadOfflinePlaylist(ctx));

        IContentCacheManager cache = ctx.getCacheManager();
        // The screen is stored as JSON under "screen." plus the returned key; its first playlist
        // holds all imported items.
        JsonObject playlist = new JsonParser().parse(cache.getCachedString("screen.offline-player-key"))
                .getAsJsonObject().getAsJsonArray("playlists").get(0).getAsJsonObject();
        assertEquals("offline-playlist-key", playlist.get("playlistKey").getAsString());
        JsonArray items = playlist.getAsJsonArray("playlistItems");
        assertEquals(4, items.size());
        assertEquals("OC1.cnt", key(items, 0));
        assertEquals(4, items.get(0).getAsJsonObject().get("duration").getAsInt());
        assertEquals("exported.png", key(items, 1));
        // The plain files get generated keys, so only their extensions are checked.
        assertTrue(key(items, 2).endsWith(".png"));
        assertEquals(10, items.get(2).getAsJsonObject().get("duration").getAsInt());
        assertTrue(key(items, 3).endsWith(".mp4"));
        assertEquals(3, items.get(3).getAsJsonObject().get("duration").getAsInt());
        assertTrue(cache.getCachedString("content.OC1.cnt").contains("\"key\":\"OC1.cnt\""));
        assertNotNull(cache.getCachedFileIfExists("media.exported.png"));
        // The video is copied into the media cache under its generated key.
        assertNotNull(cache.getCachedFileIfExists("media." + key(items, 3)));
        assertTrue(new File(cache.getContentCacheDir(), "sysfonts/Demo.ttf").isFile());
        assertTrue(!new File(cache.getContentCacheDir(), "sysfonts/readme.txt").exists());
    }

    /** With nothing to import and nothing stored, there is no screen and the player says so. */
    @Test
    public void emptyFolderGivesNoScreenAndAMessage() throws Exception {
        IAppContext ctx = AppContext.getInstance();
        ctx.getEnvConf().getPreferences().putString(IOfflineSupport.OfflineSettings.PREF_IMPORT_DIRECTORY, tmp.newFolder("empty").getPath());
        // A fresh OfflineSupport, with the folder empty and nothing stored, returns null.
        assertNull(new OfflineSupport().loadOfflinePlaylist(ctx));
        // The toast is posted to the main looper; idling it lets the message show before it is
        // read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString().startsWith("Embed: no files imported from"));
    }

    private static String key(JsonArray items, int i) {
        return items.get(i).getAsJsonObject().get("creativeKey").getAsString();
    }

    /**
     * Arguments alternate entry name and content, so their count must be even; each content is
     * written as UTF-8.
     */
    private static void zip(File file, String... namesAndContents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
