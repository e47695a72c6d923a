package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.Platform;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class TimeProvider {
  public static TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();
  
  // last known server time
  private long serverUpdatedTime = 0;
  // device elapsedRealtime of the server updated time, required to check
  // if time (or system clock) changed unexpectedly
  private long serverTimeDeviceElapsed = 0;
  volatile boolean checkErrorReported = false;
  
  public synchronized long getCurrentTime(){
    long time = System.currentTimeMillis();
    // validate current system time 
    return validateCurrentTime(time);
  }
  
  public synchronized long getCurrentServerTime(){
    if (serverUpdatedTime > 0) {
      // Server time advances with device elapsed realtime, so system clock changes do not affect
      // it. Example: server time 1000000 set at elapsed 5000 gives 1003000 at elapsed 8000.
      return serverUpdatedTime + elapsedRealtime() - serverTimeDeviceElapsed;
    }

    return 0;
  }
  
  
  public long getActiveTime(){
    return Platform.INSTANCE.getActiveTime();
  }
  
  public static long elapsedRealtime(){
    return Platform.INSTANCE.elapsedRealtime();
  }

  public static long elapsedDiff(long startTime) {
    // A start of Long.MAX_VALUE returns Long.MAX_VALUE instead of a negative difference.
    return startTime < Long.MAX_VALUE ? (Platform.INSTANCE.elapsedRealtime() - startTime) : Long.MAX_VALUE;
  }

  public static long getUptime() {
    return Platform.INSTANCE.elapsedRealtime();
  }

  public static long currentTimeMillis(){
    return getProvider().getCurrentTime();
  }

  public static long serverCurrentTimeMillis(){
    return getProvider().getCurrentServerTime();
  }

  public static TimeProvider getProvider() {
    return DEFAULT_TIME_PROVIDER;
  }

  protected long validateCurrentTime(long currentTime) {
    if (serverUpdatedTime > 0) {
      long diff = currentTime - serverUpdatedTime;
      // System time from 20 s behind to 30 days ahead of the last server time is accepted as is.
      // Outside that range it is checked against server time advanced by elapsed realtime.
      if (diff < -20*1000 ||  diff > 30L*24*3600*1000) {
        long elapsed = elapsedRealtime() - serverTimeDeviceElapsed;
        long adjustedTime = serverUpdatedTime + elapsed;
        if (diff < - 20 * 1000) {
          // if time changed to the past, means some error in the time. Just adjust current time
          return adjustedTime;
        } else if (diff > 30L*24*3600*1000) {
          // time jumped *very* far into the future, means manual update.
          // if the time is more than 60 days ahead of the adjusted time, assume that it's a bogus update and get back to adjusted time
          if (currentTime - adjustedTime > 60L*24*3600*1000) {
            currentTime = adjustedTime;
          }
          //adjust serverTimeDeviceElapsed to reflect actual system time
          long newServerTimeDeviceElapsed = elapsedRealtime();
          // Moves the reference point to now and advances server time by the same delta.
          // getCurrentServerTime keeps returning the same value, and later diffs are measured from
          // here.
          serverUpdatedTime += newServerTimeDeviceElapsed - serverTimeDeviceElapsed;
          serverTimeDeviceElapsed = newServerTimeDeviceElapsed;
        }
      }
    }
    return currentTime;
  }

  public void setServerTime(long serverTime) {
    setServerTime(serverTime, System.currentTimeMillis());
  }

  synchronized void setServerTime(long serverTime, long currentTime) {
    // Non-positive values are ignored, so hasServerTime stays false.
    if(serverTime > 0){
      serverUpdatedTime = serverTime;
      serverTimeDeviceElapsed = elapsedRealtime();
      AppContext.logger().info(this, "online, server time was updated, clock skew="+(serverTime-System.currentTimeMillis()));
    }
  }

  public synchronized boolean hasServerTime() {
    return serverUpdatedTime != 0;
  }
  
  /**
   * Takes the HTTP Date header of a HEAD request to the server URL. Only the first failure is
   * logged.
   */
  public boolean checkServerTime(IAppContext context) {
    if(getServerUpdatedTime() == 0){
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(context.getServerUrl("")).openConnection();
        c.setRequestMethod("HEAD");
        c.setConnectTimeout(context.getConnectionTimeout());
        c.setReadTimeout(context.getReadTimeout());
        c.connect();
        // getDate returns 0 when the Date header is absent, which counts as a failure.
        if (c.getDate() == 0) {
          throw new Exception("no date returned");
        }
        synchronized (TimeProvider.this) {
          // Re-checks under the lock so a server time set concurrently is not overwritten.
          if (TimeProvider.this.serverUpdatedTime == 0) {
            TimeProvider.this.setServerTime(c.getDate());
          }
        }
        context.getLogger().info(this, "online, server time was updated");
        return true;
      } catch( Throwable e){
        if(!checkErrorReported){
          context.getLogger().warn(this, "can't get server time, application is offline " +e);
          checkErrorReported = true;
        }
      } finally {
        if (c != null) {
          c.disconnect();
        }
      }
    } else {
      return true;
    }
    return false;
  }
  /**
   * Wait for the server time.
   * @param context
   * @param timeoutMs limit for waiting
   * @param check callback; returning true breaks the wait.
   * @return true if the server time is available.
   */
  public boolean waitForServerTime(IAppContext context, long timeoutMs, Callable<Boolean> check) {
    // nanoTime is used so that wall clock changes do not shorten or stretch the timeout.
    final long st = System.nanoTime();
    long lct = System.nanoTime();
    // Example: 5000 ms becomes 5000000000 ns.
    timeoutMs *= 1000 * 1000; // to nanoseconds
    checkServerTime(context);
    while (true) {
      if (getServerUpdatedTime() != 0) {
        return getServerUpdatedTime() != 0;
      } else if (System.nanoTime() - st > timeoutMs) {
        return false;
      }
      try {
        Thread.sleep(500);
        if (getServerUpdatedTime() == 0) {
          long cn = System.nanoTime();
          // lct is the start time, so after the first 20 s every 500 ms pass retries the server.
          if (cn - lct > 20 * 1000 * 1000 * 1000L) {
            checkServerTime(context);
          }
        }
      } catch (Exception e) {
        // restore interrupted status
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        return false;
      }
      try {
        // A true result from check stops the wait with false.
        if(check.call()) {
          return false;
        }
      } catch (Exception e) {
        throw new RuntimeException("unexpected check exception", e);
      }
    }
  }


  public synchronized long getServerUpdatedTime() {
    return serverUpdatedTime;
  }

    
}
