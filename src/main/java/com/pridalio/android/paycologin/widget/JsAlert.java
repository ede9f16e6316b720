/*
 * Shows a native AlertDialog in place of a WebView JavaScript dialog and reports the user's answer
 * back through its JsResult. The static factories build a concrete subclass and call show, and the
 * subclass supplies the dialog through createAlertDialog. When there is no context, show cancels
 * the result instead of showing anything. The JsResult is answered at most once, because
 * confirmJsResult and cancelJsResult each clear the field after use. getLocaleString gives
 * subclasses text in the chosen language.
 */
package com.pridalio.android.paycologin.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pridalio.android.paycologin.LangType;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;

public abstract class JsAlert {

    private final Context mContext;
    private final String mMessage;
    private final LangType mLangType;

    private JsResult mJsResult;
    private AlertDialog mAlertDialog;

    /**
     * Context is null when webView is null, and show then cancels the result without building a
     * dialog.
     */
    JsAlert(WebView webView, String message, LangType langType, JsResult jsResult) {
        mContext = webView != null ? webView.getContext() : null;
        mMessage = message;
        mLangType = langType;
        mJsResult = jsResult;
    }

    public JsAlert show() {
        if (mContext == null) {
            cancelJsResult();
            // Returns null rather than this, so callers of the factories must check it before
            // calling dismiss.
            return null;
        }
        return showAlertDialog();
    }

    public void dismiss() {
        // A result that is still pending is reported as cancelled, while one already confirmed has
        // been nulled and is left alone.
        cancelJsResult();
        dismissAlertDialog();
    }

    void confirmJsResult() {
        if (mJsResult == null) {
            return;
        }
        mJsResult.confirm();
        // Nulling the field turns any later confirm or cancel into a no-op.
        mJsResult = null;
    }

    void cancelJsResult() {
        if (mJsResult == null) {
            return;
        }
        mJsResult.cancel();
        mJsResult = null;
    }

    private JsAlert showAlertDialog() {
        mAlertDialog = createAlertDialog(mContext, mMessage, mLangType);
        mAlertDialog.show();
        return this;
    }

    private void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }

    String getLocaleString(int stringId) {
        if (mContext == null) {
            return "";
        }
        return AuthLocaleUtils.getStringLocaleLang(mContext, mLangType, stringId);
    }

    public static JsAlert showCheckAlert(WebView webView, String message, LangType langType, JsResult jsResult) {
        return new JsCheckAlert(webView, message, langType, jsResult).show();
    }

    public static JsAlert showConfirmAlert(WebView webView, String message, LangType langType, JsResult jsResult) {
        return new JsConfirmAlert(webView, message, langType, jsResult).show();
    }

    protected abstract AlertDialog createAlertDialog(Context context, String message, LangType langType);
}
