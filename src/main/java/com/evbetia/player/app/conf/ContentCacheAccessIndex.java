/*
 * Links each cached file to the access file that records its use, and copies that file's
 * modification time into the entry's accessed timestamp. An access file is found by exact cache
 * path, then by the extension-less path for meta-files, then by a prefix lookup in a trie built
 * over the same map. The files can then be ordered with the least recently accessed first. Mapping
 * stops early when the cache manager reports an abort.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.PrefixTrie;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Content cache access index info with list of files, optionally sorted by file access time, and hash-map 
 * of access file name to access file pairs
 */
public class ContentCacheAccessIndex extends Loggable {

	/**
	 * Sorts in ascending access time. It compares with < and == instead of subtracting, so large
	 * long differences cannot overflow the int result.
	 */
	private static final Comparator<FileInfo> accessComapator = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo cacheFile1, FileInfo cacheFile2) {
			long lastAccess1=cacheFile1.getAccessedTimestamp();
			long lastAccess2=cacheFile2.getAccessedTimestamp();

			return (lastAccess1 < lastAccess2) ? -1 : (lastAccess1 == lastAccess2) ? 0 : 1;
		}
	};

	final List<FileInfo> files;
	final Map<String, File> accessFilesMap;
	final IContentCacheManager cache;
	final PrefixTrie<File> accessFilesIndex;
	
	/**
	 * Updates the given FileInfo entries and sorts the caller's list in place. On abort it returns
	 * before sorting, leaving the files partly mapped and in their original order.
	 */
	public ContentCacheAccessIndex(IContentCacheManager cache, List<FileInfo> files, Map<String, File> accessFilesMap, boolean sort) {
		this.files = files;
		this.accessFilesMap = accessFilesMap;
		this.cache=cache;
		// The trie is built from the map's contents at this point.
		this.accessFilesIndex=new PrefixTrie<>(accessFilesMap);
		for (FileInfo fi : files) {
			mapAccessFile(accessFilesMap, accessFilesIndex, fi);
			if (cache.isAborted()) {
				return;
			}
		}
		if (sort) {
			Collections.sort(files, accessComapator);
		}
	}

	public Map<String, File> getAccessFiles() {
		return accessFilesMap;
	}

	public Iterable<FileInfo> getFiles() {
		return files;
	}

	public boolean isAborted() {
		return cache.isAborted();
	}
	
	private void mapAccessFile(Map<String, File> accessFilesMap, PrefixTrie<File> accessFilesIndex, FileInfo file) {
		if (isAborted()) {
			return;
		}
		File accessFile = accessFilesMap.get(file.cachePath);
		if (accessFile == null && cache.isMetaFile(file.cachePath)) {
			// there is no access file for meta-file
			accessFile = accessFilesMap.get(file.noExtCachePath);
		}
		if (accessFile == null) {
			// This is the last fallback, a prefix match of the cache path against the trie.
			accessFile = accessFilesIndex.maxPrefix(file.cachePath);
		}
		if (accessFile != null) {
			// Files with no access file keep their existing timestamp and are only logged.
			file.setAccessedTimestamp(accessFile.lastModified());
			file.setAccessFile(accessFile);
		} else {
			logWarning("no access file for " + file);
		}
	}
}
