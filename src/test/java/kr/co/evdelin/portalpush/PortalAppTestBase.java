/*
 * Base for the app job tests. Before each test it starts the device, installs a proxied
 * WebViewFactory provider whose getStatics returns WEB_VIEW_STATICS, and empties FileProvider's
 * cached roots; after each test it finishes the device and removes the provider. Subclasses build
 * MainActivity with launch or start, which set controller, activity and webView. They then post
 * messages as the page would, run the main looper with idle or until, and read back loaded URLs,
 * started intents, alerts, child labels and the last script's message. call, get, set and
 * setStatic reach private members by name through reflection.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Device;

/** Launches MainActivity as the system does and plays the page's part in the app job tests. */
abstract class PortalAppTestBase {
    static final String ROOT = "https://portal.example/";
    /**
     * Value stored under a splash_seen_ key to mark that banner as seen today.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void startDevice() throws Exception {
        Device.start();
        // Every provider method other than getStatics returns null from this proxy.
        setStatic(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class},
                (provider, method, args) -> method.getName().equals("getStatics")
                        ? WEB_VIEW_STATICS : null));
        // Each test has new app folders; FileProvider would keep the roots of an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, so it is emptied in place for the whole JVM rather than per instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void finishDevice() throws Exception {
        Device.finish();
        // Cleared so the proxy does not carry over into tests that expect no provider.
        setStatic(WebViewFactory.class, "sProviderInstance", null);
    }

    /**
     * Stand-in for the system WebView's statics, which a device has and Robolectric has not: a
     * file chooser's result (FileChooserParams.parseResult) gives the picked URIs, none when
     * cancelled.
     */
    private static final Object WEB_VIEW_STATICS = Proxy.newProxyInstance(
            WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (statics, method, args) -> {
                // Any other statics method throws, naming the method, so an unexpected call shows
                // up in the failure.
                if (!method.getName().equals("parseFileChooserResult")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                // args[0] is the result code and args[1] the returned intent.
                Intent data = (Intent) args[1];
                if ((int) args[0] != Activity.RESULT_OK || data == null) {
                    return null;
                }
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                // Clip items come first, and the single data URI is used only when the clip gave
                // none. For example, a clip with two URIs yields those two and ignores getData,
                // while RESULT_OK with neither yields null.
                for (int index = 0; clip != null && index < clip.getItemCount(); index++) {
                    uris.add(clip.getItemAt(index).getUri());
                }
                if (uris.isEmpty() && data.getData() != null) {
                    uris.add(data.getData());
                }
                return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
            });

    /** Launches with the URL as intent data (null: from the launcher); today's banner already seen. */
    void launch(String url) {
        // commit writes synchronously, so the value is stored before the activity reads it during
        // start.
        prefs().edit().putString("splash_seen_1", TODAY).commit();
        start(url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Device.settle(2000);
        // Each call consumes one started intent, so the empty loop drains them all.
        while (started() != null) {
            // The start's own requests (the notification permission) are not the test's.
        }
    }

    void start(Intent intent) {
        // setup runs create, start and resume (and with them the first load) before the fields are
        // read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
    }

    /** The page posts a message through window.PortalPushAndroid. */
    void post(String json) {
        ((PortalPushBridge) shadowOf(webView).getJavascriptInterface("PortalPushAndroid"))
                .postMessage(json);
        // Runs the message handling queued on the main looper before the caller asserts.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper 20 ms at a time until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each round advances the looper 20 ms and sleeps 5 ms of
        // real time so background threads can progress; a condition still false at the end fails
        // via assertTrue.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Installs an app that answers the intent. */
    void install(Intent intent, String packageName) {
        // Resolves only this exact intent, to an activity named packageName plus ".Main".
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("portal_push", 0);
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The content descriptions (labels) of a container's children. */
    List<String> labels(int id) {
        ViewGroup group = activity.findViewById(id);
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < group.getChildCount(); index++) {
            CharSequence label = group.getChildAt(index).getContentDescription();
            // A null description becomes "" so the list keeps one entry per child, and indexes
            // line up with getChildAt.
            labels.add(label == null ? "" : label.toString());
        }
        return labels;
    }

    View item(int id, String label) {
        ViewGroup group = activity.findViewById(id);
        // An unknown label gives index -1, for which getChildAt returns null.
        return group.getChildAt(labels(id).indexOf(label));
    }

    /** The message of the last script the app ran in the page. */
    JSONObject pageMessage() throws Exception {
        // Idling first lets pending evaluateJavascript calls run, so the last script is current.
        idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the JSON between "var message=" and ";window.dispatchEvent"; for example "var
        // message={"a":1};window.dispatchEvent(e)" gives {"a":1}.
        int start = script.indexOf("var message=") + "var message=".length();
        return new JSONObject(script.substring(start, script.indexOf(";window.dispatchEvent")));
    }

    /** Calls a private method of the program where it gives no public path. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Searches only the runtime class's own declared methods, not inherited ones. It takes the
        // first match by name and argument count, without checking argument types.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
