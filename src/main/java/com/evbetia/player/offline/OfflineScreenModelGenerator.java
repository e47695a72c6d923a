/*
 * Builds an offline playlist from the files in an import directory and stores it as JSON in the
 * content cache. loadOfflineScreen decides whether an import is needed, and generatePlaylist then
 * dispatches each import file. Composite archives are unpacked entry by entry into the cache and
 * may yield playlist items. A fonts.zip only fills the font folder, and any other file is copied
 * as a single media item. The files these methods write themselves get a modified and an access
 * timestamp from the cache manager, and the one-playlist channel is serialized under the screen
 * key.
 */
package com.evbetia.player.offline;

import android.graphics.Color;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class OfflineScreenModelGenerator {
	private static final ObjectLogger LOGGER = new ObjectLogger(AppContext.logger(),
			OfflineScreenModelGenerator.class);
	/**
	 * One builder, created once, parses every creative.xml that importCreative reads.
	 */
	private static final DocumentBuilder DOCUMENT_BUILDER = DOMUtil.createDocumentBuilder();
	private static final Gson GSON = Strings.GSON;

	/**
	 * Set form of the font extensions, so copyFontsZipToCache can test each zip entry's extension
	 * with one lookup.
	 */
	static final Set<String> fontExtensionsSet = new HashSet<>(Arrays.asList(FontManager.fontExtensions));

	// Returns the offline player key when content was imported or already cached, otherwise null
	public static String loadOfflineScreen(String rootDirectory, IAppContext context) throws IOException {
		// Stays null unless an import ran or earlier content is found below; the cache entry is
		// named "screen." plus the key that is returned.
		String offlineScreenKey = null;
		File importDir = new File(rootDirectory);
		// A missing or non-directory path skips importing but still falls through to the cache
		// check.
		if (importDir.isDirectory()) {
			List<File> importFiles = OfflineImportFiles.getImportFiles(importDir);
			String importInfo = importFiles.size() + " files from " + importDir;
			LOGGER.info("importing " + importInfo);

			if (!importFiles.isEmpty()) {
				// saveUpdateInfo is reached only after generateOfflinePlaylist returns, so an
				// import that throws leaves it uncalled.
				OfflineModifyInfo modifyInfo = new OfflineModifyInfo(context, importFiles, "screen.offline-player-key");
				if (modifyInfo.isUpdateNeeded()) {
					generateOfflinePlaylist("screen.offline-player-key", importFiles, context);
					modifyInfo.saveUpdateInfo();
					context.displaySystemMessage(null, "Imported embedded content: " + importInfo, Color.GREEN);
					offlineScreenKey = "offline-player-key";
				} else
					LOGGER.info("import content is up to date, skipping import");
			}
		} else {
			LOGGER.info("import directory '" + importDir + "' does not exist");
		}

		// Reached when the directory was missing or empty or the content was up to date; content
		// stored by an earlier import is then reused if present.
		if (offlineScreenKey == null) {
			if (context.getCacheManager().getCachedFileIfExists("screen.offline-player-key") != null) {
				offlineScreenKey = "offline-player-key";
				LOGGER.info("no files imported, using existing offline content");
			} else {
				String message = "Embed: no files imported from '" + importDir.getAbsolutePath()
						+ "' and no existing offline content found";
				LOGGER.error(message);
				context.displaySystemMessage(null, message, Color.RED);
			}
		}
		return offlineScreenKey;
	}

	private static void generateOfflinePlaylist(String offlineScreenKey, List<File> importFiles, IAppContext context)
			throws IOException {

		// Runs before anything from this import is written to the cache, with the current time
		// passed in.
		context.getCacheManager().cleanCacheDir(TimeProvider.currentTimeMillis());

		PlaylistChannelVO playlistChannelVO = generatePlaylist(importFiles, context);
		context.getCacheManager().store(offlineScreenKey, GSON.toJson(playlistChannelVO));
	}

	private static PlaylistChannelVO generatePlaylist(List<File> importFiles, IAppContext context) throws IOException {
		PlaylistChannelVO playlistChannel = new PlaylistChannelVO();
		PlaylistChannelItemsVO playlistItemsWrapper = new PlaylistChannelItemsVO();
		playlistChannel.playlists.add(playlistItemsWrapper);

		// The single playlist the channel holds; every item is tagged with this key again below.
		playlistItemsWrapper.playlistKey = "offline-playlist-key";
		playlistItemsWrapper.playlistItems = new ArrayList<PlaylistItemDTO>();

		// Dispatch goes by extension first, then by exact name: a fonts.zip adds no items, a
		// composite archive may add several, and any other file adds at most one.
		for (File file : importFiles) {
			String extension = FilenameUtils.getExtension(file.toString());
			if (OfflineImportFiles.compositeExtensions.contains(extension))
				addCompositeFileToItems(file, extension, playlistItemsWrapper.playlistItems, context);
			else if (file.getName().equals("fonts.zip"))
				copyFontsZipToCache(file, context);
			else
				addMediaFileToItems(file, extension, playlistItemsWrapper.playlistItems, context);
		}

		// Order keys follow list position across all import files and overwrite any order read
		// from exported playlists; for example, three items get 0, 1 and 2.
		long order = 0;
		for (PlaylistItemDTO item : playlistItemsWrapper.playlistItems) {
			item.setOrderKey(order++);
			item.setPlaylistKey("offline-playlist-key");
			// Runs after the keys are set, so its creativeKey and fileKey swap sees the final
			// values.
			item.adjustForPlayerItem();
		}
		context.displaySystemMessage(null, "Finished importing " + importFiles.size() + " files", Color.GREEN);
		return playlistChannel;
	}

	private static void addMediaFileToItems(File file, String extension, List<PlaylistItemDTO> playlistItems,
	        IAppContext context) throws IOException {
		// Rounded-up seconds; a file whose duration comes out at 0 or less, for example 0 ms, gets
		// no item and is not copied.
		Long duration = getDuration(file, context);
		if (duration <= 0)
			return;

		IContentCacheManager cacheManager = context.getCacheManager();
		// A random UUID plus the original extension becomes both creative and file key, so import
		// files with equal names do not collide in the cache.
		PlaylistItemDTO playlistItem = generateItem(UUID.randomUUID().toString() + "." + extension, file.getName(),
				duration);
		playlistItems.add(playlistItem);

		// For example "media." plus "<uuid>.mp4"; this is the same name under which the player
		// finds the file by its creative key.
		String mediaCacheFileName = "media." + playlistItem.getCreativeKey();
		// The true flag keeps the source file's modification date on the copy.
		FileUtils.copyFile(file, new File(cacheManager.getContentCacheDir().getAbsolutePath() + File.separator
		        + mediaCacheFileName), true);
		cacheManager.setModifiedTimestamp(mediaCacheFileName, TimeProvider.currentTimeMillis());
		cacheManager.setAccessTimestamp(mediaCacheFileName);
	}

	private static final String FONT_CACHE_DIR = "sysfonts/";

	private static void copyFontsZipToCache(File file, IAppContext context) throws IOException {
		IContentCacheManager cacheManager = context.getCacheManager();

		// The font folder must exist before entries are written into it.
		new File(cacheManager.getContentCacheDir(), FONT_CACHE_DIR).mkdirs();
		// scan in zip file
		ZipInputStream zipStream = new ZipInputStream(new FileInputStream(file));
		try {
			ZipEntry zipEntry;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				// Folders inside the zip are dropped, so every font lands directly in the flat
				// font folder under its bare name.
				String fileName = getSimpleFileName(zipEntry.getName());
				String extension = FileUtil.getExtension(fileName);
				if (!fontExtensionsSet.contains(extension))
					continue;
				String cacheName = FONT_CACHE_DIR + fileName;
				File cacheFile = new File(cacheManager.getContentCacheDir(), cacheName);
				OutputStream output = new FileOutputStream(cacheFile);
				try {
					// Copies only the current entry, because the zip stream reports end of data at
					// the entry's end.
					IOUtils.copy(zipStream, output);
				} finally {
					output.close();
				}
				cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
				cacheManager.setAccessTimestamp(cacheName);
			}
		} finally {
			zipStream.close();
		}
	}

	private static void addCompositeFileToItems(File file, String extension, List<PlaylistItemDTO> playlistItems,
	        IAppContext context) throws IOException {
		IContentCacheManager cacheManager = context.getCacheManager();
		// For screen archives (nvscr), creatives are cached but reach the playlist only through
		// the screen and playlist JSON; other composites add each creative directly.
		boolean isScreenContent = extension.equals("nvscr");
		// scan in zip file
		ZipInputStream zipStream = new ZipInputStream(new FileInputStream(file));
		// keeps the zip stream open when readers close the entry stream
		InputStream exportZipWrapper = new FilterInputStream(zipStream) {
			@Override
			public void close() {
			}
		};
		try {
			// Both collectors gather across all entries; fonts are finished and items read only
			// after the last entry, since screen and playlist JSON may come in either order.
			FontExportContent fontContent = new FontExportContent(context);
			ScreenExportContent screenContent = new ScreenExportContent(context);
			ZipEntry zipEntry;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				if (zipEntry.isDirectory())
					continue;
				String zipFileName = zipEntry.getName();
				String fileName = getSimpleFileName(zipFileName);
				if (zipFileName.startsWith("creatives/") && fileName.equals("creative.xml")) {
					try {
						// On a parse error the creative is skipped and the loop goes on with the
						// next entry.
						PlaylistItemDTO playlistItem = importCreative(exportZipWrapper, cacheManager);
						if (!isScreenContent && playlistItem != null)
							playlistItems.add(playlistItem);
					} catch (SAXException e) {
						LOGGER.error("failed to parse creative.xml", e);
					}
				} else if (zipFileName.startsWith("media/")
				        || zipFileName.startsWith("creatives/")
				        && (MediaType.isVideoFileName(fileName) || MediaType.isImageFileName(fileName))
				        && !fileName.contains(".ico.") && !fileName.contains(".prv.")) {
					// Reached for every file under media/, but for files under creatives/ only for
					// video or image names without ".ico." or ".prv.", because && binds tighter
					// than ||; both kinds are cached as "media." plus the bare file name.
					importMedia(fileName, "media.", zipEntry, exportZipWrapper, cacheManager);
				} else if (zipFileName.startsWith("fonts/") && !fileName.endsWith(".json")) {
					// Drops the six-character "fonts/" prefix but keeps subfolders; for example,
					// "fonts/a/b.ttf" becomes "a/b.ttf".
					String fontPath = zipFileName.substring(6);
					// Canonical paths are compared, so a path like "../x" that resolves outside
					// the font directory is rejected.
					if (!isInsideDirectory(new File(cacheManager.getContentCacheDir(), FONT_CACHE_DIR), fontPath)) {
						LOGGER.error("skipping font entry outside of font directory: " + zipFileName);
						continue;
					}
					fontContent.addFontFile(FONT_CACHE_DIR, fontPath, exportZipWrapper);
				} else if (zipFileName.startsWith("cfonts/") && !fileName.endsWith(".json")) {
					// Custom fonts go to a separate "cfont/" folder under their bare file name,
					// without subfolders.
					fontContent.addFontFile("cfont/", fileName, exportZipWrapper);
				} else if (zipFileName.startsWith("screens/") && fileName.endsWith(".json")) {
					screenContent.addScreenJson(exportZipWrapper);
				} else if (zipFileName.startsWith("playlists/") && fileName.endsWith(".json")) {
					screenContent.addPlaylistJson(exportZipWrapper);
				}
			}
			fontContent.finishCollected();
			playlistItems.addAll(screenContent.getPlaylistItems());
		} finally {
			// Closing the raw zip stream is what releases the archive, since the wrapper ignores
			// close.
			zipStream.close();
		}
	}

	private static File importMedia(String fileName, String mediaPrefix, ZipEntry zipEntry, InputStream exportZipWrapper,
	        IContentCacheManager cacheManager) throws IOException {
		// For example, "media." and "clip.mp4" give "media.clip.mp4".
		String mediaCacheFileName = mediaPrefix + fileName;
		File mediaFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), mediaCacheFileName);
		FileUtils.copyInputStreamToFile(exportZipWrapper, mediaFile);
		// The cache file keeps the entry's time from the archive, while the cache manager records
		// the import time.
		mediaFile.setLastModified(zipEntry.getTime());
		cacheManager.setModifiedTimestamp(mediaCacheFileName, TimeProvider.currentTimeMillis());
		cacheManager.setAccessTimestamp(mediaCacheFileName);
		return mediaFile;
	}

	private static PlaylistItemDTO importCreative(InputStream contentIn, IContentCacheManager cacheManager)
	        throws SAXException, IOException {
		// Parsing reads through the wrapper, so the archive stays readable for the next entry.
		Document document = DOCUMENT_BUILDER.parse(contentIn);
		CreativeExportContent exportedCreative = new CreativeExportContent(document);

		// A creative without content writes no cache file and returns null, which the caller
		// skips.
		if (exportedCreative.hasContent()) {
			String cacheFileName = "content." + exportedCreative.key;
			File cacheFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), cacheFileName);
			FileUtils.write(cacheFile, exportedCreative.generateContentFile());
			cacheFile.setLastModified(exportedCreative.data.modifiedDate.getTime());
			cacheManager.setModifiedTimestamp(cacheFileName, TimeProvider.currentTimeMillis());
			cacheManager.setAccessTimestamp(cacheFileName);
			return generateItem(exportedCreative.key, exportedCreative.name, exportedCreative.getDuration());
		}
		return null;
	}

	private static PlaylistItemDTO generateItem(String key, String name, long duration) {
		// key for content
		PlaylistItemDTO item = new PlaylistItemDTO();
		item.setCollectStatistics(false);
		// Creative and file key are equal, so adjustForPlayerItem later leaves these keys
		// unswapped.
		item.setCreativeKey(key);
		item.setFileKey(key);
		item.setDuration(duration);
		item.setCreativeLabel(name);
		item.setExpireDate("9999-12-30 00:00:00");
		item.setStartDate("0000-00-00 00:00:00");
		item.setStartReccurenceTime(null);
		item.setExpireReccurenceTime(null);
		item.setSelectedReccurenceDays(null);
		return item;
	}

	// The processor gives ms, the item wants whole seconds; a started second counts.
	private static Long getDuration(File file, IAppContext context) {
		// For example, 1500 ms gives (1500 + 999) / 1000 = 2 seconds, while exactly 1000 ms gives
		// 1.
		return (context.getMediaPreprocessor().getMediaDuration(file, context) + 999) / 1000;
	}

	private static boolean isInsideDirectory(File baseDir, String relativePath) throws IOException {
		// The trailing separator stops a sibling folder from passing: "../sysfonts2/x" resolves to
		// ".../sysfonts2/x", which does not start with ".../sysfonts/".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return new File(baseDir, relativePath).getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The greedy match removes everything through the last separator; for example,
	 * "creatives/x/creative.xml" gives "creative.xml".
	 */
	private static String getSimpleFileName(String fileName) {
		// strips the directory part, for both '/' and '\' separators
		return fileName.replaceAll(".*[\\\\/]", "");
	}
}
