/*
 * Popup settings for a web view, read through Gson's @Expose fields: start URL, nested menu, title
 * bar, dismiss delays, a dismiss URL pattern, and allow and deny link patterns.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

import java.util.List;

public class WebPopupProperties
{
	@Expose
	public String	url;
	@Expose
	public WebMenuEntry	menu;
	@Expose
	public TitlebarData	titleBar;
	@Expose
	public Long dismissDelay;
	@Expose
	public Long dismissUrlDelay;
	@Expose
	public String	dismissUrlPattern;
	@Expose
	public String	allowLinkPattern;
	@Expose
	public String	denyLinkPattern;
	
	
	public static class WebMenuEntry
	{
		@Expose
		public String	caption;
		@Expose
		public String	url;
		/**
		 * Child entries form a tree of the same type.
		 */
		@SuppressWarnings("unused")
		@Expose
		List<WebMenuEntry>	submenu;
	}
	
	public static class TitlebarData
	{
		@Expose
		public String caption;
		@Expose
		public Integer color;
		@Expose
		public boolean closeButton;
	}
}
