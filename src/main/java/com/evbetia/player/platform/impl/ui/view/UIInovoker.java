/*
 * Runs a Runnable on the main thread's Handler, either once or every period milliseconds. start
 * posts this object right away or after one period. Each run executes the task and then either
 * reposts or stops. stop removes every pending callback and drops the handler and the task. A
 * stopped invoker therefore cannot start again, and start then only logs an error.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IUpdateInvoker;

public class UIInovoker implements Runnable, IUpdateInvoker{


		boolean runOnStart = false;
		public Handler handler;

		boolean isStarted = false;
		
		int period;
		
		public Runnable exec;
		
		public UIInovoker(Runnable exec, int period, boolean runOnStart) {
			this.runOnStart = runOnStart;
			this.period = period;
			this.exec = exec;
			this.handler = new Handler(Looper.getMainLooper());
		}
		
		/**
		 * One-shot form: a period of 0 with runOnStart, so the task runs once as soon as possible
		 * and then the invoker stops.
		 */
		public UIInovoker(Runnable exec) {
			this(exec, 0, true);
		}
		
		public void stop(){
			
			if (this.handler!=null) {
				this.handler.removeCallbacksAndMessages(null);
			}
			
			this.exec = null;
			this.handler = null;
		}
		
		public void start(){
			if (!this.isStarted && this.exec!=null && this.handler!=null){

				if (this.runOnStart) {
					this.handler.post(this);
				} else {
					this.handler.postDelayed(this, this.period);
				}
				this.isStarted = true;
			} else {
				AppContext.logger().error(this, " error starting ui executor");
			}
		}

		/**
		 * When suppression is set, traces appear only for the first run; runPerformed is set after
		 * every run, even a failed one.
		 */
		boolean supressSubsequentTraces = false;
		boolean runPerformed = false;
		
		public void run(){
			
			try{
				if (this.handler!=null && this.exec!=null) {
					
					this.exec.run();
					
					boolean istrace = AppContext.logger().isTrace(this);
					
					if (this.period >0){
						
						if (istrace && !(this.supressSubsequentTraces && this.runPerformed)){
							AppContext.logger().trace(this, "executing " + this.exec);
						}
						
						this.handler.postDelayed(this, this.period);
					} else {
						
						if (istrace && !(this.supressSubsequentTraces && this.runPerformed)){
							AppContext.logger().trace(this, ": one time invocation finished,  " + this.exec.toString());
						}
						
						this.stop();
					}
				}
				else {
					AppContext.logger().error(this, "can't run, executor stopped");
					
					this.stop();
					
				}
			}catch (Throwable e){
				// Any exception from the task stops the invoker, so a repeating task ends at its
				// first failure.
				this.stop();
				
				AppContext.logger().error(this, "can't run, executor stopped", e);
				
			}
			this.runPerformed = true;
		}

		public void setSupressSubsequentTraces(boolean supressSubsequentTraces) {
			this.supressSubsequentTraces = supressSubsequentTraces;
		}

}
