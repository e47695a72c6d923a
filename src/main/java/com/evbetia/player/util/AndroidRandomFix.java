package com.evbetia.player.util;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak seeding of SecureRandom on Android 4.0-4.2 (SDK below 18): the OpenSSL
 * PRNG is seeded from /dev/urandom, and a provider reading /dev/urandom is put first for
 * SecureRandom, so "new SecureRandom()" and SHA1PRNG both draw from the kernel.
 * Throws SecurityException if the fix can't be applied.
 */
public class AndroidRandomFix {
    private static final File URANDOM = new File("/dev/urandom");

    private static boolean applied;

    public static synchronized void apply() {
        if (applied) {
            return;
        }
        seedOpenSSL();
        installUrandomProvider();
        applied = true;
    }

    private static void seedOpenSSL() {
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seedBytes());
            int read = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM.getPath(), 1024L);
            if (read != 1024) {
                throw new IOException("RAND_load_file read " + read + " bytes instead of 1024");
            }
        } catch (ClassNotFoundException e) {
            // not the OpenSSL-backed provider of those Android versions: nothing to seed
        } catch (Exception e) {
            throw new SecurityException("can't seed OpenSSL PRNG", e);
        }
    }

    /**
     * Device- and time-specific bytes mixed into the OpenSSL seed.
     */
    private static byte[] seedBytes() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.nanoTime());
        out.writeInt(Process.myPid());
        out.writeInt(Process.myUid());
        out.writeUTF(String.valueOf(Build.FINGERPRINT));
        out.writeUTF(String.valueOf(Build.SERIAL));
        out.close();
        return buf.toByteArray();
    }

    private static void installUrandomProvider() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
            Security.insertProviderAt(new UrandomProvider(), 1);
        }
        SecureRandom check = new SecureRandom();
        if (!(check.getProvider() instanceof UrandomProvider)) {
            throw new SecurityException("new SecureRandom() uses " + check.getProvider().getClass());
        }
    }

    private static class UrandomProvider extends Provider {
        UrandomProvider() {
            super("UrandomPRNG", 1.0, "SecureRandom reading /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Reads /dev/urandom; a given seed is written to it, which mixes it into the kernel pool.
     */
    public static class UrandomSecureRandom extends SecureRandomSpi {
        private static final Object lock = new Object();
        private static DataInputStream in;
        private static OutputStream out;

        @Override
        protected void engineSetSeed(byte[] seed) {
            try {
                synchronized (lock) {
                    if (out == null) {
                        out = new FileOutputStream(URANDOM);
                    }
                    out.write(seed);
                    out.flush();
                }
            } catch (IOException e) {
                // not writable on some devices; the kernel pool needs no seed
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (lock) {
                    if (in == null) {
                        in = new DataInputStream(new FileInputStream(URANDOM));
                    }
                    in.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("can't read " + URANDOM, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
