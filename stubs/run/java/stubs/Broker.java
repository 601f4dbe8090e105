// Stands in for the intercom's MQTT 5 broker (TLS): runs Debian's mosquitto 2 on 127.0.0.1.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** A mosquitto process listening with TLS on a free port of 127.0.0.1. */
public final class Broker {
    private final File dir;
    private final int port;
    private Process process;

    private Broker(File dir, int port) {
        this.dir = dir;
        this.port = port;
    }

    /** Starts a broker with the project's CA (src/main/assets/ca.crt) and stubs/broker/server.{crt,key}. */
    public static Broker start(File projectDir) throws IOException {
        return start(new File(projectDir, "src/main/assets/ca.crt"),
                new File(projectDir, "stubs/broker/server.crt"),
                new File(projectDir, "stubs/broker/server.key"));
    }

    /** Starts a broker with the given CA, server certificate and server key. */
    public static Broker start(File caFile, File certFile, File keyFile) throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("broker").toFile();
        String conf = "listener " + port + " 127.0.0.1\n"
                + "cafile " + caFile.getAbsolutePath() + "\n"
                + "certfile " + certFile.getAbsolutePath() + "\n"
                + "keyfile " + keyFile.getAbsolutePath() + "\n"
                + "allow_anonymous true\n"
                + "persistence false\n"
                + "user " + System.getProperty("user.name") + "\n";
        Files.writeString(new File(dir, "mosquitto.conf").toPath(), conf);
        Broker broker = new Broker(dir, port);
        broker.launch();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::stop));
        return broker;
    }

    /** The port the broker listens on. */
    public int port() {
        return port;
    }

    /** Kills the broker process; does nothing if it is not running. */
    public synchronized void stop() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /** Stops the broker and starts it again on the same port. */
    public synchronized void restart() throws IOException {
        stop();
        launch();
    }

    /** Starts mosquitto and waits until the port accepts connections. */
    private synchronized void launch() throws IOException {
        File log = new File(dir, "mosquitto.log");
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", new File(dir, "mosquitto.conf").getPath())
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    stop();
                    throw new IOException("mosquitto did not start: " + Files.readString(log.toPath()));
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }
    }

    /** Starts a broker and waits; args: [projectDir] or caFile certFile keyFile. */
    public static void main(String[] args) throws Exception {
        Broker broker = args.length == 3
                ? start(new File(args[0]), new File(args[1]), new File(args[2]))
                : start(new File(args.length > 0 ? args[0] : "."));
        System.out.println(broker.port());
        Thread.currentThread().join();
    }
}
