package com.evbetia.player.model.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Note the arguments: scheduleUpdate takes the task and a delay but no priority, while runUpdate and
 * scheduleRecurrentUpdate take priority first.
 */
public interface IThreadManager
  {
  ScheduledExecutorService createSingleThreadExecutor( String name, int priority );

  void execute( Runnable task );

  void execute( int priority, Runnable task );

  String detachExecutor( ExecutorService executor );

  void runUpdate( int priority, UpdateThreadManager.PriorityRunnable task );

  void scheduleUpdate( UpdateThreadManager.PriorityRunnable task, int delayMs );

  void scheduleRecurrentUpdate( int priority, UpdateThreadManager.PriorityRunnable task, int intervalMs, int delayMs );

  void cancel( Runnable task );
  }
