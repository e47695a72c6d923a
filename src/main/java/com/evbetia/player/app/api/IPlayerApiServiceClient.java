package com.evbetia.player.app.api;

/**
 * Client of the player API: in the main process the API is used directly, elsewhere through a
 * bound PlayerApiService.
 */
public interface IPlayerApiServiceClient {

	/**
	 * Called when the API is available or binding failed.
	 */
	interface OnPlayerApiReady {

		void onReady(IPlayerApi api);

		void onError(Throwable error);
	}

	void bind(OnPlayerApiReady handler);

	/**
	 * Binds and waits up to millisTimeout ms (0 waits without limit) for the API.
	 */
	IPlayerApi bindAndWait(long millisTimeout) throws Throwable;
}
