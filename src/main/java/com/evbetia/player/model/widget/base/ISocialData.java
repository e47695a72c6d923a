/*
 * Describes one social media post (id, date, like and comment counts, text, poster identity, image
 * URLs and media type) so posts from different sources can be handled alike. The nested comparator
 * orders posts by their date values for playback lists.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.Comparator;
import java.util.List;

public interface ISocialData
{
	MediaByDateComparator MEDIA_BY_DATE_COMPARATOR = new MediaByDateComparator();

	String getId();

	Long getDate();

	int getLikeCount();

	int getCommentCount();

	String getText();

	String getTextTitle();

	/** user photo */
	CharSequence getUserPicUrl();

	/** contentImageUrl */
	CharSequence getImageUrl();
	
	/** contentStaticImageUrl */
	CharSequence getStaticImageUrl();	

	String getUserId();

	String getUserName();
	
	MediaType getMediaType();
	
	/** multi image contents */
	List<CharSequence> getImageSources();
	
	public void assignSocialData(ISocialData posted);
	
	/** newest first, nulls last */
	public static class MediaByDateComparator implements Comparator<ISocialData>
	{
		@Override
		public int compare(ISocialData o1, ISocialData o2)
		{
			if (o1 == null || o2 == null)
			{
				return o2 != null ? 1 : o1 != null ? -1 : 0;
			}

			// Comparing o2 to o1 reverses the natural order, so a post dated 200 sorts before one
			// dated 100.
			return o2.getDate().compareTo(o1.getDate());
		}
	}
}
