/*
 * Exposes the player API to other processes through a bound service and gives callers one client
 * that works from any process. In the main process the client hands over a PlayerApiImpl directly.
 * Elsewhere it binds, wraps the AIDL proxy in PlayerApiServiceA_ClientWrapper and passes it to the
 * handler. On the service side, the stub looks up an invoker by method name, and the invoker fills
 * the caller's string list. PlayerInfoData travels as that list of strings, built with
 * toListFromFields and read back with fromListToFields. bindAndWait turns the callback-based bind
 * into a blocking call.
 */
package com.evbetia.player.app.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.api.PlayerApiImpl;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerApiService extends Service {
	
	/**
	 * Results go into a list the caller supplies, because the AIDL method returns its data through
	 * a list argument.
	 */
	interface IMethodInvoker {
		void invoke(List<String> ret);
	}
	
	PlayerApiImpl apiImpl = new PlayerApiImpl(AppContext.getInstance());
	
	/**
	 * Filled once by the instance initializer below; the keys are the method names that the client
	 * wrapper sends.
	 */
	Map<String, IMethodInvoker> methodInvokers = new HashMap<String, IMethodInvoker>();
	
    {
    	
    	methodInvokers.put("getPlayerInfo", new IMethodInvoker() {
			@Override
			public void invoke(List<String> ret) {
				// Clears first so that any content the caller's list already holds does not end up
				// in front of the result.
				ret.clear();
				ret.addAll(apiImpl.getPlayerInfo().toListFromFields());
			}
		});
    	
    }
    
    private final PlayerApiServiceA.Stub binder = new PlayerApiServiceA.Stub(){
		@Override
		public void getPlayerInfo(String methodName, List<String> ret)
				throws RemoteException {
			IMethodInvoker mi = methodInvokers.get(methodName);
			if (mi==null) {
				throw new RuntimeException("no such method: '"+methodName+"'");
			}
			mi.invoke(ret);
		}
		@Override
		public void invokeCommand(String method, List<String> argumentsWrappers) throws RemoteException {
		}
    };
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public static IPlayerApiServiceClient getRuntimeClient(Context context) {
		return new PlayerApiServiceClient(context);
	}
	
	static class PlayerApiServiceClient implements IPlayerApiServiceClient {
		
		Context context;
		
		public PlayerApiServiceClient(Context context) {
			this.context = context;
		}
		
		@Override
		public void bind(OnPlayerApiReady handler) {

			// In the main process the handler is called synchronously on the calling thread with a
			// local implementation.
			if (AppContext.getInstance().isMainProcess()) {
				handler.onReady(new PlayerApiImpl(AppContext.getInstance()));
			}
			else {
				try {
					AppContext.logger().debug(context, "binding to service");
					Intent intent = new Intent(context, PlayerApiService.class);
					context.bindService(intent, new PlayerApiServiceConnection(context, handler), Service.BIND_AUTO_CREATE);
				} catch (Throwable e) {
					handler.onError(e);
				}
			}

		}
		
		@Override
		public IPlayerApi bindAndWait(long millisTimeout) throws Throwable {
			
			final IPlayerApi ret;
			
			if (AppContext.getInstance().isMainProcess()) {
				ret = new PlayerApiImpl(AppContext.getInstance());
			}
			else {
				AsyncOnPlayerApiReady as = new AsyncOnPlayerApiReady();
				as.bind(this, millisTimeout);
				if (as.playerApi!=null) {
					ret = as.playerApi;
				} else if (as.error!=null) {
					throw as.error;
				}
				else {
					throw new NotActiveException("service not available");
				}
			}
			
			return ret;
		}
		
		/**
		 * Both fields are written inside synchronized methods and read by bindAndWait after bind
		 * returns.
		 */
		static class AsyncOnPlayerApiReady implements OnPlayerApiReady {

			public IPlayerApi playerApi;
			Throwable error;
			
			@Override
			public synchronized void onReady(final IPlayerApi playerApi) {
				this.playerApi = playerApi;
				notifyAll();
			}

			@Override
			public synchronized void onError(Throwable error) {
				this.error = error;
				notifyAll();
			}
			
			public synchronized void bind(PlayerApiServiceClient client, long millisTimeout) {
				try {
					client.bind(this);
					// `wait` releases the monitor, so `onReady` can store the API and wake this
					// thread. An answer given synchronously inside `client.bind` needs no wait.
					if (playerApi == null && error == null) wait(millisTimeout);
				} catch (InterruptedException e) {
					// Stored so that bindAndWait rethrows the interruption as the failure.
					this.error = e;
				}
			}
		}
		
		/**
		 * Used once: it reports a single result to its handler and then unbinds.
		 */
		static class PlayerApiServiceConnection implements ServiceConnection {
			
			ILogger logger = AppContext.getInstance().getLogger();
			Context context;
			OnPlayerApiReady readyHandler;

			public PlayerApiServiceConnection(Context context,
					OnPlayerApiReady readyHandler) {
				this.context = context;
				this.readyHandler = readyHandler;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logger.trace(this, "disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				try {
					logger.debug(this, "connected");
					// In another process asInterface returns a proxy, so every call on the wrapper
					// is a binder transaction.
					PlayerApiServiceA i = PlayerApiServiceA.Stub.asInterface(binder);
					readyHandler.onReady(new PlayerApiServiceA_ClientWrapper(i));
				}
				catch(Throwable e) {
					readyHandler.onError(e);
				}
				// released once handed on, also after a timed-out wait; the binder itself stays usable
				context.unbindService(this);
			}

			
		}
	}
	
	/**
	 * Adapts the AIDL proxy to IPlayerApi. Any failure, remote or in the conversion, is rethrown
	 * as a RuntimeException.
	 */
	static class PlayerApiServiceA_ClientWrapper implements IPlayerApi {
		
		PlayerApiServiceA service;
		
		PlayerApiServiceA_ClientWrapper(PlayerApiServiceA service) {
			this.service = service;
		}

		@Override
		public PlayerInfoData getPlayerInfo() {
			try {
				List<String> args = new ArrayList<String>();
				// The name must match a key registered in methodInvokers, or the service throws
				// "no such method".
				service.getPlayerInfo("getPlayerInfo", args);
				return new PlayerInfoData().fromListToFields(args);
			}
			catch(Throwable e) {
				throw new RuntimeException(e);
			}
		}
		
	}

}
