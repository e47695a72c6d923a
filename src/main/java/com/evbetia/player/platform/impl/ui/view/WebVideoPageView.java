/*
 * Drives video playback inside a web page by injecting JavaScript into the WebView. When the page
 * URL starts loading, a fresh PageHandler is registered as the nvPageHandler JavaScript object and
 * probes the page every 500 ms until the page reports back. The report is handed to the UI thread.
 * A matching ready state and location mark the handler ready and trigger initVideoPage, which sets
 * page globals and runs a script loaded once from assets. stop pauses and removes all video
 * elements if the page was initialized, then stops the base view.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class WebVideoPageView extends WebpageView {

	private boolean showDebugBox = false;

	public WebVideoPageView(Context context, boolean showDebugBox) {
		super(context);
		this.showDebugBox = showDebugBox;
	}
	
	@Override
	protected IWebPageView createWebPageBridge() {
		return new WebVideoPageViewBridge(this);
	}
	
	public IWebVideoPageView getWebVideoPageBridge() {
		return (WebVideoPageViewBridge) super.getWebPageBridge();
	}
	
	@Override
    protected WebView createWebView(Context context){
		// setSoftwareLayer(false) is applied before the base class builds the WebView, and plugins
		// are switched off on the result.
		super.setSoftwareLayer(false);
    	WebView view = super.createWebView(context);
		view.getSettings().setPluginState(WebSettings.PluginState.OFF);
		return view;
	}

	public static class WebVideoPageViewBridge extends WebPageViewBridge  implements IWebVideoPageView {

		public WebVideoPageViewBridge(WebVideoPageView view) {
			super(view);
		}
	}

	boolean isPageInitialized = false;

	/**
	 * Deactivates the current handler and cancels its queued probe, so an outdated handler cannot
	 * initialize the page.
	 */
	private void resetHandlers(){
		if (this.pageHandler!=null) {

			this.pageHandler.stop();

			this.pageHandler = null;
		}
	}

	PageHandler pageHandler;

	@Override
	protected void onPageStarted(String url){
		super.onPageStarted(url);
		if (this.webView!=null && (getPageUrl().equals(url))) {

			this.resetHandlers();

			// Removing the old interface first keeps the nvPageHandler name bound to the new
			// handler alone.
			this.webView.removeJavascriptInterface("nvPageHandler");

			this.pageHandler = new PageHandler();
			this.webView.addJavascriptInterface(this.pageHandler, "nvPageHandler");
			// The first probe runs 100 ms after loading starts; later ones follow every 500 ms
			// from run.
			this.webView.postDelayed(this.pageHandler, 100);
			AppContext.logger().debug(this, "js onPageStarted " + url);
		}

	}

	@Override
	protected void onPageFinished(String url){
		super.onPageFinished(url);
		AppContext.logger().debug(this, "js onPageFinished " + url);
	}

	class PageHandler implements Runnable {

		private boolean isReady=false;

		boolean isReady(){
			return this.isReady;
		}

		boolean isActive = true;
		
		/**
		 * Active means not stopped through resetHandlers, still the view's current handler, and
		 * not a stopped view whose page was already initialized.
		 */
		public boolean isActive() {
			return isActive &&
					!(isPageInitialized && isStopped) &&
					pageHandler == this;
		}
		
		public void run(){
			if (!this.isReady() && this.isActive()) {
				AppContext.logger().debug(this, "js probe run");
				// The injected probe calls update once per page, guarded by
				// window.nvPageInitialized, and only after the body exists and the interface is
				// visible to the page.
				webView.loadUrl("javascript:" +
						"if(document.body!=null && typeof nvPageHandler!='undefined' && typeof window.nvPageInitialized=='undefined'){ " +
						"window.nvPageInitialized=true;" +
						"nvPageHandler.update(document.readyState, window.location+'');" +
						"} else console.log('no probe nvPageHandler=' + (typeof nvPageHandler) + ' nvPageInitialized=' + (typeof window.nvPageInitialized));");
				webView.postDelayed(this, 500);
			} else {
				AppContext.logger().debug(this, "js probe skip");
			}
		}

		public void invokePlayVideo() {
			if (this.isReady() && this.isActive()) {
				webView.post(new VideoPlayInvoker("__onPlayVideo"));
			}
		}

		public void invokeReloadVideo() {
			if (this.isReady() && this.isActive()) {

				webView.post(new VideoPlayInvoker("__onReloadVideo"));
			}
		}

		/**
		 * This is called from JavaScript off the UI thread, so the data is posted to the WebView
		 * before any state changes.
		 */
		@JavascriptInterface
		public void update(String readyState, String windowLocation){
			webView.post(new StateUpdater(readyState, windowLocation));
		}

		public void stop(){
			if (webView!=null) {
				webView.removeCallbacks(this);
			}
			isActive =false;
		}

		class StateUpdater implements Runnable{

			public StateUpdater(String readyState, String windowLocation){
				this.readyState = readyState;
				this.location = windowLocation;
			}

			String readyState;
			String location;

			public void run(){

				// Ready needs a state other than "uninitialized" and a reported location equal to
				// the page URL; otherwise the handler stays not ready.
				if (isActive() && !"uninitialized".equals(this.readyState) && getPageUrl().equals(this.location)) {

					if (AppContext.logger().isDebug(WebVideoPageView.this)) {
						AppContext.logger().debug(WebVideoPageView.this, "js window probe update ready " + this.readyState + " " + this.location);
					}

					isReady = true;

					webView.removeCallbacks(this);

					WebVideoPageView.this.initVideoPage();
				} else {
					if (AppContext.logger().isDebug(WebVideoPageView.this)) {
						AppContext.logger().debug(WebVideoPageView.this, "js window probe: not ready yet ");
					}
				}
			}
		}

		private class VideoPlayInvoker implements Runnable {
			private String fcn;
			public VideoPlayInvoker(String fcn) {
				this.fcn = fcn;
			}
			public void run(){
				// Rechecked when the post runs, since the handler may have been stopped or
				// replaced in the meantime.
				if (isReady() && isActive()) {  // repeat check of conditions
					webView.loadUrl("javascript:" +
							"" + this.fcn + "();");
				}
			}
		}

	}

	static String externalScript = "";

	static boolean isExternalScriptInitialized = false;

	int pageReloadCount = 0;

	/**
	 * Sets window.nvPageReloadCount to the number of earlier inits on this view (0 the first time)
	 * and the SHOW_DEBUG_BOX global before running the asset script.
	 */
	protected void initVideoPage(){

		this.isPageInitialized = true;
			
		String script = initExternalScript(this.getContext());
			
		AppContext.logger().debug("WebVideoPageView", "initializing js");
			
		webView.loadUrl("" +
				"javascript:" +
				"window.nvPageReloadCount=" + this.pageReloadCount + ";" +
				"var SHOW_DEBUG_BOX=" + this.showDebugBox + ";" +
				"");

		this.pageReloadCount++;

		webView.loadUrl(script);
	}

	@Override
	public void stop() {
		if (!this.isStopped) {

			this.resetHandlers();

			// The stop script is sent only after initVideoPage has run, and the flag is cleared
			// with it.
			if (this.isPageInitialized) {
				this.isPageInitialized = false;

				StringBuilder sb = new StringBuilder("javascript:");

				sb.append("videoTestActive=false;var videos=document.getElementsByTagName('video');");

				if (this.isTrace) {
					sb.append("console.debug('VideoPage stopping videos');");
				}

				// Stop any videos created
				sb.append("if(videos && videos.length){");

				if (this.isTrace) {
					sb.append("console.debug('VideoPage stopping video');");
				}

				sb.append("for(var i=0; i<videos.length; i++){ ");

				sb.append("var video = videos[i];");

				if (this.isTrace) {
					sb.append("console.debug('VideoPage stopping video ' + video.currentSrc);");
				}

				// Stop the video.
				sb.append("video.pause();");

				// Remove the video from the document.
				sb.append("if(null !== video.parentNode){");
				sb.append("    video.parentNode.removeChild(video);");
				sb.append("}");
				sb.append("}");

				sb.append("}else{");
				if (this.isTrace) {
					sb.append("console.debug('VideoPage stopping video: no video');");
				}
				sb.append("}");

				String script = sb.toString();

				AppContext.logger().debug(this, "Js stop video");

				this.webView.loadUrl(script);
			}

			super.stop();
		}
	}
	
	/**
	 * Reads the asset once per process. The flag is set before reading, so a failed read leaves
	 * the script empty and is not retried, and every instance shares the result.
	 */
	private static String initExternalScript(Context context){
		
		if (!isExternalScriptInitialized) {
			
			isExternalScriptInitialized = true;
			
			try {
				
				AssetManager assetManager = context.getAssets();
			    
			    String fileName = "com/evbetia/player/ui/component/WebVideoPageView.js";
			    
			    InputStream is = assetManager.open(fileName);
			    try {
			    	
			    	try {
			            // Lines are joined with newlines after a javascript: prefix, so the whole
			            // file runs as one URL load.
			            List<String> lines = IOUtils.readLines(is, Charset.defaultCharset());
			            StringBuilder sb = new StringBuilder("javascript:");
			            for (String l : lines) {
			            	sb.append(l);
			            	sb.append('\n');
			            }
			            externalScript = sb.toString();
			        } 
			        catch (Exception ex) {
			        	AppContext.logger().error(WebVideoPageView.class.getSimpleName(), "error reading js", ex);
			        }
			    
			    }finally{
			    	try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }
			} catch (IOException e) {
				AppContext.logger().error(WebVideoPageView.class, "error loading external script", e);
			}
			
		}
		
		return externalScript;
	}
}
