package com.evbetia.player.model.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Note the argument order: scheduleUpdate takes the task before the priority, while runUpdate and
 * scheduleRecurrentUpdate take priority first.
 */
public interface IThreadManager
  {
  ScheduledExecutorService createSingleThreadExecutor( String name, int priority );

  void execute( Runnable task );

  void execute( int priority, Runnable task );

  String detachExecutor( ExecutorService executor );

  void runUpdate( int priority, UpdateThreadManager.PriorityRunnable task );

  void scheduleUpdate( UpdateThreadManager.PriorityRunnable task, int priority );

  void scheduleRecurrentUpdate( int priority, UpdateThreadManager.PriorityRunnable task, int runTimeout, int delay );

  void cancel( Runnable task );
  }
