package com.bridevia.finelocation;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the servers' stand-in (stubs/Servers.java) once, in its own JVM, and ends it with the
 * run. Its test-only calls go through the app's own HTTP helper.
 */
public class Stub {
    static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/Servers.java", "target/stub.p12", "changeit").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stub servers did not start");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
