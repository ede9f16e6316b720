/*
 * Builds the dialog for a JavaScript confirm by taking the parent's alert dialog, which has the
 * message, the confirm button and the not-cancelable setting, and adding a localized cancel button
 * that calls the inherited cancelJsResult.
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
 * JavaScript confirm(): 확인은 confirm, 취소는 cancel 로 결과를 돌려준다.
 */
class JsConfirmAlert extends JsCheckAlert {

    JsConfirmAlert(WebView webView, String message, LangType langType, JsResult jsResult) {
        super(webView, message, langType, jsResult);
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, String message, LangType langType) {
        // Calling super first keeps one place for the message, the confirm button and the
        // not-cancelable setting.
        AlertDialog alertDialog = super.createAlertDialog(context, message, langType);
        // The button is added to a dialog that has been created but not yet shown, so it still
        // appears when the dialog opens.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getLocaleString(R.string.com_pridalio_android_paycologin_cancel)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelJsResult();
            }
        });
        return alertDialog;
    }
}
