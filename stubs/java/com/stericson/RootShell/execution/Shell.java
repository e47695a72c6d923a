// Stand-in for the RootShell library, which is not served to this build.
// Runs each command line given to add() through "su -c" (root shell) or "sh -c", one process per
// line, in order, on a background thread; the output is read and dropped.
package com.stericson.RootShell.execution;

import java.io.IOException;
import java.io.InputStream;

public class Shell {
    private final boolean root;

    public Shell(boolean root) {
        this.root = root;
    }

    public Command add(final Command command) {
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                for (String line : command.command) {
                    try {
                        Process process = new ProcessBuilder(root ? "su" : "sh", "-c", line)
                                .redirectErrorStream(true).start();
                        InputStream out = process.getInputStream();
                        byte[] buffer = new byte[4096];
                        while (out.read(buffer) != -1) {
                            // drained so the process cannot block on a full pipe
                        }
                        process.waitFor();
                    } catch (IOException e) {
                        return;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "Shell-" + command.id);
        runner.setDaemon(true);
        runner.start();
        return command;
    }
}
