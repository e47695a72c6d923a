/*
 * Classifies media as image, video, text, binary or unknown from file names, extensions or MIME
 * strings, using two fixed lowercase extension sets; none of the lookups here ever returns binary.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.util.FileUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public enum MediaType {
	image, video, text, binary, unknown; 
	
	public static final Set<String> imageExt = new HashSet<String>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tiff"));
	public static final Set<String> videoExt = new HashSet<String>(Arrays.asList("mp4", "3gp", "webm", "flv"));
	
	public static MediaType safe(MediaType type) {
		return type == null ? unknown : type;  
	}

	public static MediaType getByExtension(String fileName) {
		MediaType type = MediaType.unknown;
		
		if (fileName == null) {
			return type;
		}
		
		// Unlike the is...FileName helpers, the extension is not lowercased here, so the match
		// depends on what FileUtil returns.
		String ext = FileUtil.getExtension(fileName);
		
		if (imageExt.contains(ext)) {
			type = image;
		} else if (videoExt.contains(ext)) {
			type = video;
		}
		
		return type;
	}

	public static boolean isImageFileName (String fileName) {
		// Lowercases first, so "Photo.JPG" counts as an image; a name without an extension yields
		// an empty string, and a null name yields null, and the set contains neither.
		return imageExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
	}
	
	public static boolean isVideoFileName (String fileName) {
		return videoExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName)));
	}
	
	public static boolean isImageFileExtension (String extension) {
		return imageExt.contains(StringUtils.lowerCase(extension));
	}
	
	public static boolean isVideoFileExtension (String extension) {
		return videoExt.contains(StringUtils.lowerCase(extension));
	}
	
	public static MediaType getMimeMediaType(String mime) {
		if (!StringUtils.isBlank(mime)) {
			// Substring checks run in the order image, video, text, so "image/png" gives image,
			// "text/html" gives text and "application/json" falls through to unknown, as do null
			// and blank input.
			if (mime.contains("image")) {
				return image;
			} else if (mime.contains("video")) {
				return video;
			} else if (mime.contains("text")) {
				return text;
			} 
		}

		return unknown;
	}
	
	public boolean isImage() {
		return image.equals(this);
	}
	
	public boolean isVideo() {
		return video.equals(this);
	}

	public boolean isImageOrVideo() {
		return isImage() || isVideo();
	}
}
