package com.evbetia.player.offline;

import com.evbetia.player.model.base.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Picks the files of the import directory that the offline import can use: export archives,
 * fonts.zip and image or video files.
 */
class OfflineImportFiles {
	/**
	 * Extensions of export archives read as zip files: "nvscr" is a screen export, "nvcr" a
	 * creative export. The match is case sensitive, as in the import itself.
	 */
	static final Set<String> compositeExtensions = new HashSet<String>(Arrays.asList("nvscr", "nvcr"));

	/**
	 * Files directly in dir (no subfolders, no hidden files), sorted by name; the order is the
	 * playlist order.
	 */
	static List<File> getImportFiles(File dir) {
		List<File> importFiles = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null)
			return importFiles;
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (!file.isFile() || name.startsWith("."))
				continue;
			if (compositeExtensions.contains(FilenameUtils.getExtension(name)) || name.equals("fonts.zip")
					|| MediaType.isImageFileName(name) || MediaType.isVideoFileName(name))
				importFiles.add(file);
		}
		return importFiles;
	}
}
