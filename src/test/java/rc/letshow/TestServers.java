package rc.letshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Starts the stand-in servers on this machine's default ports (one test class a JVM) with a fresh
 * data folder, and points the app at them through its setting, before the app's service is made.
 */
public final class TestServers {
    private TestServers() {
    }

    /** Call first in a test, before the main looper runs. */
    public static StubServer start() throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        String buildDir = System.getProperty("build.dir", "target");
        StubServer server = StubServer.start(data, new File(buildDir, "stub-server.jks"));
        Configure.ins().setLastLbsAddress("127.0.0.1");
        return server;
    }

    /** Runs the main looper, letting time and background work go on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
