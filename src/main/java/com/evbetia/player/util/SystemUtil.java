/*
 * Turns throwables into text and polls child processes: stack traces are captured into a string
 * after a prefix line, termination is probed through exitValue, and waits sleep in 100 ms steps.
 */
package com.evbetia.player.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class SystemUtil {
  static public String getStackTrace(String prefix, Throwable e){
    StringWriter sw = new StringWriter();
    PrintWriter ps = new PrintWriter(sw);
    ps.println(prefix);
    e.printStackTrace(ps);
    ps.flush();
    return sw.toString();
  }

  static public void printStackTrace(PrintStream out, String prefix, Throwable e){
    out.print(getStackTrace(prefix, e));
    out.flush();
  }
  
  static public boolean isTerminated(Process process){
    try {
      // exitValue throws IllegalThreadStateException while the process still runs, so a returned
      // value means it has ended.
      process.exitValue();
      return true;
    } catch(IllegalThreadStateException e){
      return false;
    }
  }

  static public boolean silentWaitFor(Process process, long timeout){
    long totalTime = timeout;
    // For a 250 ms timeout it sleeps with 250, 150 and 50 remaining, then answers from a final
    // check; an interrupted sleep answers at once.
    while(totalTime > 0 && !isTerminated(process)){
      try {
        Thread.sleep(100);
        totalTime -= 100;
      } catch (Exception e){
        return isTerminated(process);
      }
    }
    return isTerminated(process);
  }

  static public String getMessage(Throwable t) {
    if (t != null) {
      String msg = t.getMessage();
      if (!StringUtils.isBlank(msg)) {
        return msg;
      }

      return t.toString();
    }

    return "NONE";
  }
}
