// Stand-in for the RootTools library, which is not served to this build.
// Root is available when an executable "su" is on PATH; access is given when "su -c id" runs
// as uid 0. getShell() hands out a Shell that runs commands through su or sh.
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootTools {

    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessGiven() {
        if (!isRootAvailable()) {
            return false;
        }
        try {
            Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean uid0 = false;
            String line;
            while ((line = reader.readLine()) != null) {
                uid0 |= line.contains("uid=0");
            }
            return process.waitFor() == 0 && uid0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static Shell getShell(boolean root) {
        return new Shell(root);
    }
}
