/*
 * Embeds another creative, chosen by a key that is either a literal or an evaluated template, as a
 * child item of this widget, and reloads it when the key or that creative's content changes. init
 * installs a notifying update handler, resolves the key and calls createContent. createContent
 * checks the key, walks up the chain of embedding widgets to detect recursion, builds an
 * EmbedCompositeItem, registers modifiedListener with the screen's content change dispatcher and
 * swaps the item in under the widget's lock. Both listeners call createContent again once the
 * widget is initialized, and the item's loadComplete calls back onItemLoadComplete to refresh the
 * label.
 */
package com.evbetia.player.model.widget.embed;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ContentChangeDispatcher;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmbedCreativeWidgetModel extends WrapperWidgetModel<EmbedCreativeWidgetModel> {
	
	/**
	 * Configured key: used as is, or evaluated as a template when isExpression is set.
	 */
	@Expose String contentKey;
	@Expose boolean isExpression;
	CompositeItem embeddedItem;
	/**
	 * Written under the widget lock but read without it by getDisplayName, hence volatile.
	 */
	private volatile String displayLabel;
	private String cacheKey;
	/**
	 * Resolved key of the currently embedded creative; compared with new keys to decide whether to
	 * reload.
	 */
	private String creativeKey;
	List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>(1);
	
	WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener keyChangeListener = new WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener() {
		
		@Override protected void onContentChange(CharSequence value) {
			if(isInitialized()) {
				String key = value.toString();
				// A template that re-evaluates to the same key causes no reload.
				if (!StringUtils.equals(key, creativeKey)) {
					dispatchNotificationIfEnabled("embedded key " + creativeKey + " changed to " + key + ", reloading");
					createContent(key, null);
				}
			}
		}
	};
	
	ContentChangeDispatcher.ContentChangeListener modifiedListener = new ContentChangeDispatcher.ContentChangeListener() {
		
		@Override
		public void onChange(String key, Long newDate) {
			if(isInitialized()) {
				CompositeItem currentItem = getEmbeddedItem();
				// Reloads only for the embedded creative's own key, and only when newDate is null
				// or later than the loaded date, e.g. contentModified 1000 with newDate 2000
				// reloads, while newDate 1000 is ignored.
				if (currentItem != null && StringUtils.equals(key, currentItem.getCreativeKey()) && (newDate == null || currentItem.contentModified < newDate)) {
					dispatchNotificationIfEnabled("embedded content " + key + " changed, reloading");
					// Passes the current creativeKey, so the same creative is rebuilt rather than
					// a new one chosen.
					createContent(creativeKey, newDate);						
				}
			}
		}
	};
	
	void onItemLoadComplete(EmbedCompositeItem embeddedItem, CompositeItemContent content) {
		synchronized (this) {
			// Results from an item that a later createContent has already replaced are dropped.
			if (this.embeddedItem != embeddedItem) return;
			this.displayLabel = super.getDisplayName() + " " + embeddedItem.creativeLabel + " " + getKeyLabel(creativeKey);
		}
		// Dispatched after the lock is released.
		dispatchUpdate(258);
	}


	@Override
	public void init(int order) {
		// A widget that is already initialized is not set up a second time.
		if(isInitialized()) return;
		try {
			setUpdateHandler(new NotifyUpdateHandler<EmbedCreativeWidgetModel>(this, cacheKey, true));
			String key = !isExpression ? contentKey :
				evaluateTemplate(contentKey, keyChangeListener, templates).toString();
			// isInitialized() is still false at this point on the first init, so createContent
			// adds the item without preloading or initializing it itself.
			createContent(key, null);
			super.preload(order);
			super.init(order);
		} catch (Exception e) {
			// Appends "/ contentKey" only when the resolved key differs from the configured one.
			String label = "embedded creative error " + 
					(StringUtils.equals(this.creativeKey, this.contentKey) ? "" :
						"/ " + this.contentKey);
			logError(label, e);
			setErrorText(label + " " + e);
		}
	}
	
	@Override
	public synchronized void terminate() {
		// Only the first terminate unregisters the listener.
		if (!isTerminated()) {
			getRoot().getScreen().getContentChangeDispatcher().removeMofifiedListener(modifiedListener);
		}
		super.terminate();
	}
	
	public String getCreativeKey() {
		return creativeKey;
	}


	/**
	 * Throws if the key equals this widget's root creative, then repeats the check in the widget
	 * that embeds this root, if any. Example: A embeds B and B embeds A; validating key A inside B
	 * reaches A's widget, whose root key is A, and throws.
	 */
	void validateRecursion(String key, EmbedCreativeWidgetModel child) {
		if (getRoot().getKey().equals(key))  {
			throw new RuntimeException("infinite recursion through embedded creative " + child.getRoot().name + " in  " + getRoot().name);
		}
		
		if (getRoot().getParentItem() instanceof EmbedCompositeItem) {
			((EmbedCompositeItem)getRoot().getParentItem()).getParentWidget().validateRecursion(key, child);
		}
	}



	private void createContent(String creativeKey, Long newDate) {
		
		// Keys of ten characters or fewer are rejected, e.g. "abc" gives "Invalid creative key
		// 'abc' for ...".
		if (StringUtils.isEmpty(creativeKey) || creativeKey.length() <= 10) {
			String text = StringUtils.isEmpty(creativeKey) ? "No creative selected" : "Invalid creative key '" + creativeKey + "'";
			text += " for " + getDisplayName();
			logError(text);
			setErrorText(text);
			return;
		}
		// Called outside the try, so a recursion error reaches the caller; init catches it, but
		// the listeners do not.
		validateRecursion(creativeKey, this);
		try {
			String cacheKey = CompositeItem.cacheKey(creativeKey);
			EmbedCompositeItem item;
			item = new EmbedCompositeItem(creativeKey, getRoot().getPlaylistKey(), getRoot().getScreen(), this);
			item.creativeLabel = creativeKey;
			long mofified = getRoot().getScreen().getContentChangeDispatcher().getModified(creativeKey, 0L);
			// A dispatcher result of 0 (the default passed in) is stored as 1.
			item.contentModified = mofified != 0 ? mofified : 1;
			synchronized (this) {
				// The listener is moved only when the key changes; a reload of the same key keeps
				// its registration.
				if (!StringUtils.equals(this.creativeKey, creativeKey)) {
					if (getCreativeKey() != null) 
						getRoot().getScreen().getContentChangeDispatcher().removeMofifiedListener(modifiedListener);			
					getRoot().getScreen().getContentChangeDispatcher().addMofifiedListener(modifiedListener, creativeKey, item.contentModified);
				}
				// Any old children are removed before the new item is added.
				if (this.embeddedItem != null) {
					removeChildren();
				}
				this.creativeKey = creativeKey;
				this.cacheKey = cacheKey;
				this.embeddedItem = item;
				children.add(item);
				this.displayLabel = super.getDisplayName() + " " + getKeyLabel(creativeKey);
			}
			// Later reloads from the listeners start the new item here.
			if (isInitialized()) {
				item.preload(getOrder());
				item.init(getOrder());
			}
		} catch (Throwable e1) {
			String text = "error initializing creative " + getDisplayName();
			logError(text, e1);
			setErrorText(text + " " + e1);
		}
	}
	
	@Override
	public boolean isCompletelyLoaded() {
		// Any error text means the widget is not completely loaded.
		return super.isCompletelyLoaded() && StringUtils.isEmpty(getErrorText());
	}

	public synchronized CompositeItem getEmbeddedItem() {
		return embeddedItem;
	}


	public boolean isExpression() {
		return isExpression;
	}
	
	public String getKeyLabel(String key) {
		// For key "K" and contentKey "${x}" this gives "K/ ${x}"; when the two are equal it gives
		// just "K".
		return key +	(StringUtils.equals(key, this.contentKey) ? "" :
			"/ " + this.contentKey);
	}
	
	@Override
	public String getDisplayName() {
		return (name != null ? name + " " : "") + (displayLabel != null ? displayLabel : super.getDisplayName());
	}
	
	/**
	 * Child item that records its embedding widget so that recursion checks, load results and skip
	 * requests can reach it.
	 */
	static class EmbedCompositeItem extends CompositeItem {
		
		public EmbedCompositeItem(String creativeKey, String playlistName, ScreenModel screen, EmbedCreativeWidgetModel parentWidget) {
			setCreativeKey(creativeKey);
			this.parentWidget = parentWidget;
			setup(screen, playlistName);
		}
		
		@Override
		protected CompositeItemContent loadComplete(String data) throws UpdateException {
			CompositeItemContent content = super.loadComplete(data);
			if (content != null) {
				// Locks the parent widget so these fields change under the same lock createContent
				// uses.
				synchronized (parentWidget) {
					this.contentModified = content.modifiedDate;
					if (content.contentObject != null) {
						creativeLabel = content.contentObject.name;
					}
				}
				// Called after the lock is released; onItemLoadComplete takes the lock itself.
				parentWidget.onItemLoadComplete(this, content);
			}
			return content;
		}
		
		
		EmbedCreativeWidgetModel parentWidget;
		
		public EmbedCreativeWidgetModel getParentWidget() {
			return parentWidget;
		}
		
		@Override
		public void onSkipCreative(String reason) {
			parentWidget.onSkipCreative(reason);
		}
	}

	@Override
	public String getCreativeSkipReason() {
		String reason = null;
		// Null when nothing is embedded or the item has no player content yet.
		if (embeddedItem != null && embeddedItem.playerContent != null) {
			reason = embeddedItem.playerContent.getCreativeSkipReason();
		}
		return reason;
	}
	
}
