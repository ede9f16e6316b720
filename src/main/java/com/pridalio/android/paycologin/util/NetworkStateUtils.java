package com.pridalio.android.paycologin.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.widget.PaycoLoginAlertDialogBuilder;

import java.lang.ref.WeakReference;

/**
 * Network state utils.
 */
public class NetworkStateUtils {
    private static final String TAG = NetworkStateUtils.class.getSimpleName();

    /** Network unavailable alert is shown or not. */
    static boolean shown = false;

    /** Context the alert is shown on; an alert on an activity goes with it when it is destroyed. */
    static WeakReference<Context> shownOn = new WeakReference<>(null);

    /**
     * Network 가 활성화 상태인지를 판단한다.
     * @param context
     * @return 네트워크 활성화 상태 여부
     */
    public static boolean isDataConnected(final Context context) {
        boolean isDataConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null) {
                    isDataConnected = cm.getActiveNetworkInfo().isConnected();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return isDataConnected;
    }

    /**
     * Network unavailable alert dialog 를 구성하여 표시한다.
     * @param context application context
     */
    public static void showMsgNetworkAvailable(final Context context) {
        // Throws off the UI thread. The static flag below is read and written without locking,
        // which relies on this.
        Validate.runningOnUiThread("This method must be called from UI Thread.");

        // An activity destroyed (closed or recreated) before the button was pressed took the
        // alert with it, so the flag no longer stands for a shown alert.
        Context owner = shownOn.get();
        if (owner == null || owner instanceof Activity && ((Activity)owner).isDestroyed()) {
            shown = false;
        }

        // At most one dialog at a time per process. Nothing is shown for a finishing activity, and
        // the flag stays unset.
        if (!shown && context != null) {
            // Check finishing when context is activity
            if (context instanceof Activity) {
                if (((Activity)context).isFinishing()) { return; }
            }

            // Set before showing so calls made while the dialog is up return at once.
            shown = true;
            shownOn = new WeakReference<>(context);

            // Not cancelable, so the flag is cleared by pressing the button, or by the activity's end.
            new PaycoLoginAlertDialogBuilder(context)
                    .setMessage(AuthLocaleUtils.getStringLocaleLang(context, PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_network_state_not_available))
                    .setCancelable(false)
                    .setPositiveButton(AuthLocaleUtils.getStringLocaleLang(context, PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cleared first so a later network failure can show the dialog again.
                            shown = false;
                            // Check finishing when context is activity
                            if (context instanceof Activity) {
                                if (((Activity)context).isFinishing()) { return; }
                            }
                        }
                    })
                    .show();
        }
    }

}
