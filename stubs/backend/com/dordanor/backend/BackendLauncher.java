package com.dordanor.backend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

/**
 * Starts BackendServer (the backend stand-in and S3Proxy) once, as a child JVM on the test class
 * path, unless both its addresses already answer; the child stops when this JVM exits (or on stop()).
 * A child process because under Robolectric the test classes live in a sandbox class loader.
 */
public class BackendLauncher
{
    // Marks the child's command line before its long class path (the part stop() can read)
    private static final String MARK = "-Dbackend.launcher=" + BackendServer.class.getName();

    public static synchronized void ensureRunning() throws Exception
    {
        File settingsFile = new File(BackendServer.DEFAULT_SETTINGS);
        Map<String, URI> settings = BackendServer.settings(settingsFile);
        URI backend = settings.get("backend_url");
        URI s3 = settings.get("s3_endpoint");
        if (answers(backend) && answers(s3)) {
            return;
        }

        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), MARK,
                "-Xmx512m", "-Djava.awt.headless=true", "-cp", classPath, BackendServer.class.getName(), settingsFile.getPath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File("target").isDirectory() ? ProcessBuilder.Redirect.appendTo(new File("target/backend-server.log")) : ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

        long deadline = System.currentTimeMillis() + 60000;
        while (!(answers(backend) && answers(s3))) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroy();
                throw new IllegalStateException("The backend server did not start (see target/backend-server.log)");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Stops the server that ensureRunning started (found among this JVM's child processes, whichever
     * sandbox started it); one started elsewhere can't be stopped from here.
     */
    public static synchronized void stop() throws Exception
    {
        Map<String, URI> settings = BackendServer.settings(new File(BackendServer.DEFAULT_SETTINGS));
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            if (child.info().commandLine().orElse("").contains(MARK)) {
                child.destroy();
                child.onExit().get();
            }
        }
        if (answers(settings.get("backend_url")) || answers(settings.get("s3_endpoint"))) {
            throw new IllegalStateException("The backend server was started outside this JVM: stop it first");
        }
    }

    static boolean answers(URI uri)
    {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 500);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
