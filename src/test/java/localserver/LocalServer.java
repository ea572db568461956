package localserver;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts the local storage server (stubs/server) in this JVM, once: tests run in several Robolectric sandboxes, each
 * with its own copy of this class, so the guard is a system property under a JVM-wide lock. The storage folder
 * (system property stub.storage, default target/stub-storage) is emptied first. Gives tests the account, the codes
 * the two-step and trusted-device stand-ins made, and the folder where the server keeps the files.
 */
public final class LocalServer {

    private LocalServer() {
    }

    /** Starts the server unless this JVM already runs it; returns its storage folder. */
    public static Path start() {
        synchronized (System.getProperties()) {
            String running = System.getProperty("stub.server.root");
            if (running != null) return Paths.get(running);
            Path storage = Paths.get(System.getProperty("stub.storage", "target/stub-storage")).toAbsolutePath();
            try {
                if (Files.exists(storage)) try (Stream<Path> old = Files.walk(storage)) {
                    for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
                }
                StorageServer.start(settingsFile(), storage, System.getProperty("stub.loopback", "127.0.0.1"));
            } catch (Exception e) {
                throw new IllegalStateException("local server did not start (is 443 on stub.loopback taken?)", e);
            }
            System.setProperty("stub.server.root", storage.toString());
            return storage;
        }
    }

    static Path settingsFile() {
        return Paths.get(System.getProperty("stub.settings", "stubs/server/stub.properties"));
    }

    static Properties read(Path file) {
        Properties p = new Properties();
        if (Files.exists(file)) try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    public static String username() {
        return read(settingsFile()).getProperty("account.username");
    }

    /** The account's password now (a change-password call changes it). */
    public static String password() {
        return read(start().resolve("state/account.properties")).getProperty("password");
    }

    /** The newest code of a kind ("twostep" or "trusted") that the server made, or null. */
    public static String code(String kind) {
        return read(start().resolve("state/otp.properties")).getProperty(kind);
    }

    /** The folder holding the account's files as the app sees them ("/" of the server). */
    public static Path files() {
        return start().resolve("files");
    }
}
