// Device harness, the start command (stand-in for an Android phone): starts the stand-in servers,
// launches MainActivity under Robolectric with the optional launch URL (-Dlaunch=…), prints what
// the screen shows and writes a PNG screenshot (-Dscreenshot=…). With -Dlogin=member:password it
// types them into an open login dialog and presses its login button first. See README.
package stub;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import kr.co.evdelin.portalpush.MainActivity;
import kr.co.evdelin.portalpush.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class PortalPushDevice {
    @Test
    public void launch() throws Exception {
        Device.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String launch = System.getProperty("launch", "");
        if (!launch.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Device.settle(3000);
        String login = System.getProperty("login", "");
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        if (login.contains(":") && loginDialog != null && loginDialog.isShowing()) {
            // Types "member:password" into the open login dialog and presses its login button.
            ((EditText) loginDialog.findViewById(R.id.native_login_member_id)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) loginDialog.findViewById(R.id.native_login_password)).setText(login.substring(login.indexOf(':') + 1));
            loginDialog.findViewById(R.id.native_login_submit_button).performClick();
            Device.settle(3000);
        }

        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("header title: " + text(activity.findViewById(R.id.native_title_text)));
        System.out.println("bottom navigation: " + labels(activity.findViewById(R.id.native_bottom_navigation)));
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("headers: " + shadowOf(webView).getLastAdditionalHttpHeaders());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + labels(dialog.getWindow().getDecorView()));
        }

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a root view that has not been
        // laid out still gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // root.draw paints only the activity's own window, so an open dialog's window is drawn on
        // top by hand, centred over a fixed dim layer.
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        String file = System.getProperty("screenshot", "target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static String text(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    private static List<String> labels(View view) {
        List<String> labels = new ArrayList<>();
        collect(view, labels);
        return labels;
    }

    private static void collect(View view, List<String> labels) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            labels.add("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            labels.add("<" + ((Button) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            labels.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
