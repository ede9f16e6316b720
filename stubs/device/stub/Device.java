// Device harness (stand-in for an Android device, used by the start command and the tests): it
// registers the stand-in AndroidKeyStore provider, starts the stand-in portal and PAYCO servers in
// this JVM, resets the sign-in stand-ins' switches for each test, and runs the main looper until
// the app's background work has settled.
package stub;

import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    private static boolean started;

    private Device() {
    }

    public static synchronized void start() {
        StandIn.reset();
        if (started) {
            return;
        }
        AndroidKeyStoreProvider.install();
        PortalServer.start();
        PaycoServer.start();
        started = true;
    }

    /**
     * Lets this test's background requests end and their answers run on the main looper, so that
     * none lands in the next test. Call it in @After.
     */
    public static void finish() {
        long end = System.currentTimeMillis() + 10000;
        do {
            settle(100);
        } while (busy() && System.currentTimeMillis() < end);
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("pool-") || name.startsWith("AsyncTask"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, moving its clock on, while background threads answer. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        do {
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        looper.idle();
    }
}
