/*
 * Polls an external camera over HTTP and turns what it reports into player events. Each run makes
 * one poll, and only when the shared store enables the external camera. The subclass supplies the
 * URL, a parser for a 200 body and the event names. Those names go to EventsHandler only when the
 * parsed status reports an audience. Every failure, including any Throwable, is logged rather than
 * thrown.
 */
package com.evbetia.player.app.event.camera;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class HTTPAudienceProvider implements Runnable {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so a silent camera stalls one
	 * poll for about 3 s per phase.
	 */
	private static final int CONNECTION_TIMEOUT = 3000;

	@Override
	public void run() {


		InputStream is = null;
		HttpURLConnection urlConnection = null;
		ILogger logger = AppContext.getInstance().getLogger();
		ICameraStatus result = null;

		
		try{

			if(AppContext.getInstance().getSharedStore().isUseExternalCamera()){

				URL url = new URL(getCameraURL());

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				urlConnection.connect();

				// Any status other than 200 leaves result null, which is then logged as no camera
				// status and produces no event.
				final int response = urlConnection.getResponseCode();

				if(response == HttpURLConnection.HTTP_OK ){
					is = urlConnection.getInputStream();

					IAudienceRresultParser parser = getParser();

					result = parser.parse(is);	
				}else{
					if(logger.isDebug(this)) logger.debug(this, "response code - " + response);
				}

				if(result == null){
					if(logger.isDebug(this))logger.debug(this, "no camera status");
				}else if(result.hasAudience()){

					if(logger.isDebug(this))logger.debug(this, result.toString());

					List<String> events = generateEvents(result);

					EventsHandler.getInstance().onEvent(events);
				}else{
					if(logger.isDebug(this))logger.debug(this, "no audience was seen by the camera");
				}

			}


		}catch (MalformedURLException e) {
			logger.error(this, "Cannot get camera result. Invalid URL", e);
		} catch (IOException e) {
			logger.error(this, "Error reading camera result", e);
		} catch (IllegalStateException e) {
			logger.error(this, "Error while parsing camera result", e);
		}catch (Throwable e) {
			logger.error(this, "Error while parsing camera result", e);
		}finally{
			// Runs on success and after every caught error; closeQuietly accepts the still-null
			// stream left when no 200 body was opened.
			IOUtils.closeQuietly(is);
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}
	}

	public abstract String getCameraURL();

	public abstract IAudienceRresultParser getParser();

	public abstract List<String> generateEvents(ICameraStatus result);

}
