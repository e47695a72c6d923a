package com.evbetia.player.host;

import java.io.Closeable;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the servers' stand-in (stubs/server/server.py) over a folder on a free port, for a test. */
public class StandInServer implements Closeable {

    public final File root;
    public final int port;
    private final Process process;

    public StandInServer(File root, String... moreArgs) throws Exception {
        this.root = root;
        this.port = freePort();
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/server.py",
                "--root", root.getAbsolutePath(), "--port", String.valueOf(port)));
        command.addAll(Arrays.asList(moreArgs));
        // Standard error is merged into standard output, and both go to server.log inside the
        // served folder.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(root, "server.log")).start();
        // Polls up to 100 times, sleeping 50 ms after each refused connect, so startup gets about
        // 5 seconds; the first successful connection ends the constructor.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // The process is destroyed before throwing, so it does not outlive the failed constructor.
        close();
        throw new IllegalStateException("the stand-in did not start on port " + port);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The base URL, ending with '/'. */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    @Override
    public void close() {
        process.destroy();
    }
}
