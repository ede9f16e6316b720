/*
 * Tests the native login dialog that the main activity opens for the portal's login page: its
 * social provider buttons, the cancel and failure paths, and saved credentials. Unlike the other
 * test classes, it builds the activity itself on LOGIN in launch and tears down Device state in
 * finish. Whenever an earlier step has closed the dialog, the dialog helper reopens it with a new
 * login intent. StandIn's static fields choose the account and the outcome that the provider
 * logins report.
 */
package kr.co.evdelin.portalpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.Device;
import stub.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {
    /**
     * Every test opens on this URL, so the dialog is up right after setup.
     */
    private static final String LOGIN = "https://portal.example/bbs/login.php";
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void launch() {
        Device.start();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN))).setup();
        webView = controller.get().findViewById(R.id.web_view);
        Device.settle(2000);
    }

    @After
    public void finish() {
        Device.finish();
    }

    /** The login dialog, opened again through a login link when it has closed. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog also returns a dismissed dialog, so isShowing decides whether a new
        // login intent is needed.
        if (!dialog.isShowing()) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN)));
            Device.settle(300);
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    private void tapSocial(Dialog dialog, String label) {
        GridLayout buttons = dialog.findViewById(R.id.native_social_login_buttons);
        // The button is matched by its full formatted label, so a change to the
        // native_social_login_button format or to a provider label breaks the lookup.
        String text = controller.get().getString(R.string.native_social_login_button, label);
        for (int index = 0; index < buttons.getChildCount(); index++) {
            Button button = (Button) buttons.getChildAt(index);
            if (text.contentEquals(button.getText())) {
                button.performClick();
                // After the click, the wait lets the token post and its result land before the
                // caller asserts.
                Device.settle(2000);
                return;
            }
        }
        // The failure message names the label that was looked for.
        fail("no button " + text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void eachNativeProviderTokenIsPostedToThePortal() {
        // Each pair holds the provider key expected in the register URL and the label shown on
        // that provider's button.
        String[][] providers = {
                {"kakao", "카카오"}, {"naver", "네이버"}, {"google", "Google"}, {"facebook", "Facebook"}
        };
        for (String[] provider : providers) {
            Dialog dialog = dialog();
            tapSocial(dialog, provider[1]);
            // The portal accepted the token of an account no member has linked yet.
            assertFalse(provider[0], dialog.isShowing());
            assertEquals("https://portal.example/bbs/register.php?provider=" + provider[0],
                    shadowOf(webView).getLastLoadedUrl());
        }

        // A linked account logs straight in and lands on the portal root.
        StandIn.account = "google-2001";
        tapSocial(dialog(), "Google");
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cancelShowsTheMessageAndFailureOpensTheWebLogin() {
        // CANCEL keeps the dialog open and shows a message naming the provider. FAIL closes the
        // dialog and falls back to the web login for that provider, with the root as the return
        // url.
        StandIn.outcome = StandIn.Outcome.CANCEL;
        Dialog dialog = dialog();
        tapSocial(dialog, "카카오");
        assertEquals("카카오 로그인을 취소했습니다.", text(dialog, R.id.native_login_error));
        tapSocial(dialog, "Facebook");
        assertEquals("Facebook 로그인을 취소했습니다.", text(dialog, R.id.native_login_error));
        assertTrue(dialog.isShowing());

        StandIn.outcome = StandIn.Outcome.FAIL;
        tapSocial(dialog, "네이버");
        assertFalse(dialog.isShowing());
        assertEquals(LOGIN + "?provider=naver&url=" + Uri.encode("https://portal.example/"),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedCredentialsFillTheNextLoginDialog() {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.native_login_member_id)).setText("hong");
        ((EditText) dialog.findViewById(R.id.native_login_password)).setText("hong1234!");
        ((CheckBox) dialog.findViewById(R.id.native_login_save_credentials)).setChecked(true);
        dialog.findViewById(R.id.native_login_submit_button).performClick();
        Device.settle(2000);
        // A successful submit closes the dialog. The preference check after it defaults to "hong",
        // so a missing member_id fails just as one stored as typed does.
        assertFalse(dialog.isShowing());
        // Kept encrypted, not as typed.
        assertNotEquals("hong", controller.get()
                .getSharedPreferences("portal_push_secure_login", 0).getString("member_id", "hong"));

        // The reopened dialog is filled from the stored values, and its save box stays ticked.
        Dialog next = dialog();
        assertEquals("hong", text(next, R.id.native_login_member_id));
        assertEquals("hong1234!", text(next, R.id.native_login_password));
        assertTrue(((CheckBox) next.findViewById(R.id.native_login_save_credentials)).isChecked());
    }
}
