package com.evbetia.player.offline;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the files of the import directory and their order.
 */
class OfflineImportFiles {
	/**
	 * Extensions of export archives read as zip files: "nvscr" is a screen export, "nvcr" a
	 * creative export. The match is case sensitive, as in the import itself.
	 */
	static final Set<String> compositeExtensions = new HashSet<String>(Arrays.asList("nvscr", "nvcr"));

	/**
	 * Files directly in dir (no subfolders, no hidden files), sorted by name; the order is the
	 * playlist order. A file that is neither an export nor playable media is skipped by the import.
	 */
	static List<File> getImportFiles(File dir) {
		List<File> importFiles = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null)
			return importFiles;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile() && !file.getName().startsWith("."))
				importFiles.add(file);
		}
		return importFiles;
	}
}
