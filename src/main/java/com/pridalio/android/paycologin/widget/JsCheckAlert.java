/*
 * Builds the dialog shown for a JavaScript alert: the page's message and one localized confirm
 * button whose click calls the inherited confirmJsResult. JsConfirmAlert reuses this dialog and
 * adds a cancel button to it.
 */
package com.pridalio.android.paycologin.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pridalio.android.paycologin.LangType;
import com.pridalio.android.paycologin.R;

/**
 * JavaScript alert(): 확인 버튼 하나로 결과를 confirm 한다.
 */
class JsCheckAlert extends JsAlert {

    JsCheckAlert(WebView webView, String message, LangType langType, JsResult jsResult) {
        super(webView, message, langType, jsResult);
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, String message, LangType langType) {
        // Marked not cancelable, so the back key and outside taps do not close the dialog; the
        // page's JsResult is answered through the button.
        return new PaycoLoginAlertDialogBuilder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getLocaleString(R.string.com_pridalio_android_paycologin_confirm)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmJsResult();
                    }
                })
                .create();
    }
}
