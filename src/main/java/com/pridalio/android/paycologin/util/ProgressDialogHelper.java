/*
 * Shows and hides one shared processing dialog, which is kept in a static field. Both methods post
 * their work through UiThreadHelper.runOnUiThread, and the field is only read or written inside
 * those runnables. Calling show several times shows at most one dialog, and a single hide clears
 * it.
 */
package com.pridalio.android.paycologin.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.log.Logger;

/**
 * 처리 중 dialog 하나를 보여주고 숨긴다. 이미 보이는 중이면 새로 만들지 않는다.
 */
public class ProgressDialogHelper {
    private static final String TAG = ProgressDialogHelper.class.getSimpleName();

    private static ProgressDialog sProcessingDialog;

    /**
     * 처리 중 dialog를 표시한다. 종료 중인 Activity에는 표시하지 않는다.
     *
     * @param activity dialog를 띄울 Activity
     */
    public static void showProcessingDialog(final Activity activity) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a null or finishing activity nothing is shown and the field is left
                // unchanged.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // While a dialog is visible, further show calls are dropped, even when they come
                // from a different activity.
                if (sProcessingDialog != null && sProcessingDialog.isShowing()) {
                    return;
                }
                try {
                    ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setMessage(AuthLocaleUtils.getStringLocaleLang(activity, PaycoLoginConfig.getLangType()
                            , R.string.com_pridalio_android_paycologin_processing));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The field is assigned only after show succeeds, so a show that fails keeps
                    // whatever reference was there before.
                    sProcessingDialog = dialog;
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 표시 중인 처리 중 dialog를 닫는다.
     */
    public static void hideProcessingDialog() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = sProcessingDialog;
                // The field is cleared before dismiss, so even if dismiss throws, the next show
                // call builds a new dialog.
                sProcessingDialog = null;
                if (dialog == null) {
                    return;
                }
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // The window may already be gone with its activity.
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }
}
