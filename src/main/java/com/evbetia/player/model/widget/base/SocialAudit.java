/*
 * Decides whether a social post may play from audit records keyed by post id. setSocialAuditItems
 * replaces the whole record set, and isAllowedToPlay reads it under the same lock. Blacklist mode
 * lets everything play except posts marked disapproved, whitelist mode only posts marked approved,
 * and any other audit type, including null, lets all posts play. removeUnplayable applies the
 * check to a list and trims the result to a count.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.SocialAuditItemModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SocialAudit
{

	public static final String WHITELIST = "whitelist";
	public static final String BLACKLIST = "blacklist";

	public static final String APPROVED = "approved";
	public static final String DISAPPROVED = "disapproved";

	private static final Object itemSync = new Object();
	
	/**
	 * Replaced, not cleared, on each update; every read and write of it holds itemSync.
	 */
	private static HashMap<String, SocialAuditItemModel> socialAuditItemsMap =
			new HashMap<String, SocialAuditItemModel>();

	public static boolean isAllowedToPlay(ISocialData data, String socialAuditType)
	{
		//default to true
		boolean result = true;
		
		if (BLACKLIST.equalsIgnoreCase(socialAuditType))
		{
			//block listed items
			synchronized (itemSync)
			{
				// A post with no audit record, or a record with any status other than
				// "disapproved" (case ignored), may play.
				result = !socialAuditItemsMap.containsKey(data.getId()) || !DISAPPROVED.equalsIgnoreCase(socialAuditItemsMap.get(data.getId()).auditStatus);
			}
		}
		else if (WHITELIST.equalsIgnoreCase(socialAuditType))
		{
			//block not approved items
			synchronized (itemSync)
			{
				// A post with no audit record is blocked here.
				result = socialAuditItemsMap.containsKey(data.getId()) && APPROVED.equalsIgnoreCase(socialAuditItemsMap.get(data.getId()).auditStatus);
			}
		}
		//other audit types allow everything
		
		return result;
	}

	public static List<ISocialData> removeUnplayable(List<? extends ISocialData> socialData, 
			int maxAllowed, String socialAuditType)
	{
		List<ISocialData> result = new LinkedList<>();
		
		for (ISocialData item : socialData)
		{
			if (isAllowedToPlay(item, socialAuditType))
			{
				result.add(item);
				// The input order is kept and scanning stops as soon as maxAllowed allowed posts
				// are collected.
				if (result.size() >= maxAllowed)
					break;
			}
		}
		
		return result;
	}

	public static void setSocialAuditItems(List<SocialAuditItemModel> auditItems)
	{
		if (auditItems != null)
		{
			synchronized (itemSync)
			{
				// With duplicate item ids the later record overwrites the earlier one.
				socialAuditItemsMap = new HashMap<String, SocialAuditItemModel>();
				for (SocialAuditItemModel auditItem : auditItems)
				{
					socialAuditItemsMap.put(auditItem.itemId, auditItem);
				}
				
			}
		}
		else
		{
			synchronized (itemSync)
			{
				socialAuditItemsMap = new HashMap<String, SocialAuditItemModel>();
			}
		}	
		
	}
}
