// Device harness (stand-in for an Android device, used by the start command and the tests): it
// registers the stand-in AndroidKeyStore provider, starts the stand-in portal and PAYCO servers in
// this JVM, and runs the main looper until the app's background work has settled.
package stub;

import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    private static boolean started;

    private Device() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        AndroidKeyStoreProvider.install();
        PortalServer.start();
        PaycoServer.start();
        started = true;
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
