package com.welvalix.my.ai.girlfriend.free;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server/StubServer.java (the stand-in for the app's servers) as its own process when
 * nothing listens on api.example:443 yet, and talks to its control paths.
 */
public final class StubServer {

    private StubServer() {
    }

    public static synchronized void ensureStarted() throws Exception {
        // Retrofit delivers its callbacks on the main looper, as the app expects, only when it finds Android's VM.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        if (listening()) return;
        File dir = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File log = new File(dir, "target/stub-server.log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "stubs/server/StubServer.java", "target/stub-tls/server.p12", "changeit")
                .directory(dir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive()) throw new IllegalStateException("stub server exited, see " + log);
            Thread.sleep(100);
        }
        if (!listening()) throw new IllegalStateException("stub server did not start, see " + log);
    }

    /** Makes the server attach mp3_url to chat replies, or stop doing so. */
    public static void setMp3(boolean on) throws Exception {
        post("/stub/mp3", String.valueOf(on));
    }

    /** Ends the server and waits until its port is closed; ensureStarted starts it again. */
    public static synchronized void stop() throws Exception {
        post("/stub/stop", "");
        for (int i = 0; i < 100 && listening(); i++) Thread.sleep(100);
    }

    private static void post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        conn.getInputStream().readAllBytes();
        conn.disconnect();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("api.example", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
