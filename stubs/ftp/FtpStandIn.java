/*
 * FTP server stand-in for the player's FTP widget (not part of the app's build).
 *
 * Serves a local folder with Apache FtpServer (org.apache.ftpserver:ftpserver-core 1.2.1 from Maven Central):
 * passive mode, MLSD/MLST, LIST, binary RETR with REST. What the folder holds is what is listed, with the
 * files' own sizes and modification times.
 *
 *   java -cp <ftpserver-core, ftplet-api, mina-core, slf4j-api jars>:<classes> FtpStandIn --root DIR
 *        [--port 2121] [--passive 30000-30009] [--user NAME --password PW] [--no-mlsd] [--stall-after BYTES]
 *
 * The account is NAME/PW (or anonymous when no --user is given), with DIR as its home. --no-mlsd answers MLSD
 * and MLST with 502, as servers without them do. --stall-after BYTES holds the first download of each file
 * that starts at offset 0 after BYTES for 30 s, as a stalled link does; a later RETR (after REST) is served
 * whole. Stops on Ctrl-C or when its standard input closes with --until-stdin-closes.
 */
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class FtpStandIn {

    static final long STALL_MS = 30000;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(2);
            boolean flag = name.equals("no-mlsd") || name.equals("until-stdin-closes");
            opts.put(name, flag ? "true" : args[++i]);
        }
        FtpServer server = start(new File(opts.get("root")), Integer.parseInt(opts.getOrDefault("port", "2121")),
                opts.getOrDefault("passive", "30000-30009"), opts.get("user"), opts.get("password"),
                opts.containsKey("no-mlsd"), Long.parseLong(opts.getOrDefault("stall-after", "-1")));
        System.out.println("FTP stand-in serving " + opts.get("root") + " on port " + opts.getOrDefault("port", "2121"));
        if (opts.containsKey("until-stdin-closes")) {
            while (System.in.read() >= 0) { }
            server.stop();
        }
    }

    public static FtpServer start(File root, int port, String passivePorts, String user, String password,
                                  boolean noMlsd, long stallAfter) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts(passivePorts);
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());

        BaseUser account = new BaseUser();
        account.setName(user != null ? user : "anonymous");
        account.setPassword(password);
        account.setHomeDirectory(root.getAbsolutePath());
        account.setAuthorities(Collections.singletonList(new ConcurrentLoginPermission(10, 10)));
        factory.getUserManager().save(account);

        NativeFileSystemFactory files = new NativeFileSystemFactory();
        if (stallAfter >= 0) {
            Set<String> stalled = ConcurrentHashMap.newKeySet();
            factory.setFileSystem(u -> stalling(files.createFileSystemView(u), stallAfter, stalled));
        } else {
            factory.setFileSystem(files);
        }

        if (noMlsd) {
            CommandFactoryFactory commands = new CommandFactoryFactory();
            Command notImplemented = (session, context, request) ->
                    session.write(new DefaultFtpReply(502, request.getCommand() + " not implemented"));
            commands.addCommand("MLSD", notImplemented);
            commands.addCommand("MLST", notImplemented);
            factory.setCommandFactory(commands.createCommandFactory());
        }

        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** The folder's view, whose files stall the first download from offset 0 after stallAfter bytes. */
    static FileSystemView stalling(FileSystemView view, long stallAfter, Set<String> stalled) {
        return (FileSystemView) Proxy.newProxyInstance(FtpStandIn.class.getClassLoader(), new Class<?>[] { FileSystemView.class },
                (proxy, method, args) -> {
                    Object result = call(view, method, args);
                    return method.getName().equals("getFile") ? stallingFile((FtpFile) result, stallAfter, stalled) : result;
                });
    }

    static FtpFile stallingFile(FtpFile file, long stallAfter, Set<String> stalled) {
        return (FtpFile) Proxy.newProxyInstance(FtpStandIn.class.getClassLoader(), new Class<?>[] { FtpFile.class },
                (proxy, method, args) -> {
                    Object result = call(file, method, args);
                    if (method.getName().equals("createInputStream") && (Long) args[0] == 0 && stalled.add(file.getAbsolutePath())) {
                        return stallAfter((InputStream) result, stallAfter);
                    }
                    return result;
                });
    }

    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Passes stallAfter bytes, then holds for STALL_MS and ends. */
    static InputStream stallAfter(InputStream in, long stallAfter) {
        return new FilterInputStream(in) {
            long passed;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (passed >= stallAfter) {
                    try {
                        Thread.sleep(STALL_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return -1;
                }
                int n = super.read(b, off, (int) Math.min(len, stallAfter - passed));
                if (n > 0) passed += n;
                return n;
            }
        };
    }
}
