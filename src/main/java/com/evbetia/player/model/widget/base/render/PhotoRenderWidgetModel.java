/*
 * Photo widget model whose image comes from render data. setRenderData builds a WebImage for the
 * given url, and media, load state and lifecycle calls go to that image. When there is no image or
 * it has an error, they fall back to the inherited photo. initUpdateHandler and setRenderData may
 * run in either order: initSync and the flags make whichever runs second start the image. Until
 * render data is initialised, getMedia returns null and the loading checks report unfinished.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.WebImage;

import java.io.File;
import java.util.List;

public class PhotoRenderWidgetModel extends PhotoWidgetModel implements IRenderTargetModel, IMediaFile 
{

	/**
	 * isRenderDataSet means setRenderData was called. isRenderDataInitialized means the image was
	 * started or no url was given. isDefaultInitialized means initUpdateHandler has run.
	 */
	volatile boolean isRenderDataSet = false;
	volatile boolean isRenderDataInitialized = false;
	volatile boolean isDefaultInitialized = false;
	
	/**
	 * True when a media key is set, so the inherited photo can serve as the fallback source.
	 */
	volatile boolean hasDefaultImage = false;
	
	volatile WebImage image;
	volatile CharSequence url;
	
	/**
	 * Forwards each update type of the image to this model's update handler, so image changes are
	 * announced as changes of this widget.
	 */
	IAsyncModelListener<WebImage> imageListener;
	
	/**
	 * Lock shared by initUpdateHandler and setRenderData so the flag checks and the image start do
	 * not interleave.
	 */
	Object initSync = new Object();

	public PhotoRenderWidgetModel() 
	{
		super();
		
		imageListener = new IAsyncModelListener<WebImage>()
		{
			@Override
			public boolean onBeforeUpdate(ModelUpdateInfo<? extends WebImage> updateInfo) {
				getUpdateHandler().dispatchUpdate(updateInfo.getUpdateType());
				return false;
			}

			@Override
			public void onUpdate(ModelUpdateInfo<? extends WebImage> updateInfo) {}
		};
	}

	@Override
	protected void initUpdateHandler() 
	{
		// Without a media key, the inherited handler is not set up and a plain NotifyUpdateHandler
		// for this model is used instead.
		hasDefaultImage = getMediaKey()!=null;
		
		if(hasDefaultImage){
			super.initUpdateHandler();
		}else{
			super.setUpdateHandler(new NotifyUpdateHandler<>(this));
		}
		
		// If render data arrived first, it is finished here. A url starts the image. No url marks
		// the data initialised and dispatches update 257 once the inherited load is complete.
		synchronized (initSync) {
			isDefaultInitialized = true;
			
			if(isRenderDataSet){
				if(url!=null){
					initRenderImage();
				}else{
					isRenderDataInitialized = true;
					if(super.isLoadComplete()){
						dispatchUpdate(257);
					}
				}
			}
		}
	}

	@Override
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String sourceId) 
	{
		isRenderDataSet = true;
		
		// The data argument becomes the image url.
		this.url = (CharSequence) data;

		if(this.url!=null){
			// The previous image is detached, deactivated and terminated before it is replaced, so
			// its listener stops forwarding updates.
			if(image!=null){
				image.removeModelListener(imageListener);
				image.deactivateUpdate();
				image.terminate();
			}
			
			// The source id is prefixed with the render id: render id r1 and source s5 give r1.s5.
			image = new WebImage(displayLabel, this.url, cachePrefix, getRenderId()+"."+sourceId);
			image.setParent(this);

			// The image starts only after initUpdateHandler has run; otherwise initUpdateHandler
			// starts it later.
			synchronized (initSync) {
				if(isDefaultInitialized){
					initRenderImage();
				}
			}
		}else{
			// A null url means no image. The data counts as initialised, and update 257 is
			// dispatched only if defaults are ready and the inherited load is done.
			synchronized (initSync) {
				isRenderDataInitialized = true;
				if(isDefaultInitialized && super.isLoadComplete()){
					dispatchUpdate(257);
				}
			}
		}

	}
	
	/**
	 * Starts the image at most once, guarded by isRenderDataInitialized. It registers the
	 * listener, initialises the image with this widget's order, then runs an update.
	 */
	private void initRenderImage(){
		if(!isRenderDataInitialized){
			isRenderDataInitialized = true;
		
			
			if(image!=null){
				image.addModelListener(imageListener);
				image.init(getOrder());
				image.runUpdate();
			}
		}
	}
	
	public boolean isRenderDataInitialized(){
		return isRenderDataInitialized;
	}

	@Override
	public File getMedia() 
	{
		// Uses the render image unless it is absent or has an error; in that case the inherited
		// photo is used.
		if(isRenderDataInitialized()){
			if(image==null || image.hasError()){
				return super.getMedia();
			}else{
				return image.getMedia();
			}
		}else{
			return null;
		}
	}

	@Override
	public void runUpdate() 
	{
		super.runUpdate();
		
		if(image!=null)
			image.runUpdate();
	}

	@Override
	public void activateUpdate()
	{
		// The guard keeps the image's activation in step with this model's and skips repeated
		// activation.
		if(!isUpdateActive()){
			super.activateUpdate();
			
			if(image!=null)
				image.activateUpdate();
		}
	}
	
	@Override
	public void activateUpdateIfExpired() {
		if(!isUpdateActive()){
			super.activateUpdateIfExpired();
			
			if(image!=null)
				image.activateUpdateIfExpired();
		}
	}

	@Override
	public void deactivateUpdate() 
	{
		if(isUpdateActive()){
			super.deactivateUpdate();
			
			if(image!=null)
				image.deactivateUpdate();
		
		}
	}

	@Override
	public void terminate() 
	{
		super.terminate();
		if(image!=null)
			image.terminate();
	}
	
	@Override
	public synchronized void resetFailedDownloads(){
		super.resetFailedDownloads();
		
		if(image!=null)
			image.resetFailedDownloads();
		
	}
	
	@Override
	public synchronized boolean retryFailedDownloads(){
		boolean result = super.retryFailedDownloads();
		
		if(image!=null){
			// Both retries always run, and the result is true if either reports a retry.
			if(image.retryFailedDownloads() || result)
				result = true;
		}
		return result;
	}

	@Override
	public boolean isCompletelyLoaded()
	{
		if(isRenderDataInitialized()){
			// A loaded image with no media file is logged but still reported as loaded.
			if(image!=null && !image.hasError()){
				boolean result = image.isCompletelyLoaded();
				if(result && image.getMedia()==null){
					logError("image is ready but no media '"+image.getUrl()+"', media '"+image.getMedia()+"'");
				}
				
				return result;
			}else{
				// With a default image, the inherited state decides. Otherwise the widget counts
				// as loaded only when no url was given, so a url whose image failed is never
				// loaded.
				if(hasDefaultImage){
					return super.isCompletelyLoaded();
				}else{
					return url==null;
				}
			}

		}else{
			return false;
		}
	}
	
	@Override
	public boolean isLoadingElementsFinished() 
	{
		if(isRenderDataInitialized()){
			if(image!=null && !image.hasError()){
				return image.isLoadingElementsFinished();
			}else{
				if(hasDefaultImage){
					return super.isLoadingElementsFinished();
				}else{
					// With no usable image and no default, there is nothing to wait for.
					return true;
				}
			}
		}else{
			return false;
		}
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> modelLoadInfo) 
	{
		// This model is always listed first, followed by the elements of whichever source is in
		// use once render data is initialised.
		modelLoadInfo.add(new ModelLoadInfo(this));
		
		if(isRenderDataInitialized()){
			if(image!=null && !image.hasError()){
				image.getLoadingElements(modelLoadInfo);
			}else{
				super.getLoadingElements(modelLoadInfo);
			}
		}
	}
	
	@Override
	public void markAccessed()
	{
		super.markAccessed();
		if(image!=null)
			image.markAccessed();
	}
	
	public boolean hasDefaultImage() 
	{
		return hasDefaultImage;
	}
	
	public CharSequence getUrl(){
		return url;
	}
	
	public String getImageCacheName() 
	{
		return image!=null?image.getCacheName():null;
	}

	public WebImage getRenderImage() 
	{
		return image!=null?image:null;
	}
	
	
}
