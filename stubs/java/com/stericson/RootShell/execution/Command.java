// Stand-in for the RootShell library, which is not served to this build.
// One or more shell command lines, run in order by a Shell.
package com.stericson.RootShell.execution;

public class Command {
    final int id;
    final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }
}
